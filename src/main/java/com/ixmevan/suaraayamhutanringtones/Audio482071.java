/*
 * Shows a playlist of audio tracks above a play, pause and seek bar, and passes the user's actions
 * to a bound playback service, a bound cache service and a playlist manager service, using intents
 * and direct calls. The playlist is either built from resource arrays in onCreate or loaded or
 * expanded by the manager, whose local broadcasts replace the playlist field and attach it to the
 * playback service. onStart binds both services and registers four local receivers, and onStop
 * undoes all of it, so screen updates arrive only while the screen is started. Context-menu
 * actions set ringtones (after the write-settings and storage permission steps), share, download,
 * cancel, play, pause, stop, restart and delete cached copies, while a background task brings
 * cache states in line with the playlist and playback state. Track info is fetched by async tasks
 * behind a progress dialog and then shown in a details dialog, and its fields are saved across
 * recreation.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio482071 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set from the toolbar swatch and painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text given to the track title view. It is kept even when the view is missing, saved in
	 * instance state, and compared against the no_track string to decide whether incoming text may
	 * overwrite it.
	 */
	private String statusText;
	/**
	 * Set when the playback service connects and cleared in onDestroy; nearly every playback
	 * action checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one pass is kept; syncCache cancels the previous one before starting a new one, and
	 * onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable, so after recreation the fetch
	 * starts again once the playlist is back.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A live-stream URI that isNewHtml treats as not new, so a live item with this URI skips the
	 * remote fetch and shows empty listener stats; it is saved across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need expanding by the manager; it decides loading in onCreate,
	 * reloads in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 starts once both the service and the list are ready, and the flag is then
	 * cleared.
	 */
	private boolean reloadPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Holds a refresh-animation request made before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation when it sees this flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes the
	 * item.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo shows dialog 2 until OK or cancel; it is saved so the
	 * dialog contents are filled again after recreation.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheBinding pendingCacheRequest;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate looks the theme up only in that case.
	 */
	int themeResId = -1;
	/**
	 * The ringtone request being worked through the permission steps: code 1, 2 or 3 for ringtone,
	 * notification or alarm, plus the row index. Each is -1 when no request is pending, and each
	 * dead end resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Both colours are overwritten by applyToolbarColors in onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound is true while connected, and bindPending is true from bindService until onStop.
	 * Either flag makes onStop unbind, and bindPending stops onStart from binding a second time
	 * while a connection is in progress.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Visibility to apply on the next blink tick, flipped on each tick.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row to start playing, taken from the launching intent; -1 means none. It is used and reset
	 * by whichever of onServiceConnected or refreshList first finds both the playlist and the
	 * service.
	 */
	private int autoPlayTrack = -1;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// Stores the service, refreshes the seek bar, and resumes the time blink if this playlist
		// is paused. It then settles which playlist object both sides share: an empty service
		// playlist receives this one, and a matching one replaces the local object so both use the
		// same current index and state. A different, non-empty service playlist is left alone, and
		// after that it syncs the cache and starts any pending auto-play.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; the checks that follow allow the result
			// to be null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// The service has nothing loaded, so it takes this playlist from the start with
				// auto-play off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter playlistAdapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				// Runs after the playlist is settled, so the cache states are matched against the
				// object the service actually uses.
				syncCache();
				// Clearing autoPlayTrack here keeps refreshList from starting the same track a
				// second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPending = false;
				} else if (reloadPending) {
					playTrack(0);
					reloadPending = false;
				}
			}
			// Indicators are refreshed here because, with no playlist, getShuffleMode and
			// getRepeatMode can fall back to the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is dropped; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Selects the shared cache data file, merges this screen's own cache file into it and
			// deletes that file, then checks the playlist against the result.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentItem("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio482071_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// A request held for the cache service is dropped along with the connection.
			pendingCacheRequest = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and current-time text to the service position, then schedules itself
	 * again one second later while the service reports playing. A missing service or a null
	 * progressBar (cleared in onStop) ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || progressBar == null) {
				return;
			}
			int currentTimeMillis = audioService.getPosition();
			// A position of -1 means there is none, so the label shows 0:00.
			if (currentTimeMillis != -1) {
				progressBar.setProgress(currentTimeMillis);
				setCurrentTimeText(TimeFormat.format(currentTimeMillis));
			} else {
				progressBar.setProgress(currentTimeMillis);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				progressBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds share text from the item's metadata, adding only the non-empty album, artist and year
	 * in that order inside parentheses. For example title "Rain", album "Live", artist "Ann" and
	 * no year gives "Rain (Live, Ann)", followed by a space and the URI when the item is
	 * shareable. With no title only the URI is used, and the result is put into the listening_to
	 * string.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean showAlbum = album != null && album.length() > 0;
				final boolean showArtist = artist != null && artist.length() > 0;
				final boolean showYear = year != null && year.length() > 0;
				if (showAlbum || showArtist || showYear) {
					nowPlaying = title + " (";
					if (showAlbum) {
						nowPlaying += album;
						if (showArtist) {
							nowPlaying += ", " + artist;
						}
						if (showYear) {
							nowPlaying += ", " + year;
						}
					} else {
						if (showArtist) {
							nowPlaying += artist;
							if (showYear) {
								nowPlaying += ", " + year;
							}
						} else if (showYear) {
							nowPlaying += year;
						}
					}
					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}
				if (audioItem.isShareable()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			} else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Records the request, then either runs it at once when storage permission is held, or asks
	 * for it. When asking, a rationale dialog comes first if the platform advises one. The system
	 * answer reaches onRequestPermissionsResult with the same request code.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the stored pendingRequestCode because this listener runs
								// later, after the dialog is answered.
								ActivityCompat.requestPermissions(Audio482071.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							// showConfirmDialog passes this listener to both buttons, so any
							// button other than OK abandons the request.
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				default:
					break;
				case 1:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int playlistMenuIndex = item.getItemId();
		if (playlistMenuIndex == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		// Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts the
		// fetch.
		if (groupId == 6) { // Track info
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(playlistMenuIndex);
				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			default:
				return super.onContextItemSelected(item);

			case 1:
				// Groups 1 to 3 go through the write-settings step first (needed from API 23) and
				// then the storage step; both paths end in setRingtoneFromItem.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(groupId, playlistMenuIndex);
					} else {
						requestWriteSettingsPermission(groupId, playlistMenuIndex);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(groupId, playlistMenuIndex);
					} else {
						requestWriteSettingsPermission(groupId, playlistMenuIndex);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(groupId, playlistMenuIndex);
					} else {
						requestWriteSettingsPermission(groupId, playlistMenuIndex);
					}
				}
				break;

			case 4:
				// Sends the item's share text as plain text, falling back to the app name when the
				// text is empty; a missing item or playlist gives a toast instead.
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(playlistMenuIndex);
						if (audioItem != null) {
							String nowPlaying = formatNowPlaying(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										AppInfo.getAppName(this, themeResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 11: // Download, then play when cached
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(playlistMenuIndex);
					// Only downloadable, non-live items can be fetched.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						// Every PendingIntent gets a fresh IdGenerator request code, so a later
						// one with an equal intent does not replace an earlier one.
						final int requestId = IdGenerator.next();
						final Playlist audioPlaylist = playlist;
						final String title = audioItem.title;
						// The play intent carries the track index, playlist id, manager action
						// prefix and title, plus a nested pending intent that loads the saved
						// playlist file. It is handed to the cache service with the download as
						// the auto-play intent.
						final Intent playIntent = new Intent(
								"com.ixmevan.suaraayamhutanringtones.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX",
								playlistMenuIndex);
						playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
						if (audioPlaylist != null) {
							playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_ID",
									audioPlaylist.id);
						}
						playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_MANAGER_PREFIX",
								Audio482071_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TITLE", title);
						}
						final Intent loadBeforePlayIntent =
								Audio482071_PlaylistManager.createLoadIntent(this,
										"Audio482071_playlist.json");
						playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(),
										loadBeforePlayIntent, 0));
						final PendingIntent playPendingIntent = PendingIntent.getService(
								this, requestId, playIntent, 0);
						if (playPendingIntent != null) {
							// When the cache service is bound it is called directly; otherwise it
							// is started with a DOWNLOAD intent that carries the same URI and
							// auto-play data as extras.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false,
										true, playPendingIntent);
							} else {
								final Intent downloadIntent = new Intent(
										"com.ixmevan.suaraayamhutanringtones.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12: // Download without playing
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(playlistMenuIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						// Same download without an auto-play intent, started through the service
						// when it is not bound.
						if (audioCacheService == null) {
							final Intent downloadIntent = new Intent(
									"com.ixmevan.suaraayamhutanringtones.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; without it the choice does nothing.
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(playlistMenuIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			// Play and resume both go through playTrack, which selects the row and sends the play
			// action.
			case 15:
				playTrack(playlistMenuIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop apply only when this row is the service's current track in this
				// same playlist.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(playlistMenuIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(playlistMenuIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;

			case 18:
				// Restart on the current track seeks to 0. When the cache is bound, the row's
				// stored cache size is also reset to 0 even if it is not current. The list is
				// redrawn only if one of these happened.
				boolean updated = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(playlistMenuIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getUri(playlistMenuIndex), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setSize(playlist.getUri(playlistMenuIndex), 0);
						updated = true;
					}
					if (updated) {
						final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // Remove from cache
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(playlistMenuIndex);
					if (audioItem != null) {
						// Deletion goes through the bound service, or through a DELETE intent when
						// it is not bound.
						if (audioCacheService == null) {
							final Intent deleteIntent = new Intent(
									"com.ixmevan.suaraayamhutanringtones.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.delete(audioItem.uri);
						}
					}
				}
				break;
		}
		return true;
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			contextMenu.setHeaderTitle(audioItem.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone choice is offered only on devices with telephony; setRingtoneFromItem
		// checks this again.
		if (ringtoneAllowed && hasTelephony()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// Groups 11-19 manage the cached copy and the playback of the track, each offered under
		// the checks its handler makes. Cancel needs a queued or running download.
		final String uri = playlist.getUri(position);
		// The state counts as NONE when the cache service is not bound or does not know the URI.
		final CacheItem.CacheState cacheState = audioCacheService != null &&
				audioCacheService.contains(uri) ?
				audioCacheService.getItem(uri).state :
				CacheItem.CacheState.NONE;
		// isCurrent can be true only with a non-null audioService, which the later service calls
		// behind it rely on.
		final boolean isCurrent = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
			contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
			if (cacheState == CacheItem.CacheState.QUEUED ||
					cacheState == CacheItem.CacheState.DOWNLOADING) {
				contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
		}
		// A paused current row gets Resume; a row that is not current, or is current but stopped,
		// gets Play; a current row that is playing or preparing gets neither.
		if (isCurrent && audioService.isPaused()) {
			contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
		} else if (!isCurrent || audioService.isStopped()) {
			contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		if (isCurrent && audioService.isPlaying()) {
			contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		if (isCurrent && !audioService.isStopped()) {
			contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		// && binds tighter than ||, so Restart is offered for the current row, or for any row the
		// cache knows while the service is bound.
		if (isCurrent || audioService != null && audioCacheService != null &&
				audioCacheService.contains(uri)) {
			contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
		// Remove is offered only once the cache marks the file as cached, not merely known.
		if (audioCacheService != null && audioCacheService.isCached(uri)) {
			contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio482071_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the screens this one may return to, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
	 * answer arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Load a saved playlist:
		final Intent loadIntent = new Intent(
				"com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.action.LOAD", null,
				this, Audio482071_PlaylistManager.class);
		loadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME",
				"Audio482071_playlist.json");
		loadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		if (v == null) {
			return;
		}

		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if(id == R.id.indicator_shuffle) { // Toggle shuffle mode
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) { // Cycle repeat mode off/one/all
			// Each press moves to the next mode: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
			// again.
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio482071_activity_title);
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout with its own id, so it can still be found by that
			// id.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeResId == -1) {
			themeResId = AppInfo.getThemeId(this);
		}
		boolean trackInfoRequested;
		// A restored pending track-info item counts as a request even if the details dialog was
		// not showing, which shortens the maximum playlist age below.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}

		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Try to load the previously-created playlist:
		reloadPending = false;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		final boolean isManagerBusy = Audio482071_PlaylistManager.isLoadingOrExpanding(this);
		if (!isManagerBusy) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio482071_track_types,
					R.array.Audio482071_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age of a saved playlist is a day. It is 0 while track
				// info is showing or being requested.
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				final Playlist.PlaylistBuilder playlistBuilder =
						new Playlist.PlaylistBuilder(this);
				// Same id as expandPlaylist uses, so a playlist built here and one from the
				// manager can be compared by identity.
				playlistBuilder.id = "Audio482071/playlist_3";
				final Playlist.PlaylistBuilder trackBuilder = playlistBuilder.withTracks(this,
						R.array.Audio482071_track_files,
						R.array.Audio482071_track_titles,
						R.array.Audio482071_track_descriptions,
						R.array.Audio482071_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {

			// After recreation these flags already came from the bundle and are left as they are.
			if (savedInstanceState == null) {
				// Load these values by checking the playlist type from the array.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio482071_track_types,
						R.array.Audio482071_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio482071_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Lets the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final Display display =
				((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take its colours from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			default:
				dialog = super.onCreateDialog(id);
			break;

			case 2: { // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			} break;

			case 3: { // Getting track info
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel only acts while a fetch task exists. removeDialog makes the next
						// showDialog(3) build a fresh dialog and run onPrepareDialog again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			} break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			final MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		// A paused track's time blink ends with the screen.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			default:
				break;
			case R.id.share:
				String nowPlaying = "";
				if (audioService != null && audioService.isPrepared()) {
					// Music is playing or paused, so we want to show
					// the track that is playing or paused:
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlaying = formatNowPlaying(playlist.getCurrentItem());
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// These items leave handled false, so the base class also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here lets refreshList scroll back to the same row later.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}
				final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				final View albumLineView = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				final View yearLineView = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Posted so the saved offset is applied after the new text is laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem requestedAudioItem = pendingTrackInfoItem;
			if (requestedAudioItem != null) {
				// A live item with a URI other than lastBadHtml is fetched remotely; one equal to
				// it is shown at once with empty listener stats.
				if (requestedAudioItem.type.isLive()) { // Live stream
					if (isNewHtml(requestedAudioItem.uri)) {
						pendingTrackInfoItem = requestedAudioItem;
						final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new TrackLoadCallback(this, requestedAudioItem));
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{ requestedAudioItem.uri });
						return;
					}
					showTrackInfo(requestedAudioItem, ListenerStats.empty());
					return;
				}
				pendingTrackInfoItem = requestedAudioItem;
				final DialogCallback trackInfoListener = new TrackDetailsCallbackAudio482071(this, requestedAudioItem);
				if (requestedAudioItem.isAsset()) {
					// Restored after a rotation before the list has come back: the fetch starts
					// once it has.
					if (playlist == null) {
						return;
					}
					final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
					trackInfoTask = assetInfoTask;
					try {
						final String uri = requestedAudioItem.uri;
						final String audioFolder = playlist.folder;
						// The asset path joins the playlist folder and the URI: folder "audio"
						// with "a.mp3" gives "audio/a.mp3", and a null or empty folder gives
						// "a.mp3".
						final String trackPath = audioFolder != null && !"".equals(audioFolder) ?
								audioFolder + "/" + uri :
								uri;
						assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(trackPath) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new TrackInfoRefreshTask(this, requestedAudioItem));
						}
						return;
					}
				}
				// Items that are neither live nor assets are read as streams from their URI.
				final StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[]{ requestedAudioItem.uri });
				return;
			}
			// No AudioItem to get info for
			if (handler != null) {
				handler.post(new TrackInfoErrorTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final MenuItem menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				final MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override // ActivityCompat.OnRequestPermissionsResultCallback
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			// Returning to the screen re-expands a playlist that was expanded, or reloads one
			// saved within the last 24 h.
			final PlaylistStatus status = Audio482071_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the instance is retained and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent audioServiceIntent = new Intent(
					"com.ixmevan.suaraayamhutanringtones.audio.action.START", null, this,
					AudioService.class);
			audioServiceIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; the result arrives later in
			// audioServiceConnection.
			bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.ixmevan.suaraayamhutanringtones.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.SAVED");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Audio482071_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// With progressBar null the one-second updater stops at its next run, and both views are
		// looked up again later.
		trackTitleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Restore a saved scroll position.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * Save a scroll position.
	 * Call this on activity pause or before a playlist refresh.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Does nothing until the current-time view has been found; afterwards it leaves that view
	 * visible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and the file at the
	 * cache's path for it exists.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Runs on a background thread against the activity's playlist and services, so activity must
	 * be set before execute (syncCache does this). doInBackground returns whether any cache entry
	 * changed, and onPostExecute redraws the list only then, and only if the pass was not
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio482071 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			final Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				final boolean cacheEnabled = CachePrefs.isCacheEnabled();
				final boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean samePlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, an empty item is used so that no
					// row counts as current.
					final AudioItem audioItem = samePlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem thisAudioItem = activity.playlist.getItem(i);
						if (thisAudioItem == null) {
							continue;
						}
						final String uri = thisAudioItem.uri;
						final boolean audioItemIsCurrent = thisAudioItem.isSameAs(audioItem);
						if (activity.audioCacheService.contains(uri)) {
							final CacheItem cacheItem =
									activity.audioCacheService.getItem(uri);
							// A preloaded item stays marked as cached only when the cache is
							// enabled and its file exists. With cacheEnabled false, every preloaded item
							// is unmarked.
							if (cacheItem.cached) { // Preloaded item
								// A preloaded item stays cached only if caching is enabled and its
								// file exists.
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setCached(uri, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setCached(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							final CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, queued downloadable non-live items are
							// requested again.
							if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
								if (thisAudioItem.isDownloadable() && !thisAudioItem.type.isLive()) {
									activity.audioCacheService.download(thisAudioItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!samePlaylist || !audioItemIsCurrent)) {
								activity.audioCacheService.setState(uri,
										CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// The current row follows the service: STREAMING or PLAYING while playing,
						// PAUSED while paused. Any other service state skips the row unchanged.
						if (samePlaylist && audioItemIsCurrent) {
							final CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setState(uri, newState);
							updated = true;
						}
					}
				} else {
					// Without the playback service only the cached flags are checked; playback
					// states are left as they are.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem thisAudioItem = activity.playlist.getItem(i);
						if (thisAudioItem == null) {
							continue;
						}
						final String uri = thisAudioItem.uri;
						if (activity.audioCacheService.contains(uri)) {
							final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) { // Preloaded item
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setCached(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setCached(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				final RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Every cache broadcast, whatever its action, triggers a full sync pass.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			syncCache();
		}
	}

	/**
	 * Broadcasts are ignored unless the service holds this screen's playlist, which also covers an
	 * unbound service. STATE_CHANGED updates the buttons, time and blink, then redraws the rows;
	 * POSITION_CHANGED moves the seek bar; ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.ixmevan.suaraayamhutanringtones.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra(
						"com.ixmevan.suaraayamhutanringtones.extra.STATE");
				intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a playback state,
				// and NullPointerException for a missing extra.
				final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(
						stateName);
				switch (newState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (progressBar == null) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked unless it already shows the no_track placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}
				final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.ixmevan.suaraayamhutanringtones.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					final int audioServicePosition = intent.getIntExtra(
							"com.ixmevan.suaraayamhutanringtones.extra.SEEK_POSITION", 0);
					progressBar.setProgress(audioServicePosition);
					setCurrentTimeText(TimeFormat.format(audioServicePosition));
				}
			} else if ("com.ixmevan.suaraayamhutanringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playingNow = intent.getStringExtra(
						"com.ixmevan.suaraayamhutanringtones.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. While stopped, with a title other
				// than the placeholder showing, the title is blanked instead of updated.
				if (playingNow == null || playingNow.length() == 0) {
					playingNow = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					playingNow = "";
				}
				setTrackTitle(playingNow);
			} else if ("com.ixmevan.suaraayamhutanringtones.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.ixmevan.suaraayamhutanringtones.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra(
						"com.ixmevan.suaraayamhutanringtones.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * With non-empty stats, the title becomes the item title, two line breaks and the stream's
	 * song title (when that title is not empty), and the stream text lists status, listeners,
	 * peak, maximum and bitrate. Stats are compared to ListenerStats.empty() by identity. Artist,
	 * album and year are always cleared, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem audioItem, ListenerStats listenerStats) {
		final String shoutcastText;
		if (listenerStats != null && listenerStats != ListenerStats.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = listenerStats.getSongTitle().length() > 0 ?
					audioItem.title + lineSeparator + lineSeparator + listenerStats.getSongTitle() :
					audioItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(listenerStats.streamStatus != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							listenerStats.currentListeners, listenerStats.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							listenerStats.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							listenerStats.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							listenerStats.bitrate))
					.toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * statusText is updated even when the view is missing, so the text survives until it can be
	 * shown or saved.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Looks up the seek bar on each call. With no service, or a service holding another playlist,
	 * the bar, times, title and buttons are reset to stopped. Otherwise the range and position
	 * come from the prepared service, the one-second updater starts while playing, and a new
	 * listener seeks only while the service holds this playlist.
	 */
	private void updateSeekBar() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar == null) {
			return;
		}
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			progressBar.setEnabled(false);
			progressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
			return;
		}

		progressBar.setEnabled(true);
		if(audioService.isPrepared()) {
			progressBar.setMax(audioService.getDuration());
			// The service text replaces the title only when none is shown or the placeholder is.
			if (trackTitleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int currentTimeMillis = audioService.getPosition();

			if (currentTimeMillis != -1) {
				progressBar.setProgress(currentTimeMillis);
				setCurrentTimeText(TimeFormat.format(currentTimeMillis));
			} else {
				progressBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int totalTimeMillis = audioService.getDuration();
			if(totalTimeMillis != -1) {
				setTotalTimeText(TimeFormat.format(totalTimeMillis));
			} else {
				setTotalTimeText("0:00");
			}
			if(audioService.isPlaying()) {
				progressBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			progressBar.setProgress(0);
		}

		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormat.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Playing is shown only while the service holds this playlist; exactly one of play and pause
	 * is visible when both buttons exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && !isPlayingCurrentPlaylist()) {
			isPlaying = false;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Selects the row, then needs both an adapter item and the service before handing over the
	 * playlist and sending the play action. trackTitleView is cleared so the next title update
	 * finds the view again. If the service is not yet bound, it is bound with the same intent.
	 */
	private void playTrack(int listIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = playlistAdapter != null ?
				playlistAdapter.getItem(listIndex) :
				null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", listIndex);
			startService(intent);
			trackTitleView = null;

			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so it counts as held.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the request and, on OK, opens the system write-settings screen for this package;
	 * onActivityResult with code 50 continues the flow.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new
							Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixmevan.suaraayamhutanringtones"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			default:
				break;
			// If the grant was given and a request is pending, it moves on to the storage step;
			// otherwise the request is dropped.
			case 50: // Returned from the write settings screen
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
					} // Else the user did not start this sequence
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps the three RingtoneManager types to labels; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		final int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stops with a toast when external storage is not mounted, the row or playlist is missing, the
	 * item is live, or a ringtone is requested without telephony. Otherwise it sends the item, the
	 * playlist folder and the type to SetRingtoneService.
	 */
	private void setRingtoneFromItem(int playlistMenuIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(playlistMenuIndex)) {
				audioItem = playlist.getItem(playlistMenuIndex);
			}
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() &&
						ringtoneType == RingtoneManager.TYPE_RINGTONE) {

					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * textColor -1 takes the primary text colour of the toolbar theme; if no theme resolves,
	 * activeColor keeps its previous value. Inactive is the theme's secondary colour, or equals
	 * active. Controls and times use active; the shuffle and repeat indicators use inactive.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			final int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.getTheme(this, toolbarThemeResId));
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		final int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getTheme(this, toolbarThemeResId), activeColor);
		}
		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeColor);
		}
		final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeColor);
		}
		final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicatorImageView =
				(ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorImageView != null) {
			shuffleIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicatorImageView =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicatorImageView != null) {
			repeatIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchTitleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist, keep this screen's repeat and
	 * shuffle modes, attach it to the service and redraw. serviceIsPlayingSameList is taken before
	 * the swatch, against the old playlist, and a service with no playlist counts as the same.
	 * LOADED also saves again and refreshes the seek bar, NOT_LOADED expands, and ERROR stops the
	 * refresh animation on ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean serviceIsPlayingSameList = true;
				if (audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))) {
					serviceIsPlayingSameList = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist audioPlaylist = Audio482071_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null) {
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// a track info fetch restored before the list came starts now
					if (pendingTrackInfoItem != null && trackInfoTask == null) {
						showDialog(3);
					}
					savePlaylist();
					if (serviceIsPlayingSameList) {
						// serviceIsPlayingSameList is false whenever audioService is null, so the
						// service exists here.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
					syncCache();
				}
			} else if ("com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean serviceIsPlayingSameList = true;
				if (audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))) {
					serviceIsPlayingSameList = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist audioPlaylist = Audio482071_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null) {
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// a track info fetch restored before the list came starts now
					if (pendingTrackInfoItem != null && trackInfoTask == null) {
						showDialog(3);
					}
					if (serviceIsPlayingSameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					syncCache();
				}
				stopRefreshAnimation();
			} else if (!"com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action) &&
					"com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				final String statusValue = intent.getStringExtra(
						"com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
					switch (playlistStatus) {
						default:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (!"com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixmevan.suaraayamhutanringtones.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearPendingTrackInfo() {
		pendingTrackInfoItem = null;
	}

	/**
	 * Null URIs are never new; any other URI is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String htmlUri) {
		return htmlUri != null && !htmlUri.equals(lastBadHtml);
	}

	/**
	 * Clears the task and pending item at once, then on the main thread removes the progress
	 * dialog, fills the trackInfo fields, resets the scroll and shows the details dialog.
	 */
	void showTrackInfo(final AudioItem audioItem,
										   final ListenerStats listenerStats) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(audioItem, listenerStats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Gives the manager an empty playlist with this screen's id and modes, then sends the four
	 * resource array ids and the file name, with saving after expansion. The result comes back as
	 * a PLAYLIST_EXPANDED broadcast.
	 */
	void expandPlaylist() {
		final Intent intent = new Intent(
				"com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio482071_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio482071/playlist_3";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio482071_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio482071_track_files);
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio482071_track_titles);
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio482071_track_descriptions);
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio482071_track_types);
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME",
				"Audio482071_playlist.json");
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and only swaps the playlist afterwards, then scrolls back
	 * to the saved row. With the playlist and service both present, a pending auto-play track (or
	 * track 0 on reload) starts only if the service is stopped, or paused on another playlist.
	 * autoPlayTrack is cleared even when it was not played.
	 */
	void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio482071);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			final boolean serviceIsPlayingSameList =
					playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !serviceIsPlayingSameList)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (reloadPending) {
			final boolean serviceIsPlayingSameList =
					playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !serviceIsPlayingSameList)) {
				playTrack(0);
			}
		} else {
			return;
		}
		reloadPending = false;
	}

	/**
	 * The manager's current playlist is set first, so the SAVE action writes this screen's
	 * playlist to the file.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent(
				"com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.action.SAVE", null,
				this, Audio482071_PlaylistManager.class);
		saveIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME",
				"Audio482071_playlist.json");
		Audio482071_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void syncCache() {
		// A pass still running is cancelled, so only the newest one redraws the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * If the service holds another playlist, nothing is attached. If it holds a different copy of
	 * this playlist, the service's current track is looked up by item and then by URI and selected
	 * in the new copy. This copy also takes the service's playback state and replaces the
	 * service's playlist.
	 */
	private void attachPlaylistToService(Playlist thisPlaylist) {
		if (audioService != null && thisPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkIntegrity();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(thisPlaylist)) {
						return;
					}
					// Keep the track the service is on selected in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = thisPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = thisPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (thisPlaylist.isValidIndex(trackIndex)) {
						thisPlaylist.setCurrentIndex(trackIndex);
					}
				}
				thisPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(thisPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Shuffles the local playlist, and the service's playlist only when its order differs from the
	 * local one. This keeps a shared object from being shuffled twice. The mode is stored in
	 * preferences and the message, if any, is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleServicePlaylist = playlist != null ?
						!servicePlaylist.hasSameOrder(playlist) :
						true;
				if (shuffleServicePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffle on keeps the current icon and only tints it with the active colour; sequential
	 * restores the icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator, stores it in
	 * preferences, and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatImage.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatImage.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a repeat mode name; a
	 * missing key falls back to OFF.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode prevRepeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String repeatModeStr = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			prevRepeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		return prevRepeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode prevShuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String shuffleModeStr = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			prevShuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}
		return prevShuffleMode;
	}

	/**
	 * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
	 * when nothing could be loaded.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * The mode keys live in this named preferences file, kept apart from getPreferences, which
	 * holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixmevan.suaraayamhutanringtones.AudioActivity",
						Context.MODE_PRIVATE);
	}

	/**
	 * False whenever the service or playlist is missing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Before the menu exists the request is stored, and onCreateOptionsMenu starts the animation.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Both buttons share one listener, so callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Creates the toast once and reuses it; null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
}
