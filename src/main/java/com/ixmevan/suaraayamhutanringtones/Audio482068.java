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

public class Audio482068 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeId, and both share actions
	 * pass it to AppInfo.getAppName for their fallback text.
	 */
	int themeId = -1;
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the fixed key "material".
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager localBroadcast;
	private int toolbarColor;
	private View trackInfoView;
	/**
	 * These track info values are filled by onTrackInfoReady or by the tag callback in
	 * onPrepareDialog, read when dialog 2 is prepared, and carried across recreation through
	 * onSaveInstanceState and onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose details are being fetched for dialog 3. It is set before the fetch starts and
	 * cleared when the fetch ends, fails or is cancelled; if it survives a recreation, onCreate
	 * forces a fresh playlist load and the playlist handlers reopen dialog 3.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info fetch, kept so the progress dialog's cancel and onDestroy can stop it; null
	 * means no fetch is running.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewHtml treats a uri equal to this value as not new; it is written into and read back from
	 * the saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need the playlist manager to expand them. It decides whether
	 * onCreate loads through the manager, whether onRestart reloads and whether onStop saves the
	 * playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the service connection or refreshList starts track 0 once both a playlist and a
	 * service exist, then clears it; onCreate resets it to false.
	 */
	private boolean autoStartPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu entry, used as a progress indicator by expanding its action view. It is
	 * null before the options menu exists and whenever refreshNeeded caused the entry to be
	 * removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a progress start requested before the menu existed; onCreateOptionsMenu replays it
	 * once refreshItem is found, and it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh entry; set from playlistExpandable in onCreate
	 * and saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog should be on screen; the dialog's OK and cancel clear it,
	 * and onSaveInstanceState uses it to decide whether to store the scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. It stays null for an expandable playlist until the manager's loaded
	 * or expanded broadcast arrives, and it is swapped for the service's own instance when the
	 * service already holds the same playlist.
	 */
	private Playlist playlist;
	private CacheBinding cacheBinding;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * These two fields park the chosen command and list position across the write-settings screen
	 * and the storage permission prompt; -1 in either means nothing is parked.
	 */
	private int permissionRequest = -1;
	private int pendingTrack = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick repeated messages replace its text instead of
	 * queuing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Colour for the play controls, title and times; applyToolbarColors replaces this starting
	 * value from the toolbar theme or a swatch.
	 */
	private int accentColor = -536870913;
	/**
	 * Colour for the shuffle and repeat indicators when off, derived from the toolbar theme's
	 * secondary text colour, or equal to accentColor when the theme attribute is missing.
	 */
	private int tintColor = -536870913;
	/**
	 * serviceBound becomes true in onServiceConnected; bindPending becomes true as soon as
	 * bindService is called, so onStart does not bind a second time before the connection arrives.
	 * onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These flags gate the context menu entries, and onContextItemSelected checks each again
	 * before acting; shareMenuEnabled instead decides whether the options menu keeps its share
	 * entry.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Flipped on each blinker tick to alternate the current time between visible and invisible.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created with the activity, so it runs posted work on the activity's thread; fetch callbacks
	 * post through it before touching dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played and reset
	 * once a playlist and the service are both available, in refreshList or in the service
	 * connection, whichever comes second.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a real title is
	 * showing.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioCacheService audioCache;
	private boolean cacheServiceBound;
	/**
	 * The cache reconciliation pass currently running, if any; syncCache replaces it and onStop
	 * cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Request codes for requestPermissions and for the parked command in permissionRequest;
	 * onRequestPermissionsResult and setAsMediaWithPermission map each back to a RingtoneManager
	 * type.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder)
		{
			// The binder carries the service in serviceRef; the playback UI is refreshed right
			// away so the controls reflect whatever the service is already doing.
			ServiceBinder binder = (ServiceBinder)baseBinder;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// A service already paused on this playlist starts the time blink, as a Paused
			// broadcast would have.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Both a playlist and the service are needed to reconcile them; with an expandable
			// playlist that has not loaded yet this is skipped, and the playlist handlers call
			// syncPlaylists later.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already holds this playlist, its instance is adopted so the
					// activity and the service share the current index and player state, and the
					// adapter is pointed at it. A different non-empty playlist in the service is
					// left alone.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// A service with no tracks takes the activity's playlist; startPosition 0 and
					// autoplay off keep it from starting on its own.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Play states depend on the service, so the cache states are recomputed now that
				// it is bound.
				syncCache();

				// An index from the launching intent wins over autoStartPending, and both are
				// cleared so the start happens once. Example: AutoPlayTrack 4 plays track 4 and
				// leaves autoStartPending false.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending)
				{
					playTrack(0);
					autoStartPending = false;
				}
			}

			// The icons follow the stored preferences, which getShuffleMode and getRepeatMode read
			// first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; onStart checks it together with bindPending before binding
			// again.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder)
		{
			// The cache service is told its data file and given the activity-named file through
			// mergeAndDelete before the first sync reads its entries.
			audioCache = (AudioCacheService)((ServiceBinder)baseBinder).serviceRef.get();
			cacheServiceBound = true;
			audioCache.setCurrentItem("audio_cache.dat");
			audioCache.mergeAndDelete("Audio482068_cache.dat");
			// Cache states can only be checked once the cache service exists, so the first pass
			// starts here.
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the view: with timeBlinkOn true it becomes visible, otherwise
			// invisible, and the flag toggles for the next tick. stopBlinking forces it visible
			// again.
			if (currentTimeView != null)
			{
				if (timeBlinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads the service position once a second; a position of -1 shows 0:00. The runnable
			// reposts itself only while the service reports playing and a seek bar is attached, so
			// pausing, stopping or onStop clearing seekBar ends the loop, and refreshPlaybackUi
			// starts it again.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// SETTINGS
	private SharedPreferences getAppPrefs()
	{
		// Private preferences holding REPEAT_MODE and PLAYLIST_MODE; the list position uses
		// getPreferences instead, which is scoped to this activity.
		return getSharedPreferences("com.ixmevan.suaraayamhutanringtones.AudioActivity", Context.MODE_PRIVATE);
	}

	// ADVERTISING
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads a content ad into the same layout onCreate uses.
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	private void saveListPosition()
	{
		// Stores the first completely visible row so restoreListPosition can scroll back;
		// NO_POSITION, returned when no row is fully visible, falls back to row 0. Nothing is
		// written until the layout manager exists.
		int firstVisible = 0;

		if (layoutManager != null)
		{
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == RecyclerView.NO_POSITION)
			{
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);

					if (playlist != null)
					{
						// The player state name and current index are stored beside the row when a
						// playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// carries on pausing.
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			// Scrolls to the row saved by saveListPosition, or row 0 when none was saved.
			final int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// Compares playlists only: the result is true whether the service is playing, paused or
		// stopped, as long as it holds the same playlist as this activity.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void setAsMediaWithPermission(int code, int position)
	{
		// The command and position are parked first because the rationale dialog and the
		// permission result arrive later and read them from the fields.
		permissionRequest = code;
		pendingTrack = position;

		// The request code is the command itself, so onRequestPermissionsResult can tell which
		// sound type to set.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// When the system says a rationale is due, a dialog explains it first; OK requests
				// the permission, while Cancel, back or an outside tap clears the parked choice.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Prompt the user once explanation has been shown.
									ActivityCompat.requestPermissions(Audio482068.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequest);
								}
								break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									permissionRequest = -1;
									pendingTrack = -1;
								}
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequest = -1;
							pendingTrack = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					code);
			}
		}
		else
		{
			// Permission has already been granted
			switch (code)
			{
				// Permission already held: the command maps straight to its RingtoneManager type,
				// and the parked choice is cleared afterwards.
				case PERMISSIONS_REQUEST_SET_RINGTONE:
				{
					startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

				case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				{
					startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				{
					startRingtoneService(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			permissionRequest = -1;
			pendingTrack = -1;
		}
	}

	// PLAYLIST MANAGER - load

	private void loadPlaylistCached(long maxStaleness)
	{
		// maxStaleness is in milliseconds: 0 asks for a fresh load, and DAY_IN_MILLIS accepts a copy up
		// to 24 hours old. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast.
		Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.action.LOAD", null, this, Audio482068_PlaylistManager.class);
		// The same file name is used by expandPlaylist and savePlaylist, so load, expand and save
		// all work on one stored playlist.
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", "Audio482068_playlist.json");
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStaleness);
		startService(intent);
	}

	private void onTrackInfoReady(final AudioItem item, final ListenerStats stats)
	{
		// The fetch is over, so its markers are cleared at once; the dialog work is posted to the
		// handler so it runs on the activity's thread.
		pendingInfoItem = null;
		infoTask = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String text = "";

					// The progress dialog is removed, not dismissed, so the next request recreates
					// it and runs onPrepareDialog again.
					removeDialog(3);

					// ListenerStats.empty() is compared by identity. Without stats only the title
					// is shown, and trackShoutcast stays empty, which hides that section.
					if (stats == null || stats == ListenerStats.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						String separator = System.getProperty("line.separator");

						// A non-empty song title is added below the item title after a blank line,
						// e.g. "Radio" and "Song" give "Radio", an empty line, then "Song".
						if (stats.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Five lines follow: online or offline depending on a non-zero
						// streamStatus, current and unique listeners, peak, maximum and bitrate.
						text += getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;

						text += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator;
						text += getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator;
						text += getString(R.string.metadata_max_listeners, stats.maxListeners) + separator;
						text += getString(R.string.metadata_bitrate, stats.bitrate);
					}

					trackShoutcast = text;

					// Tag fields are cleared so values from an earlier file's dialog do not appear
					// beside stream details.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					// A new dialog starts at the top; only a restored dialog uses a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String uri)
	{
		// False for a null uri or one equal to lastBadHtml; onPrepareDialog then shows the title
		// without fetching stream stats.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	private boolean isCacheFilePresent(String fileName)
	{
		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the service gives; called from CacheSyncTask's background thread.
		return audioCache != null && fileName != null && fileName.length() > 0 && new File(audioCache.getItemPath(fileName)).exists();
	}

	/**
	 * Builds the "listening to" text of an item from its title, details and address.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Example: title "Song", artist "A", no album and year "2001" give "Song (A, 2001)"; a
		// shareable item adds a space and its uri. Without a title the uri alone is used. The text
		// always goes through the listening_to format, even when it stays empty.
		String text = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				// The details are joined with commas in the order artist, album, year, skipping
				// empty ones.
				boolean hasArtist = (item.artist != null && item.artist.length() > 0);
				boolean hasAlbum = (item.album != null && item.album.length() > 0);
				boolean hasYear = (item.year != null && item.year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					String details = "";

					if (hasArtist)
					{
						details = item.artist;
					}

					if (hasAlbum)
					{
						details = (details.length() > 0) ? details + ", " + item.album : item.album;
					}

					if (hasYear)
					{
						details = (details.length() > 0) ? details + ", " + item.year : item.year;
					}

					title = title + " (" + details + ")";
				}

				if (item.isShareable())
				{
					text = ((title.length() > 0) ? title + " " : title) + item.uri;
				}
				else
				{
					text = title;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	private void startRingtoneService(int position, int ringtoneType)
	{
		// Checks run in this order, each ending with its own toast: mounted storage, a playlist, a
		// valid index, a non-live item and, for ringtones only, a phone radio.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null)
				{
					// Live streams cannot be set as a sound of any type.
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service receives the item, the playlist folder and the type;
						// SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * onCreateItemContextMenu
	 * Adds the track info, ringtone, notification sound, alarm sound and share entries, then the
	 * cache and playback entries, for a long-clicked list item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Nothing is added for a missing playlist or an invalid position, so the menu stays empty.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Each entry's group id selects the command in onContextItemSelected and its item
				// id carries the list position, so both must stay in step with that switch.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs both the flag and a phone radio, matching the check in
			// startRingtoneService.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// Groups 11-19 manage the cached copy and the playback of the track, each offered
			// under the checks its handler makes. Cancel needs a queued or running download.
			String uri = playlist.getUri(position);
			// NONE stands for a track the cache service does not know or a cache service that is
			// not bound.
			CacheItem.CacheState cacheState = (audioCache != null && audioCache.contains(uri)) ? audioCache.getItem(uri).state : CacheItem.CacheState.NONE;
			// isCurrent implies audioService is non-null, so the service calls guarded by it below
			// never meet a null service.
			boolean isCurrent = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);

			// Download entries are offered only for downloadable, non-live items, the same test
			// the download handlers repeat.
			if (item != null && item.isDownloadable() && !item.type.isLive())
			{
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);

				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
				{
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
			}

			// Paused on the current track gives Resume; stopped, or any track that is not current,
			// gives Play; the current track in any other state, such as playing, gets neither.
			if (isCurrent && audioService.isPaused())
			{
				menu.add(15, position, 0, R.string.audio_context_menu_resume);
			}
			else if (!isCurrent || audioService.isStopped())
			{
				menu.add(14, position, 0, R.string.audio_context_menu_play);
			}

			if (isCurrent && audioService.isPlaying())
			{
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
			}

			if (isCurrent && !audioService.isStopped())
			{
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}

			// && binds tighter than ||, so Restart appears for the current track, or for any track
			// with a cache entry when both services are bound.
			if (isCurrent || audioService != null && audioCache != null && audioCache.contains(uri))
			{
				menu.add(18, position, 0, R.string.audio_context_menu_restart);
			}

			// Delete needs a pinned cached copy, not just a cache entry.
			if (audioCache != null && audioCache.isCached(uri))
			{
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}

		// Start playing this track immediately.
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * setAsMedia
	 * Asks for the write settings permission first if it has not been granted.
	 */
	private void setAsMedia(int code, int position)
	{
		// On Android 6.0 and later the write-settings grant is checked before storage permission;
		// earlier versions go straight to the storage step.
		if (canWriteSettings())
		{
			setAsMediaWithPermission(code, position);
		}
		else
		{
			requestWriteSettingsThenSet(code, position);
		}
	}

	private void startRefreshProgress()
	{
		// The refresh entry's expanded action view acts as the progress indicator. Without the
		// entry yet, the start is deferred through progressPending.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			// Collapsing is skipped when the entry is absent, but the pending flag is always
			// cleared so a later menu build does not restart the spinner.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio482068_PlaylistManager.class);

		// The base playlist is built without tracks, carrying the id used in onCreate and the
		// current shuffle and repeat preferences, and is handed to the manager through
		// setLastPlaylist before the EXPAND request with the four resource arrays goes out.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio482068/playlist_0";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist basePlaylist = builder.build();
		Audio482068_PlaylistManager.setLastPlaylist(basePlaylist);

		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482068_track_files);
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482068_track_titles);
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482068_track_descriptions);
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482068_track_types);
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", "Audio482068_playlist.json");
		// The expand request asks for a save afterwards; handlePlaylistExpanded itself starts no
		// save, unlike handlePlaylistLoaded.
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner runs until handlePlaylistExpanded or an ERROR_EXPANDING broadcast stops it.
		startRefreshProgress();
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and switches on the button code; back or an outside tap
		// reaches only the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// The mode goes to the service, the playlist, the icon and the stored preference, so it
		// survives restarts and applies to whichever playlist plays.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getAppPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu choices pass null and show no toast; the indicator button passes a message.
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			// Repeat all and repeat one use accentColor with different icons; off uses the plain
			// repeat icon in tintColor, so colour tells repeat all from off.
			switch (mode)
			{
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case OFF:
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Created on first use and then reused; empty or null text shows nothing.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// Switching to SEQUENTIAL only records the mode; no order is restored here. The service's
		// playlist is reshuffled only when hasSameOrder reports no shared tracks with this
		// activity's playlist, and always when this activity has none.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean reshuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;

				if (reshuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAppPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Stored under PLAYLIST_MODE, the key loadShuffleMode reads.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			// SHUFFLE only recolours the current drawable, while SEQUENTIAL also resets it to the
			// shuffle icon.
			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case SEQUENTIAL:
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPrefs();

		if (prefs != null)
		{
			// Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException for
			// a stored name that is not a constant; null comes back only if getAppPrefs returns
			// null.
			String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatMode);
		}

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPrefs();

		if (prefs != null)
		{
			// Same as loadRepeatMode, with SEQUENTIAL as the default.
			String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleMode);
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Get repeat mode preference.
		Playlist.RepeatMode mode = loadRepeatMode();

		// Fall back to playlist or service setting.
		if (mode == null)
		{
			// loadRepeatMode returns a value whenever the preferences exist, so these fallbacks
			// only run when getAppPrefs returns null.
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Get shuffle mode preference.
		Playlist.ShuffleMode mode = loadShuffleMode();

		// Fall back to playlist or service setting.
		if (mode == null)
		{
			// As in getRepeatMode, these fallbacks only run when getAppPrefs returns null.
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Checks the shuffle and repeat menu entries from the current status.
	 */
	private void setActionBarIcons(Menu menu)
	{
		MenuItem menuItem = null;

		menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				// Shuffle on is checked by default and off only for SEQUENTIAL.
				int checkedItemId = R.id.shuffle_mode_on;

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					checkedItemId = R.id.shuffle_mode_off;
				}

				MenuItem checkedItem = subMenu.findItem(checkedItemId);

				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				// Off is the default check, replaced for repeat all or repeat one.
				int checkedItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case ALL_TRACKS:
					{
						checkedItemId = R.id.repeat_mode_all;
					}
					break;

					case ONE_TRACK:
					{
						checkedItemId = R.id.repeat_mode_single;
					}
					break;

					case OFF:
					default:
					{
						// Checked item is already set.
					}
					break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedItemId);

				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share entry is shown as an action with its icon when there is room;
		// otherwise it is removed.
		if (shareMenuEnabled)
		{
			final MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh entry exists only for expandable playlists. A progress start requested
		// before the menu existed is replayed now that refreshItem is known.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class overload receives the inflater and the filled menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * getTypeLabel
	 * Returns the localized label for a RingtoneManager ringtone type.
	 */
	private String getTypeLabel(int type)
	{
		int labelID = -1;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				labelID = R.string.ringtone;
			}
			break;

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				labelID = R.string.notification_sound;
			}
			break;

			case RingtoneManager.TYPE_ALARM:
			{
				labelID = R.string.alarm_sound;
			}
			break;

			default:
			{
				// Only the three RingtoneManager types are valid; the callers here pass nothing
				// else, and any other value throws.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		}

		return this.getString(labelID);
	}

	/**
	 * onContextItemSelected
	 * When a context menu item is selected, invokes the command for the selected track.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();

		// Item ids were set to list positions by onCreateItemContextMenu; an item id of -1 goes to
		// the base class.
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
				// Groups 1 to 3 share one path: setAsMedia with the matching request code, after
				// rechecking the feature flag.
				case 1:
				{
					// Set As Ringtone.
					if (ringtoneEnabled)
					{
						setAsMedia(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
					}
				}
				break;

				case 2:
				{
					// Set As Notification Sound.
					if (notificationEnabled)
					{
						setAsMedia(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, itemId);
					}
				}
				break;

				case 3:
				{
					// Set As Alarm Sound.
					if (alarmEnabled)
					{
						setAsMedia(PERMISSIONS_REQUEST_SET_ALARM_SOUND, itemId);
					}
				}
				break;

				case 4:
				{
					if (shareEnabled)
					{
						// Share builds its text from the selected item rather than the playing
						// one, falls back to the app name, and starts a plain-text ACTION_SEND.
						Intent intent = null;

						if (this.playlist != null)
						{
							AudioItem audioItem = this.playlist.getItem(itemId);

							if (audioItem != null)
							{
								String nowPlayingText = buildNowPlayingText(audioItem);

								if (nowPlayingText.length() == 0)
								{
									String appName = AppInfo.getAppName(this, themeId);
									nowPlayingText = getString(R.string.listening_to, appName);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
				}
				break;

				case 6:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);

						if (selectedItem != null)
						{
							// The item is parked before dialog 3 is shown because its
							// onPrepareDialog reads pendingInfoItem to start the fetch.
							pendingInfoItem = selectedItem;
							showDialog(3);
						}
					}
				}
				break;

				case 11:
				{
					if (this.playlist != null)
					{
						AudioItem cacheableItem = this.playlist.getItem(itemId);

						if (cacheableItem != null && cacheableItem.isDownloadable() && !cacheableItem.type.isLive())
						{
							// Download and play: a PLAY intent for the audio service is wrapped in
							// a PendingIntent and handed to the download so playback can start
							// from it. It carries the track index, player type 0, the playlist id,
							// the manager prefix and the title, plus a second PendingIntent that
							// loads the stored playlist file.
							int id = IdGenerator.next();
							Playlist parent = this.playlist;
							String metadataTitle = cacheableItem.title;
							Intent autoplayIntent = new Intent("com.ixmevan.suaraayamhutanringtones.audio.action.PLAY", null, this, AudioService.class);
							autoplayIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", itemId);
							autoplayIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);

							if (parent != null)
							{
								autoplayIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_ID", parent.id);
							}

							autoplayIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio482068_PlaylistManager.getPrefix());

							if (metadataTitle != null && !metadataTitle.isEmpty())
							{
								autoplayIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TITLE", metadataTitle);
							}

							Intent loadIntent = Audio482068_PlaylistManager.newLoadIntent(this, "Audio482068_playlist.json");
							// Each PendingIntent gets a fresh request code from IdGenerator, since
							// getService with an equal intent and the same code would return an
							// existing PendingIntent instead of a new one.
							PendingIntent playlistLoad = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

							autoplayIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_LOAD_INTENT", playlistLoad);

							PendingIntent pendingIntent = PendingIntent.getService(this, id, autoplayIntent, 0);

							if (pendingIntent != null)
							{
								// With the cache service bound the request goes straight to it;
								// otherwise a DOWNLOAD intent with AUTOPLAY true starts the
								// service with the same uri and PendingIntent.
								if (audioCache != null)
								{
									audioCache.download(cacheableItem.uri, false, true, pendingIntent);
								}
								else
								{
									final Intent cacheIntent = new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", cacheableItem.uri);
									cacheIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

				case 12:
				{
					if (this.playlist != null)
					{
						AudioItem cacheableItem = this.playlist.getItem(itemId);

						if (cacheableItem != null && cacheableItem.isDownloadable() && !cacheableItem.type.isLive())
						{
							if (audioCache != null)
							{
								// Plain download: the same two paths, with AUTOPLAY false and no
								// PendingIntent.
								audioCache.download(cacheableItem.uri);
							}
							else
							{
								final Intent cacheIntent = new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", cacheableItem.uri);
								cacheIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;

				// Resume and Play both go through playTrack, which sends a PLAY intent for the
				// item's index.
				case 14:
				case 15:
				{
					// Play: select the track clicked.
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

				case 13:
				{
					// Cancelling needs the bound cache service; there is no intent path for it.
					if (this.playlist != null && audioCache != null)
					{
						AudioItem cacheItem = this.playlist.getItem(itemId);

						if (cacheItem != null)
						{
							audioCache.cancelDownload(cacheItem.uri);
						}
					}
				}
				break;

				case 19:
				{
					if (this.playlist != null)
					{
						AudioItem cacheItem = this.playlist.getItem(itemId);

						if (cacheItem != null)
						{
							// Delete goes to the bound cache service or, without one, as a DELETE
							// intent that starts it.
							if (audioCache != null)
							{
								audioCache.delete(cacheItem.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", cacheItem.uri);
								startService(cacheIntent);
							}
						}
					}
				}
				break;

				case 17:
				{
					// Stop.
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
					{
						// Stop and pause act only when the service holds this playlist and
						// isCurrentIndex allows the item.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

				case 16:
				{
					// Pause.
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

				case 18:
				{
					// Restart: for the track the service is on, playback seeks to 0 and its cache
					// size is set to 0; for any other track only the cache size is set, and only
					// with a bound cache service. Either change redraws the list.
					if (audioService != null && playlist != null)
					{
						boolean changed = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCache != null)
							{
								audioCache.setSize(playlist.getUri(itemId), 0);
							}

							changed = true;
						}
						else if (audioCache != null)
						{
							audioCache.setSize(playlist.getUri(itemId), 0);
							changed = true;
						}

						if (changed)
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				default:
				{
					return super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * onCreate
	 * Sets up the music controls and the track list, restores the saved state and
	 * loads or builds the playlist.
	 * @param savedInstanceState The state saved by onSaveInstanceState(Bundle), or null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The one local broadcast manager used to register and unregister all four receivers.
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio482068_activity_title);
		// The music controls layout is inflated into its stub here, before the buttons below are
		// looked up; a stub that inflates nothing is hidden.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own id.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();

			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// The buttons are found and wired once; onClick dispatches on their view ids.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// The recycler view is required: it is used without a null check here and in the playback
		// code.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Hint layout manager that it can expect consistent layout changes.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = AppInfo.getThemeId(this);
		}

		// True when track info was showing or being fetched, in which case the playlist is loaded
		// without accepting a stored copy.
		boolean trackInfoPending = false;

		if (savedInstanceState != null)
		{
			// These keys mirror onSaveInstanceState. trackInfoPending becomes true when the info
			// dialog was open or a fetch was running, so the playlist is loaded fresh.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// The key strings must match those written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingInfoItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// A restored status line is shown at once, before the service connects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// -1 when the launching intent carries no AutoPlayTrack.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoStartPending = false;

		// If the manager is already working, its broadcast will bring the playlist; on a fresh
		// start the expandable flags are computed here, while a recreation keeps the saved ones.
		// An expansion in progress shows the spinner.
		if (Audio482068_PlaylistManager.isLoading(this))
		{
			// Load in progress.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio482068_track_types, R.array.Audio482068_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio482068_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		else
		{
			// No load in progress: try and get the current playlist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio482068_track_types, R.array.Audio482068_track_files);

			// Expandable playlists are not built here; the activity's playlist stays null until
			// PLAYLIST_LOADED, or until PLAYLIST_NOT_LOADED triggers an expansion.
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Load the stored playlist, fresh if track info is being shown or retrieved.
				long maxAge = trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS;
				// Example: with no info pending, a copy saved up to 24 hours ago is accepted; with
				// info pending, 0 requires a fresh load.
				loadPlaylistCached(maxAge);
			}
			else
			{
				// A fixed playlist is built directly from the four resource arrays with the stored
				// shuffle and repeat modes, and shown at once with no manager round trip.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio482068/playlist_0";
				playlistBuilder = playlistBuilder.withTracks(this,
						R.array.Audio482068_track_files,
						R.array.Audio482068_track_titles,
						R.array.Audio482068_track_descriptions,
						R.array.Audio482068_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();

				// Initialize the list adapter.
				refreshList();
			}
		}

		// The volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ADVERTISING
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to derive the colours from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int menuItemColor)
	{
		// -1 means no swatch: the controls keep their background and only the item colours are
		// applied.
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(menuItemColor);
	}

	private void applyToolbarColors(int menuItemColor)
	{
		// Example: called with -1 and a toolbar theme, accentColor becomes that theme's primary
		// text colour and tintColor its secondary text colour. With no toolbar theme, accentColor
		// keeps its previous value and tintColor equals it.
		if (menuItemColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				menuItemColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getTheme(this, toolbarTheme));
				accentColor = menuItemColor;
			}
		}
		else
		{
			accentColor = menuItemColor;
		}

		tintColor = accentColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getTheme(this, toolbarTheme), accentColor);
		}

		ImageView imageView = null;

		// Play, pause, prev, next, title and both times take accentColor; shuffle and repeat take
		// tintColor.
		imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = null;
		textView = (TextView)findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Two managed dialogs: 2 shows track info, 3 shows progress while it is fetched. Each is
		// created on the first showDialog after removeDialog, and onPrepareDialog runs every time
		// it is shown.
		switch (id)
		{
			case 2:
			{
				// Info dialog for audio tracks.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Closing clears the flag so the dialog is not restored after a
						// recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}

			case 3:
			{
				// Progress dialog while loading track info.
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);

				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops a running fetch, forgets the item
						// and removes the dialog.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});

				return progressDlg;
			}

			default:
			{
				// Dialog not recognized by this activity.
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Track info dialog.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = null;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (textView != null)
				{
					String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(titleText);
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackYear != null && trackYear.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					// The saved scroll offset is applied from a posted runnable, after the new
					// text has been laid out, since ScrollView clamps scrollTo to its current
					// content height.
					if (textView != null)
					{
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Track info progress dialog.
			AudioItem item = pendingInfoItem;

			if (item != null)
			{
				// Live streams fetch listener stats through RemoteInfoTask; files read their tags
				// instead.
				if (item.type.isLive())
				{
					// Live stream. Only get stats if the HTML has changed.
					if (isNewHtml(item.uri))
					{
						pendingInfoItem = item;
						RemoteInfoTask.TrackCallback listener = new RemoteInfoTask.TrackCallback()
						{
							@Override
							public void onListenerStats(final ListenerStats stats)
							{
								onTrackInfoReady(item, stats);
							}

							@Override
							public void onError(String html, int code)
							{
								pendingInfoItem = null;
								infoTask = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						};

						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						infoTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
					}
					else
					{
						onTrackInfoReady(item, ListenerStats.empty());
					}
				}
				else
				{
					pendingInfoItem = item;

					DialogCallback listener = new DialogCallback()
					{
						@Override
						public void onTrackDetails(TrackDetails details)
						{
							if (details != null)
							{
								// Runs on the main thread: the file's tags fill the dialog.
								pendingInfoItem = null;
								infoTask = null;
								removeDialog(3);
								trackInfoTitle = item.title;
								trackArtist = details.artist;
								trackAlbum = details.album;
								trackYear = details.year;
								trackShoutcast = "";
								trackDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
								return;
							}

							// A file without tags (or unread): title and description only.
							onTrackInfoReady(item, null);
						}
					};

					// Assets are opened as a file descriptor for AssetInfoTask; other files are
					// read from their uri by StreamInfoTask.
					if (item.isAsset())
					{
						// Restored after a rotation before the list has come back: the fetch
						// starts once it has.
						if (playlist == null)
						{
							return;
						}

						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						infoTask = assetInfoTask;

						try
						{
							// Local file in assets directory
							String fileName = item.uri;
							String assetFolder = playlist.folder;

							// The playlist folder prefixes the asset name, e.g. folder "sounds"
							// and uri "a.mp3" give "sounds/a.mp3".
							if (assetFolder != null && !"".equals(assetFolder))
							{
								fileName = assetFolder + "/" + fileName;
							}

							// openFd throws IOException when the asset cannot be opened, for
							// example when it is missing; the catch removes dialog 3 and shows an
							// error toast.
							assetInfoTask.execute(getAssets().openFd(fileName));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										Audio482068.this.showToast(getString(R.string.error_could_not_get_selected_item));
									}
								});
							}
						}
					}
					else
					{
						// Remote file.
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						infoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						Audio482068.this.showToast(getString(R.string.error_could_not_get_selected_item));
					}
				});
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// A running info fetch is cancelled and the parked item dropped before the service
		// reference is cleared and the time blink stopped.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;

		this.audioService = null;
		// A paused track's time blink ends with the screen.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled = false;

		switch (item.getItemId())
		{
			// Repeat choices act only with a playlist and are then marked handled. The shuffle
			// choices leave isHandled false, so the base class also receives them.
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
			}
			break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;

			case R.id.refresh:
			{
				// Force playlist expansion.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				isHandled = true;
			}
			break;

			case R.id.goto_current_track:
			{
				// This entry always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				isHandled = true;
			}
			break;

			case R.id.share:
			{
				String nowPlayingText = "";

				// Share text comes from the service when it is prepared, skipping the no_track
				// text and appending the uri for a shareable item; otherwise from the playlist's
				// current item; and if still empty, from the app name.
				if (audioService != null && audioService.isPrepared())
				{
					// Check if title and URI are available.
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isShareable())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}

						nowPlayingText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0)
				{
					String appName = AppInfo.getAppName(this, themeId);
					nowPlayingText = getString(R.string.listening_to, appName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

				isHandled = true;
			}
			break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				isHandled = true;
			}
			break;
		}

		return isHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The shuffle and repeat submenus are checked each time the menu is about to show.
		setActionBarIcons(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while the service is playing this playlist; in every other case play
		// shows, so exactly one of the two is visible when both exist.
		boolean show = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved on each pause, so returning to the activity scrolls back to
		// it.
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Looked up lazily by onCreate and updatePlayPauseButtons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * onRequestPermissionsResult
	 * @param requestCode The request code passed in ActivityCompat.requestPermissions
	 * @param permissions The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				// A grant continues with the parked position; a denial or an empty result does
				// nothing more.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted; set ringtone if possible.
					startRingtoneService(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted; set notification sound if possible.
					startRingtoneService(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted; set alarm sound if possible.
					startRingtoneService(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The parked choice is cleared whatever the outcome, including for codes passed to the
		// base class.
		permissionRequest = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists reload on restart: EXPANDED expands again, SAVED loads a copy
		// up to a day old, and any other status leaves the current list.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio482068_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				// Refresh data and reload.
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistCached(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being retained across a configuration change; onPause resets
		// the flag.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The parked item is written only when present, so onCreate reads null otherwise and
		// starts no fetch.
		if (pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog so the reopened dialog scrolls to the
		// same place.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			// Play hands the activity's playlist to the service and starts it at the playlist's
			// current index, or 0 without a playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Start playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause playback.
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					// Stop playback.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// With the service on this playlist, prev and next go through the service so
				// playback follows; otherwise only the local selection moves and the list redraws.
				if (isCurrentPlaylistPlaying())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
				// state.
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();

				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
				// each step.
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;

					default:
					break;
				}
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// The playback service is bound with a START intent unless bound or a bind is already
		// under way; BIND_AUTO_CREATE creates the service when it is not running.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound whenever it is not connected.
		if (!cacheServiceBound)
		{
			bindService(new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receivers.
		if (audioReceiver == null)
		{
			// Each receiver is registered only while its field is null, and onStop unregisters and
			// nulls it, so each start and stop pair registers it once.
			IntentFilter audioFilter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				localBroadcast.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.SAVED");
			cacheFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcast.registerReceiver(cacheReceiver, cacheFilter);
		}

		// Until the connection arrives this shows the no-track state.
		refreshPlaybackUi();
	}

	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// The selection moves first, so the list and a later PLAY both see it, even when
			// nothing can be played yet.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

		// Nothing is sent without an adapter item at that index or without the service; the
		// selection change then stays local.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", trackIndex);
			// startService keeps the service running beyond the binding; trackTitleView is dropped
			// so setTrackTitle looks the view up again.
			startService(playIntent);
			trackTitleView = null;

			// If the binding was lost, the same intent rebinds and the connection callback
			// refreshes the controls.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created on the first call, with this activity as click and context menu
		// listener, and afterwards only given the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio482068));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			// Autoplay needs both a playlist and the service; without the service the index stays
			// for the connection callback. && binds tighter than ||, so it plays when the service
			// is stopped, or paused on another playlist.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending start there is nothing to play.
				if (!autoStartPending)
				{
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}

			autoStartPending = false;
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current track selected
	 * when the service is playing the same playlist.
	 */
	private void syncPlaylists(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.checkIntegrity();

				// When the service's playlist does not match the activity's but has the same
				// identity as the new one, the new playlist takes the service's position. The
				// service index is kept when its item is the service's current item; otherwise the
				// current item is looked up in the new playlist by item, then by uri. Example: the
				// service is on item X at index 3, the reloaded list has X at 5, so index 5 is
				// selected.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						// A service holding another playlist keeps it; nothing is handed over.
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Reached unless the service holds a different playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded before the view lookup, so saving and comparisons see the text
		// even without the view.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void stopBlinking()
	{
		// The time is forced visible so a blink stopped mid-cycle does not leave it hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 there is no write-settings grant, so it counts as granted.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private void requestWriteSettingsThenSet(final int id, int position)
	{
		// Write-settings access is asked for first (see setAsMedia) and storage access second.
		// The choice stays parked while the system settings screen for this package is open, and
		// onActivityResult picks it up again.
		permissionRequest = id;
		pendingTrack = position;

		int messageId = R.string.write_settings_permission_request;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system write-settings screen for this package; its return
						// arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixmevan.suaraayamhutanringtones"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						permissionRequest = -1;
						pendingTrack = -1;
					}
					break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequest = -1;
				pendingTrack = -1;
			}
		};

		showConfirmDialog(getString(messageId), onClickListener, onCancelListener);
	}

	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; read-only or removed storage fails.
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
				// The settings screen returns no grant result, so the permission is read again.
				// With it, the parked command continues to the storage permission step; without
				// it, the choice is dropped.
				if (!canWriteSettings())
				{
					permissionRequest = -1;
					pendingTrack = -1;
				}
				else
				{
					if (permissionRequest != -1 && pendingTrack != -1)
					{
						// Permission was granted; set as ringtone, notification, etc. if possible.
						setAsMediaWithPermission(permissionRequest, pendingTrack);
					}
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService()
	{
		// A missing telephony manager counts as having a phone; PHONE_TYPE_NONE, reported by
		// devices without a phone radio, does not.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on each stop unless the manager is already saving.
		if (playlistExpandable && !Audio482068_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindPending counts too, since the connection is registered as soon as bindService is
		// called, before onServiceConnected.
		if (serviceBound || bindPending)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// All receivers are unregistered and nulled so onStart registers them afresh.
		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// View references are dropped, which also ends the progress updater loop that needs
		// seekBar.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ixmevan.suaraayamhutanringtones.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// PlaylistManager Broadcast Receiver

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// SAVED needs no action; ERROR carries a status name, and only ERROR_EXPANDING stops
			// the spinner.
			if ("com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				handlePlaylistLoaded();
			}
			else if ("com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				handlePlaylistNotLoaded();
			}
			else if ("com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				handlePlaylistExpanded();
			}
			else if (!"com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws for a status name that is not a constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
						}
						break;

						default:
						break;
					}
				}
			}
		}

		private void handlePlaylistLoaded()
		{
			// Computed against the old playlist, before it is replaced: true when the service has
			// no playlist or the same one.
			boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			// The manager publishes the loaded playlist through its static last-playlist slot. The
			// stored shuffle and repeat preferences override the modes it arrived with.
			Playlist loadedPlaylist = Audio482068_PlaylistManager.getLastPlaylist();

			if (loadedPlaylist != null)
			{
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncPlaylists(playlist);

				refreshList();
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());

				// a track info fetch restored before the list came starts now
				if (pendingInfoItem != null && infoTask == null)
				{
					showDialog(3);
				}
				// The loaded playlist, with the current modes applied, is written back through the
				// manager.
				savePlaylist();

				// When the service was free or on this playlist, it receives the new instance
				// again after syncPlaylists.
				if (isPlaying)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
				}

				// Controls and the time blink are brought in line with the service for the new
				// playlist.
				refreshPlaybackUi();

				if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}

				syncCache();
			}
		}

		/**
		 * No usable stored copy: the playlist is expanded from the resource arrays instead.
		 */
		private void handlePlaylistNotLoaded()
		{
			// Force refresh.
			expandPlaylist();
		}

		/**
		 * Same steps as handlePlaylistLoaded, except that no save, playback refresh or blink is
		 * started here, and the spinner stops even when the manager had no playlist.
		 */
		private void handlePlaylistExpanded()
		{
			boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			Playlist loadedPlaylist = Audio482068_PlaylistManager.getLastPlaylist();

			if (loadedPlaylist != null)
			{
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncPlaylists(playlist);

				refreshList();
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());

				// a track info fetch restored before the list came starts now
				if (pendingInfoItem != null && infoTask == null)
				{
					showDialog(3);
				}

				if (isPlaying)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
				}

				syncCache();
			}

			stopRefreshProgress();
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every cache broadcast, whatever its action, runs a full reconciliation pass.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			syncCache();
		}
	}

	// Synchronizes the cache states of the playlist items with the cache files and the audio service.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by syncCache before execute; doInBackground reads the activity's playlist and both
		 * services through it off the main thread.
		 */
		Audio482068 owner;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;

			if (owner.playlist != null && owner.audioCache != null)
			{
				// Both preferences are read once per pass.
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					// Play states are written only when the service holds this playlist.
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service holds another playlist. Play
					// states below are written only together with samePlaylist, so no item of
					// this playlist gets one then.
					AudioItem currentItem = (samePlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();

					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);

						if (item != null)
						{
							String id = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (owner.audioCache.contains(id))
							{
								CacheItem cacheItem = owner.audioCache.getItem(id);

								// A pinned entry stays pinned only while cacheEnabled is on and its
								// file still exists in the cache; otherwise it is unpinned.
								if (cacheItem.cached)
								{
									if (!(cacheEnabled && owner.isCacheFilePresent(cacheItem.fileName)))
									{
										// Unpin dangling cache entries.
										owner.audioCache.setCached(id, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unpinned DOWNLOADED entry is pinned when cacheEnabled is on
									// and its file exists, else reset to NONE. Either way the list
									// needs a redraw.
									if (cacheEnabled && owner.isCacheFilePresent(cacheItem.fileName))
									{
										// Pin valid cache entries.
										owner.audioCache.setCached(id, true);
									}
									else
									{
										// Remove invalid cache entries.
										owner.audioCache.setState(id, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Example: with auto-download on, a QUEUED downloadable non-live
								// entry starts downloading; a PLAYING or STREAMING entry that is
								// not the service's current track becomes STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Queued: start downloading, if auto-download is on.
									if (item.isDownloadable() && !item.type.isLive())
									{
										owner.audioCache.download(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem))
								{
									// Not the current track in the audio service: set it to "Stopped".
									owner.audioCache.setState(id, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item gets STREAMING or PLAYING while playing,
							// PAUSED while paused, and is left as it is in any other state.
							if (samePlaylist && isCurrentItem)
							{
								CacheItem.CacheState playState;

								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										playState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										playState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!owner.audioService.isPaused())
									{
										continue;
									}

									playState = CacheItem.CacheState.PAUSED;
								}

								owner.audioCache.setState(id, playState);
								changed = true;
							}
						}
					}
				}
				else // No audio service.
				{
					// Without the service only the pinning rules apply and no play states are
					// touched; every entry that is unpinned, pinned or reset marks the pass as
					// changed.
					int size = owner.playlist.size();

					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);

						if (item != null)
						{
							String id = item.uri;

							if (owner.audioCache.contains(id))
							{
								CacheItem cacheItem = owner.audioCache.getItem(id);

								if (cacheItem.cached)
								{
									if (cacheEnabled && owner.isCacheFilePresent(cacheItem.fileName))
									{
										continue;
									}

									owner.audioCache.setCached(id, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (cacheEnabled && owner.isCacheFilePresent(cacheItem.fileName))
									{
										owner.audioCache.setCached(id, true);
									}
									else
									{
										owner.audioCache.setState(id, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			// The boolean is boxed to Boolean and read in onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// A cancelled pass never redraws, so only the newest pass updates the list, and only
			// when it changed something.
			if (!isCancelled() && changed && owner.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void syncCache()
	{
		// A pass still running is cancelled, so only the newest one redraws the list.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}

		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	private void savePlaylist()
	{
		// The playlist is published through setLastPlaylist before the SAVE request, so the
		// manager has this instance when it handles the save to the shared file.
		Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.action.SAVE", null, this, Audio482068_PlaylistManager.class);
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", "Audio482068_playlist.json");
		Audio482068_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio482068_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		{
			if (seekBar != null)
			{
				// The controls come alive only when the service holds this playlist; otherwise
				// everything resets to the no-track state.
				if (audioService != null && isCurrentPlaylistPlaying())
				{
					// Got service.
					seekBar.setEnabled(true);

					// Initialize the seekbar.
					if (audioService.isPrepared())
					{
						seekBar.setMax(audioService.getDuration());

						// The title is replaced when the title view is not yet cached, no status
						// exists, or the no_track text is showing; other text already set, such as
						// an error message, stays.
						if (trackTitleView == null || statusText == null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						else if (statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						int position = audioService.getPosition();
						String text = null;

						// A position of -1 shows 0:00, and a duration of -1 likewise.
						if (position != -1)
						{
							seekBar.setProgress(position);
							text = TimeFormat.format(position);
						}
						else
						{
							seekBar.setProgress(0);
							text = "0:00";
						}

						setCurrentTimeText(text);

						int duration = audioService.getDuration();
						text = (duration != -1) ? TimeFormat.format(duration) : "0:00";
						setTotalTimeText(text);

						// Update progress.
						if (audioService.isPlaying())
						{
							// The progress updater starts only while playing; it then reposts
							// itself each second.
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
					else
					{
						seekBar.setProgress(0);
					}

					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only user drags seek, and only when the service is on this playlist;
							// the time label follows the drag either way.
							if (fromUser && audioService != null)
							{
								if (isCurrentPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormat.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});

					// Set play/pause button display.
					updatePlayPauseButtons(audioService.isPlaying());
				}
				else
				{
					// No Playlist or no service.
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
					updatePlayPauseButtons(false);
					setCurrentTimeText("0:00");
					setTotalTimeText("0:00");
					setTrackTitle(getString(R.string.no_track));
					stopBlinking();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this playlist, so another playlist's
			// playback never changes these controls.
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.ixmevan.suaraayamhutanringtones.broadcast.STATE_CHANGED".equals(action))
			{
				// Play state.
				String state = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.STATE");
				intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
				// The state name is parsed into the service's enum; a name that is not a constant
				// makes valueOf throw.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

				switch (playerState)
				{
					// Playing refreshes everything and stops the blink; Paused shows play and
					// starts it; Preparing shows the new title with progress reset; Stopped resets
					// progress and time and blanks a real title but keeps the no_track text.
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;

					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}
					}
					break;

					case Preparing:
					{
						if (audioService != null)
						{
							// New track in the title bar.
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
					}
					break;

					case Stopped:
					{
						// Reset the SeekBar and Timer displays.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
					}
					break;

					default:
					break;
				}

				// Update list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				// Every state change redraws the list.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixmevan.suaraayamhutanringtones.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position in track.
				if (seekBar != null)
				{
					// The SEEK_POSITION extra defaults to 0.
					int position = intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.ixmevan.suaraayamhutanringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.NOW_PLAYING_TEXT");
				String newTitle = null;

				// Example: empty text shows the no_track text; new text while the service is
				// stopped and a real title is showing blanks the title instead; otherwise the new
				// text is shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					newTitle = getString(R.string.no_track);
				}
				else
				{
					newTitle = nowPlayingText;

					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								newTitle = "";
							}
						}
					}
				}

				setTrackTitle(newTitle);
			}
			else if (!"com.ixmevan.suaraayamhutanringtones.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixmevan.suaraayamhutanringtones.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.ERROR_MESSAGE");

				if (message != null)
				{
					// Show error message in title bar.
					setTrackTitle(message);
				}
			}
		}
	}
}
