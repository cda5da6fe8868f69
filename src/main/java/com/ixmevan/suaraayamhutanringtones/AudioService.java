/*
 * Plays the tracks of the current Playlist through one MediaPlayer, taking commands from start
 * intents (play, pause, stop, previous, next) and from screens bound through ServiceBinder. play
 * picks a source: an asset under the playlist's folder, a downloaded file found in the
 * "audio_cache.dat" cache, or else the uri streamed from the network. The player prepares
 * asynchronously, and onPrepared starts it. Each state change is copied into playlist.playerState
 * and sent to the screens as a local broadcast. A play request for a playlist not yet loaded waits
 * in pendingPlaylistId and pendingTrackIndex until onPlaylistLoaded delivers it on the main
 * thread.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it was handed, for all audio screens. Started with the play
 * actions and bound with START; reports to the screens with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Sent to the screens by name() in the STATE extra of STATE_CHANGED, so each constant's name
	 * is part of that broadcast.
	 */
	public enum PlaybackState
	{
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	// The running service, for the playlist hooks called from the managers' worker threads.
	private static volatile AudioService instance;

	// Set to 0 by the screens on every hand-over; the next track starts at this position (ms).
	public int startPosition;

	/**
	 * May be null; play then returns without doing anything.
	 */
	private Playlist playlist;
	/**
	 * Fallback modes used only while there is no playlist; setPlaylist copies the playlist's own
	 * modes in here.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * True from onPrepared until releasePlayer; position and duration are read only while it
	 * holds.
	 */
	private boolean prepared;
	private boolean streaming;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * Taken from the last PLAY intent (0 when absent) and echoed in every STATE_CHANGED broadcast.
	 */
	private int playerType;
	// A download-and-play request waiting for its playlist to be loaded.
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// onPlaylistLoaded reaches the service through this field; onDestroy clears it, so loads
		// that finish after that are ignored.
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;

		if (getPlayAction().equals(action))
		{
			playerType = intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
			// A missing extra gives -1, which play reads as the playlist's current track.
			int trackIndex = intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_ID");

			// Download and play: without that playlist, the manager loads it first and
			// onPlaylistLoaded plays the track.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				PendingIntent loadIntent = intent.getParcelableExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_LOAD_INTENT");

				if (loadIntent != null)
				{
					pendingPlaylistId = playlistId;
					pendingTrackIndex = trackIndex;

					try
					{
						loadIntent.send();
					}
					catch (PendingIntent.CanceledException e)
					{
						// Clearing the id is enough, because onPlaylistLoaded matches on the id
						// alone.
						pendingPlaylistId = null;
					}
				}
			}
			else
			{
				play(trackIndex);
			}
		}
		else if (getPauseAction().equals(action))
		{
			pause();
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getPreviousAction().equals(action))
		{
			if (playlist != null)
			{
				// The playlist moves its own current index; play then loads whatever index it
				// reports.
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		else if (getNextAction().equals(action))
		{
			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				play(playlist.getCurrentIndex());
			}
		}

		// The service is not recreated with a null intent after the system kills it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		instance = null;
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Called on a playlist manager's worker thread once it loaded a playlist; the service may not
	 * run.
	 */
	public static void onPlaylistLoaded(final Playlist loadedPlaylist)
	{
		// Posted to the main thread so that the pending fields and the player are touched on the
		// same thread as commands and player callbacks.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;

				// Only the playlist that is waiting is taken; a load for any other id changes
				// nothing.
				if (service != null && loadedPlaylist != null && loadedPlaylist.id != null && loadedPlaylist.id.equals(service.pendingPlaylistId))
				{
					service.pendingPlaylistId = null;
					service.setPlaylist(loadedPlaylist);
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	// Same as onPlaylistLoaded, for a playlist the manager expanded.
	public static void onPlaylistExpanded(Playlist expandedPlaylist)
	{
		onPlaylistLoaded(expandedPlaylist);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;

		if (playlist != null)
		{
			repeatMode = playlist.repeatMode;
			shuffleMode = playlist.shuffleMode;
		}
	}

	/**
	 * Whether the handed-over playlist starts at once. false leaves what plays alone.
	 */
	public void setAutoPlay(boolean autoPlay)
	{
		// Only a stopped service starts; a paused or preparing one is left as it is.
		if (autoPlay && state == PlaybackState.Stopped)
		{
			play(-1);
		}
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	// Playing from the network rather than from an asset or a cached file.
	public boolean isStreaming()
	{
		return streaming;
	}

	// A track is loaded, so its duration, position and title are valid.
	public boolean isPrepared()
	{
		return player != null && prepared;
	}

	public int getPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int ms)
	{
		if (isPrepared())
		{
			player.seekTo(ms);
			Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.broadcast.POSITION_CHANGED");
			intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.SEEK_POSITION", ms);
			broadcast(intent);
		}
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// With a playlist, its mode wins; setRepeatMode writes both so the two agree.
		return (playlist != null) ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : shuffleMode;
	}

	public String getPlayAction()
	{
		return "com.ixmevan.suaraayamhutanringtones.audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return "com.ixmevan.suaraayamhutanringtones.audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return "com.ixmevan.suaraayamhutanringtones.audio.action.STOP";
	}

	public String getPreviousAction()
	{
		return "com.ixmevan.suaraayamhutanringtones.audio.action.PREV";
	}

	public String getNextAction()
	{
		return "com.ixmevan.suaraayamhutanringtones.audio.action.NEXT";
	}

	/**
	 * Plays the track at index, -1 = the playlist's current track (the first without one). The
	 * paused current track resumes.
	 */
	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0)
		{
			return;
		}

		if (index == -1)
		{
			// Example: current index 5 in a three-track playlist is not valid, so playback starts
			// at 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}

		AudioItem item = playlist.getItem(index);

		if (item == null)
		{
			return;
		}

		playlist.setCurrentIndex(index);

		// A paused, prepared player holding the same item resumes where it paused; any other case
		// builds a new player from the start of the track.
		if (state == PlaybackState.Paused && isPrepared() && item.isSameAs(currentItem))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}

		// Releasing first also resets prepared, so no reader sees the old player's position during
		// preparation.
		releasePlayer();
		currentItem = item;
		nowPlayingText = (item.title != null) ? item.title : "";
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		try
		{
			// Looked up before the branch but used only for non-asset items.
			String cachedPath = getCachedPath(item);
			streaming = false;

			if (item.isAsset())
			{
				String folder = playlist.folder;
				AssetFileDescriptor afd = getAssets().openFd((folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player has taken the descriptor by now, so the asset can be closed.
				afd.close();
			}
			else if (cachedPath != null)
			{
				player.setDataSource(cachedPath);
			}
			else
			{
				player.setDataSource(item.uri);
				streaming = true;
			}

			// Returns at once; onPrepared or onError follows on the main thread.
			player.prepareAsync();
		}
		catch (IOException e)
		{
			// On failure no TRACK_CHANGED is sent; the screens get STATE Stopped and then ERROR.
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError();
			return;
		}

		// Screens receive TRACK_CHANGED, then the new title, then STATE Preparing, in that order.
		broadcast(new Intent("com.ixmevan.suaraayamhutanringtones.broadcast.TRACK_CHANGED"));
		Intent textIntent = new Intent("com.ixmevan.suaraayamhutanringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.NOW_PLAYING_TEXT", nowPlayingText);
		broadcast(textIntent);
		setState(PlaybackState.Preparing);
	}

	// The downloaded file of a remote item, or null when it is not in the cache.
	private static String getCachedPath(AudioItem item)
	{
		// Null until AudioCacheService registers a map under this name; remote items then stream.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");

		if (cache != null && cache.isCached(item.uri))
		{
			String path = cache.getPath(item.uri);

			// The index may mark a key cached while its file is gone; the item is then streamed
			// instead.
			if (new File(path).exists())
			{
				return path;
			}
		}

		return null;
	}

	private void pause()
	{
		// A pause while Preparing is ignored, and the track starts playing once prepared.
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}

		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;

		// startPosition is not cleared here, so every track prepared after this seeks to it until
		// a screen sets it back to 0.
		if (startPosition > 0)
		{
			mp.seekTo(startPosition);
		}

		mp.start();
		setState(PlaybackState.Playing);
	}

	// At a track's end: ONE_TRACK plays it again, ALL_TRACKS goes on past the last, OFF stops there.
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// && binds tighter than ||. Example: four tracks, repeat OFF: at index 3 playback stops,
		// at index 2 it moves to the next track.
		if (playlist == null || getRepeatMode() == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() >= playlist.size() - 1)
		{
			stop();
		}
		else if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK)
		{
			play(playlist.getCurrentIndex());
		}
		else
		{
			playlist.next(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		stop();
		broadcastError();
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
		// well.
		return true;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;

		if (playlist != null)
		{
			// Kept on the playlist too, so screens that are handed the playlist see the player's
			// state.
			playlist.playerState = newState;
		}

		Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.broadcast.STATE_CHANGED");
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.STATE", newState.name());
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void broadcastError()
	{
		Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.broadcast.ERROR");
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_start_audio_service));
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
