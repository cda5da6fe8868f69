/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService and keeps their
 * cached copies in step through a bound AudioCacheService. The list is built straight from
 * resource arrays, or, when those arrays are expandable, comes from a playlist manager service
 * that loads, expands and saves a JSON file and answers by local broadcast to
 * PlaylistManagerReceiver. That receiver hands the new list to syncServicePlaylist,
 * refreshPlaylistView and syncCache. onStart binds both services and registers four receivers, and
 * onStop undoes all of it, so code throughout the class checks audioService and audioCacheService
 * for null. Setting a sound and fetching track details are both multi-step flows whose pending
 * state lives in fields read by later callbacks.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

/**
 * The activity is its own click listener for the player buttons and the adapter's listener for row
 * taps and row context menus, so list events come back as onItemClick and onCreateItemContextMenu.
 */
public class Audio482073 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids for the showDialog/onCreateDialog mechanism. The track-info dialog is built once by
	 * onCreateDialog and filled again by onPrepareDialog on every showing.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to pick up
	 * the permission chain where it left off.
	 */
	private static final int REQUEST_SETTINGS = 50;
	/**
	 * Starting value of primaryColor and secondaryColor, kept until applyToolbarTheme assigns
	 * theme-derived colours.
	 */
	private static final int PRIMARY_COLOR = 0xdfffffff;

	private static boolean startupPending = true;
	/**
	 * Shared by all instances and used only through isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set by onToolbarSwatchReady when a swatch arrives; the controls bar is painted with it.
	 */
	private int  swatchColor;
	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * in the instance state, and comparing it with the no_track string decides whether a fresh
	 * now-playing title is fetched.
	 */
	private String statusText;

	private AudioService audioService;
	/**
	 * Each receiver is null while unregistered. onStart registers one only while it is null, and
	 * onStop unregisters and nulls it, so none is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private LocalBroadcastManager localBroadcast;

	/**
	 * The running cache sync, if any; syncCache and onStop cancel it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View    trackInfoView;
	/**
	 * The track-info fields are written by showTrackInfo or restored in onCreate and read by
	 * onPrepareDialog; a null or empty field hides its section of the dialog.
	 */
	int     trackInfoScrollY;
	String  trackInfoTitle;
	String  trackInfoAlbum;
	String  trackInfoArtist;
	String  trackInfoYear;
	String  trackInfoShoutcast;
	String  trackInfoDescription;
	/**
	 * The item whose details are being fetched. It is saved as a parcelable, so after a rotation
	 * the fetch is started again once the list is back.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isDifferentFromLastHtml: a live item whose uri equals it skips the remote query.
	 */
	volatile String  lastBadHtml;
	private boolean     playlistExpandable;
	/**
	 * Auto-play of track 0 once both list and service are present; refreshPlaylistView and
	 * onServiceConnected clear it after use.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True when the refresh animation was asked for before the menu item existed; it is saved, so
	 * a rotation during a refresh restarts the animation.
	 */
	private boolean  progressRunning;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists.
	 */
	private boolean  needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheRef;

	private SeekBar      seekBar;
	private TextView     currentTimeView;
	private TextView     totalTimeView;
	private TextView     titleView;
	private ImageButton  play;
	private ImageButton  pause;

	int       defaultTitleId  = -1;

	/**
	 * Both are -1 when no sound setting is pending; otherwise they hold the method code 1, 2 or 3
	 * and the track index until the permission answers arrive.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	private Toast toast = null;

	private int primaryColor   = PRIMARY_COLOR;
	private int secondaryColor = PRIMARY_COLOR;

	/**
	 * serviceBound follows the connection callbacks; bindPending marks a bindService call made
	 * before the connection arrives, so onStart does not bind twice and onStop still unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindPending  = false;

	/**
	 * Switches for the context-menu and share features; onCreateItemContextMenu and
	 * onContextItemSelected both test them.
	 */
	private boolean ringtoneEnabled      = true;
	private boolean notificationEnabled  = true;
	private boolean alarmEnabled         = true;
	private boolean shareEnabled         = true;
	private boolean shareActionEnabled   = true;

	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity.
	 */
	final private Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * refreshPlaylistView and onServiceConnected finds both list and service first plays it and
	 * resets it.
	 */
	private int autoPlayTrack = -1;

	//
	// Events
	//

	private static String getEventPrefix() {
		// Evaluates to "audio_event"; it prefixes the event tags built after user actions.
		return "Audio".toLowerCase() + "_event";
	}

	//
	// Options menu handlers
	//

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	//
	// Methods
	//

	private void applyToolbarTheme(int primaryColorIn) {
		// Without a given colour, derive it from the toolbar theme
		if (primaryColorIn == -1) {
			// A value of -1 asks for the contrast colour of the toolbar theme. If the theme
			// attribute does not resolve, primaryColor keeps whatever it held before.
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColorIn = ThemeUtils.toContrastColor(ThemeUtils.getThemeColor(this, themeId));
				primaryColor = primaryColorIn;
			}
		}
		else
			primaryColor = primaryColorIn;

		// The secondary colour is the toolbar theme colour blended with primaryColor, or
		// primaryColor itself without a theme. It tints the shuffle and repeat indicators while
		// those modes are off.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			int primary = ThemeUtils.getThemeColor(this, themeId);
			secondaryColor = ThemeUtils.blendColors(primary, primaryColor);
		}

		ImageView iv;

		// Each control is tinted only if the inflated controls contain it, so layouts without some
		// buttons still work.
		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView tv;
		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(primaryColor);

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(primaryColor);

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(primaryColor);
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists only from API 23 (M); earlier releases get true, and the
		// write-settings prompt is then skipped.
		if (android.os.Build.VERSION.SDK_INT >=
				android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager =
				(TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone, and only PHONE_TYPE_NONE gives
		// false. The result hides the ringtone menu entry and blocks the ringtone type in
		// startSetSound.
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(status);
	}

	private void loadPlaylist(long maxAgeMilliSecs) {
		// Asks the manager service to read Audio482073_playlist.json no older than
		// maxAgeMilliSecs. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
		// PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
		Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.action.LOAD",
				null, this, Audio482073_PlaylistManager.class);
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME",
				"Audio482073_playlist.json");
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);
		startService(intent);
	}

	private boolean isCachedFileAvailable(String fileName) {
		// False while the cache service is unbound or the name is null or empty; otherwise true
		// only if a file exists at the path the cache service derives from the name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	private void startSetSound(int index, final int mode) {
		// The checks run in this order and each failure ends the call with a long toast: external
		// storage mounted, a playlist, a valid index with an item, not a live stream, and a phone
		// when the type is ringtone.
		if (! isExternalStorageMounted()) {
			//
			// Cannot configure on-demand ringtones if there is no external storage available
			//
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mode)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLive()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(mode)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (! hasCellularPhone() &&
				mode == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Only after every check passes is SetRingtoneService given the item, the playlist folder
		// and the RingtoneManager type; its result returns as a broadcast to SetRingtoneReceiver.
		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.AUDIO_ITEM", item);
		serviceIntent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		serviceIntent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_TYPE", mode);
		startService(serviceIntent);
	}

	private void requestStoragePermission(final int methodCode, final int index) {
		// The choice is stored before any prompt because the answer arrives later, in a dialog
		// listener or onRequestPermissionsResult, both of which read these fields.
		permissionRequestCode = methodCode;
		permissionTrackIndex = index;

		// Without WRITE_EXTERNAL_STORAGE the method prompts and returns. The request code is the
		// method code, so onRequestPermissionsResult can map 1, 2 or 3 back to the sound type.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String prompt = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission
										ActivityCompat.requestPermissions(
												Audio482073.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// User declined the permission
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						};

				showConfirmDialog(prompt, dialogListener, cancelListener);

				return;
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						methodCode);
				return;
			}
		}

		// We have write permissions, call the originating method
		switch (methodCode) {
			case 1:
				startSetSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetSound(index, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Cleared only on this direct path; the prompting branches returned early and leave the
		// choice for their callbacks.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(final int methodCode, final int index)
	{
		// First link of the chain when writing settings is not allowed. On OK the system
		// write-settings screen opens for this package, and onActivityResult continues to
		// requestStoragePermission with the stored code and index if writing is then allowed.
		permissionRequestCode = methodCode;
		permissionTrackIndex = index;

		String prompt = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener dialogListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the write settings permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen open on this app's own
								// entry.
								intent.setData(Uri.parse("package:com.ixmevan.suaraayamhutanringtones"));
								// This will call back to onActivityResult:
								startActivityForResult(intent, REQUEST_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// User declined the permission
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};

		showConfirmDialog(prompt, dialogListener, cancelListener);
	}

	private String getSoundTypeName(final int which) {
		int stringId;
		// Turns a RingtoneManager type into the display name used in toasts; a value other than
		// the three types throws IllegalArgumentException.
		switch (which) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(which));
		}

		return getString(stringId);
	}

	private void showConfirmDialog(final String prompt,
								   final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {

		// One listener serves both buttons and tells them apart by the which value; dismissing the
		// dialog in any other way reaches cancelListener instead.
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);

		alert.create().show();
	}

	private void syncCache() {
		// A pass still running is cancelled, so only the newest one redraws the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}

		// A fresh task is created each time because an AsyncTask instance can be executed only
		// once; the activity reference is set before execute so doInBackground can read it.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private void savePlaylist() {
		// The playlist object travels through the manager's static holder rather than the intent,
		// so setLoadedPlaylist must run before startService.
		Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.action.SAVE",
				null, this, Audio482073_PlaylistManager.class);
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME",
				"Audio482073_playlist.json");
		Audio482073_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio482073_PlaylistManager.class);

		// The manager receives a playlist carrying only the id, modes and owner class, and fills
		// it from the four resource arrays named in the extras.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio482073/playlist_5";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio482073_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio482073_track_files);
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio482073_track_titles);
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio482073_track_descriptions);
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio482073_track_types);
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME",
				"Audio482073_playlist.json");
		// With SAVE_AFTER_EXPANDING set, the PLAYLIST_EXPANDED handler does not call savePlaylist
		// itself, unlike the PLAYLIST_LOADED handler.
		intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
		// ERROR_EXPANDING.
		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// Before the options menu exists refreshItem is null, so the request is kept in
		// progressRunning and onCreateOptionsMenu starts the animation once it finds the item.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressRunning = false;
	}

	/**
	 * Binds the playlist to the list, restores the saved scroll position and
	 * starts a pending auto-play track.
	 */
	private void refreshPlaylistView() {
		// Called before onCreate has set up the recycler view only in theory; with no view there
		// is nothing to bind, and auto-play waits for a later call.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only given the new list, so reloads keep the same
		// adapter and its listeners.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio482073));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		boolean isPlayingCurrentPlaylist;

		// The saved scroll position is applied before any auto-play starts.
		restoreListIndex();

		if (playlist != null && audioService != null) {
			// An explicit track from the intent wins over pendingAutoPlay. Playback starts only if
			// the service is stopped, or paused on another list; a service that is playing, or
			// paused on this list, is left alone. The index is cleared either way, so the request
			// fires once.
			if (autoPlayTrack >= 0) {
				isPlayingCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && ! isPlayingCurrentPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else {
				// Without a pending auto-play the method returns here and pendingAutoPlay keeps
				// its value.
				if (! pendingAutoPlay)
					return;
				isPlayingCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && ! isPlayingCurrentPlaylist))
					playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The current index is set first, so the list object handed to the service below
			// already points at the chosen track.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing is sent while the service is unconnected or the adapter has no item at the
		// index; the index change above still stands.
		if (adapter != null && adapter.getItem(index) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			// Starting the service alone does not connect it; without a binding the method binds
			// and returns, and onServiceConnected redraws the controls.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holding the shuffle and repeat modes, separate from the
		// getPreferences store that keeps the scroll position.
		return getSharedPreferences("com.ixmevan.suaraayamhutanringtones.AudioActivity", MODE_PRIVATE);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void restoreListIndex() {
		// With no saved value the list scrolls to row 0.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListIndex() {
		int index;
		if (layoutManager == null)
			return;

		// Stores the first fully visible row, or 0 when no row is fully visible. The player state
		// and current track are written too, though restoreListIndex reads back only listIndex.
		index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes before returning, so the values are stored by the time onPause
				// ends.
				editor.commit();
			}
		}
	}

	private void showToast(final String prompt) {
		if (prompt == null || prompt.length() == 0)
			return;

		// One Toast is reused, so quick mode changes replace its text instead of lining up new
		// toasts.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(prompt);
			toast.show();
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the defined parts only; for example title "Rain",
	 * artist "Band", no album and year "Y" give "Rain (Band, Y)". A shareable item has its uri
	 * appended after a space. Without a title only the uri is used, and a null item gives an empty
	 * text; the result is then wrapped in the listening_to string.
	 */
	private String getNowPlayingText(final AudioItem item) {
		String fullTitle = "";
		String title;

		if (item != null) {
			String artist;
			String album;
			String year;
			boolean artistDefined;
			boolean albumDefined;
			boolean yearDefined;

			title  = item.title;
			artist = item.artist;
			album  = item.album;
			year   = item.year;

			if (title != null && title.length() > 0) {
				artistDefined = (artist != null && artist.length() > 0);
				albumDefined = (album != null && album.length() > 0);
				yearDefined = (year != null && year.length() > 0);

				fullTitle = title;
				if (artistDefined || albumDefined || yearDefined) {
					fullTitle += " (";
					if (artistDefined) {
						fullTitle += artist;
						if (albumDefined) {
							fullTitle += ", ";
							fullTitle += album;
						}
						if (yearDefined) {
							fullTitle += ", ";
							fullTitle += year;
						}
					} else if (albumDefined) {
						fullTitle += album;
						if (yearDefined) {
							fullTitle += ", ";
							fullTitle += year;
						}
					} else {
						// Reached only when the year is the sole defined part, as the outer test
						// guarantees at least one.
						fullTitle += year;
					}
					fullTitle += ")";
				}

				if (item.isShareable()) {
					if (fullTitle.length() > 0)
						fullTitle += " ";
					fullTitle += item.uri;
				}
			}
			else {  // Display just the URI
				if (item.uri != null && item.uri.length() > 0)
					fullTitle = item.uri;
			}
		}

		return getString(R.string.listening_to, fullTitle);
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the saved state still has the
		// title.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void stopBlinking() {
		// Visibility is restored because the blinker may have left the time hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		// The seek bar is cached after the first lookup; the time label is reset even if no seek
		// bar exists.
		setCurrentTime("0:00");
	}

	private boolean isDifferentFromLastHtml(final String uri) {
		// A null uri gives false, so a live item without a uri goes straight to showTrackInfo with
		// empty stats.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Brings the service onto a freshly loaded list while keeping its current track. A service
		// list that matches neither the activity's playlist field nor the new list belongs to
		// another screen and is left alone.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkIntegrity();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the service's own index no longer points at its current item, that item
					// is looked up in the new list, first as the same item and then by uri.
					// Example: service index 3 now holds another track, the playing item sits at 5
					// in the new list, so the new list's current index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, for no current item or no match, leaves the new list's own
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so the rows show the right
				// state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Also reached when the service has no list yet; it then simply receives the new one
			// and starts from position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	void showTrackInfo(final AudioItem item, final ListenerStats response) {
		// The task and pending item are cleared at once; the dialog work is posted to the handler
		// so it runs on the activity's thread whatever thread the callback came from.
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					String tempStr;
					// The progress dialog is removed rather than dismissed, so the next showDialog
					// builds it anew.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Anything other than null or the ListenerStats.empty() instance is treated as
					// server data. The song title, when present, follows after a blank line.
					if (response != null && response != ListenerStats.empty()) {
						final String lineSeparator =
								System.getProperty("line.separator");
						tempStr = response.getSongTitle();
						// The song title goes under the track title after a blank line, for
						// example "Rain", a line separator twice, then "Tune".
						if (tempStr.length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + tempStr;
						else
							trackInfoTitle = item.title;

						// Any non-zero streamStatus counts as online; the listener counts and
						// bitrate follow, one per line.
						tempStr = getString(response.streamStatus != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						tempStr +=
								lineSeparator +
								getString(R.string.metadata_current_listeners,
										response.currentListeners, response.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, response.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, response.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, response.bitrate);
						trackInfoShoutcast = tempStr;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// These three are blanked here every time, so after a lookup onPrepareDialog
					// shows only title, server data and description.
					trackInfoArtist      = "";
					trackInfoAlbum       = "";
					trackInfoYear        = "";
					trackInfoDescription = item.description;
					trackInfoScrollY     = 0;

					// The flag lets onPrepareDialog fill the views; it is saved in the instance
					// state and cleared by the dialog's OK and cancel handlers.
					showingTrackInfo     = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Steps of the track-info callbacks, as showTrackInfo takes them: the lookup has ended, a new
	 * info dialog starts at the top, and no item is waiting any more.
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearPendingTrackInfo() {
		gettingTrackItem = null;
	}

	private void setShuffleMode(Playlist.ShuffleMode m,
								final String prompt) {
		// The activity's list is reshuffled each time SHUFFLE is chosen; switching back to
		// SEQUENTIAL only changes the mode field.
		if (playlist != null) {
			playlist.shuffleMode = m;
			if (m == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = m;
			if (m == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only if its order differs from the activity's
				// list, so when both hold one order it is not shuffled twice.
				if (playlist == null || ! servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(m);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Read back by loadShuffleModePref, which getShuffleMode consults before the list
				// or the service.
				editor.putString("PLAYLIST_MODE", m.name());
				editor.commit();
			}
		}

		if (prompt != null && prompt.length() > 0) {
			showToast(prompt);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatModePref returns OFF for a missing key, so the playlist, the service and the
		// OFF default are consulted only when getPrefs gives null.
		Playlist.RepeatMode m = loadRepeatModePref();
		if (m == null) {
			if (playlist != null) {
				m = playlist.repeatMode;
			} else if (audioService != null) {
				m = audioService.getRepeatMode();
			} else {
				m = Playlist.RepeatMode.OFF;
			}
		}

		return m;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode m = loadShuffleModePref();
		if (m == null) {
			if (playlist != null) {
				m = playlist.shuffleMode;
			} else if (audioService != null) {
				m = audioService.getShuffleMode();
			} else {
				m = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return m;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		final SharedPreferences prefs = getPrefs();
		// Enum.valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
		// constant.
		return (prefs != null ?
				Playlist.RepeatMode.valueOf(
						prefs.getString("REPEAT_MODE",
								Playlist.RepeatMode.OFF.name())) :
				null);
	}

	private void setRepeatMode(Playlist.RepeatMode m,
							   final String prompt) {
		// The repeat mode goes to the service through its setter, while setShuffleMode writes the
		// mode into the service's playlist.
		if (audioService != null)
			audioService.setRepeatMode(m);

		if (playlist != null) {
			playlist.repeatMode = m;
		}

		updateRepeatIndicator(m);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", m.name());
				editor.commit();
			}
		}

		if (prompt != null && prompt.length() > 0) {
			showToast(prompt);
		}
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		final SharedPreferences prefs = getPrefs();
		return (prefs != null ?
				Playlist.ShuffleMode.valueOf(
						prefs.getString("PLAYLIST_MODE",
								Playlist.ShuffleMode.SEQUENTIAL.name())) :
				null);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode m) {
		ImageButton ib =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib == null)
			return;

		int cid;

		// SEQUENTIAL restores the plain icon in the secondary colour; SHUFFLE keeps the current
		// icon and tints it primary.
		switch (m) {
			case SEQUENTIAL:
				ib.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				cid = secondaryColor;
				break;
			case SHUFFLE:
				cid = primaryColor;
				break;
			default:
				ib.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
		}

		ib.setColorFilter(cid, android.graphics.PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode m) {
		ImageView iv =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (iv == null)
			return;

		int cid;

		// OFF shows the plain icon in the secondary colour, ONE_TRACK the repeat-one icon in
		// primary, ALL_TRACKS the plain icon in primary. In the ALL_TRACKS case the colorPrimary
		// filter is replaced by the SRC_IN filter set after the switch.
		switch (m) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				cid = secondaryColor;
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				cid = primaryColor;
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				cid = primaryColor;
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
		}

		iv.setColorFilter(cid, android.graphics.PorterDuff.Mode.SRC_IN);
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// Pause shows only while the service plays this screen's list; playing another list still
		// shows play here.
		boolean showPause = (isPlaying && isPlayingCurrentPlaylist());

		if (play == null) {
			play = (ImageButton) findViewById(R.id.play);
		}
		if (play != null) {
			if (showPause)
				play.setVisibility(View.GONE);
			else
				play.setVisibility(View.VISIBLE);
		}

		if (pause == null) {
			pause = (ImageButton) findViewById(R.id.pause);
		}
		if (pause != null) {
			if (showPause) {
				pause.setVisibility(View.VISIBLE);
			}
			else {
				pause.setVisibility(View.GONE);
			}
		}
	}

	private void updatePlaybackUi() {
		// Looked up each call because onStop clears the cached seek bar; without one nothing on
		// the controls is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			int position;

			if (audioService.isPrepared()) {

				// The maximum is the duration, so progress and current time use the same units as
				// getPosition and getDuration.
				seekBar.setMax(audioService.getDuration());

				// The title is fetched from the service when none is shown yet or it still reads
				// no_track.
				if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				position = audioService.getPosition();
				// -1 from the service means no position, shown as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				position = audioService.getDuration();
				if (position != -1) {
					setTotalTime(TimeFormat.format(position));
				}
				else {
					setTotalTime("0:00");
				}

				// progressUpdater moves the bar once a second and reposts itself only while the
				// service keeps playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				seekBar.setProgress(0);
			}

			// A new listener is set on each call; it seeks only for user drags, and only while
			// this screen's list is playing.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar arg0, int position, boolean fromUser) {
					// fromUser is true only for user drags, so the setProgress calls made elsewhere do
					// not seek.
					if (fromUser == true) {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(position);
							setCurrentTime(TimeFormat.format(position));
						}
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
		} else {
			// Service absent or playing another list: the controls are disabled and reset, and the
			// rows are redrawn so no row shows a playback state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	//
	// Event handlers
	//

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SETTINGS) {
			// Call back from WRITE_SETTINGS permission intent; continue with
			// the external storage permission request
			if (canWriteSettings()) {
				// Both fields must still be set; a declined or dismissed prompt has already
				// cleared them.
				if (permissionRequestCode != -1 &&
						permissionTrackIndex != -1) {
					requestStoragePermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else {
				// Writing settings still not allowed, so the pending choice is dropped.
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
		Intent intent;

		if (id == R.id.play) {
			if (audioService != null) {

				// This screen's list is handed to the service before the play action, so play
				// starts the current track of this list, or index 0 without a list.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
				startService(intent);

				String tag = getEventPrefix();
				tag += ": ";
				tag += getActivityTitleForAnalytics();

				return;
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {

				// Pause and stop reach the service only through startService actions; without a
				// connected service the click does nothing.
				intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}
		else if (id == R.id.stop) {
			if (audioService != null) {

				intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}
		else if (id == R.id.prev) {
			// While the service plays this list it moves the track; otherwise only the list's
			// selection moves and the rows are redrawn. Without a list a toast reports it.
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The toggle reads the mode through getShuffleMode, so the stored preference decides
			// the current state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each click moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with a
			// toast naming the new mode.
			Playlist.RepeatMode m = getRepeatMode();
			if (m == Playlist.RepeatMode.OFF) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
			}
			else if (m == Playlist.RepeatMode.ONE_TRACK) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
			}
			else if (m == Playlist.RepeatMode.ALL_TRACKS) {
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		Intent intent;

		switch (id) {
			// The shuffle cases leave handled false, so these items are also passed to the
			// superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.goto_current_track:
				handled = true;
				// This entry only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_off:
				// The repeat entries need a loaded list; without one they fall through to the
				// superclass.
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
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt, so refreshPlaylistView
				// can restore it.
				saveListIndex();

				expandPlaylist();

				String tag = getEventPrefix();
				tag += ": ";
				tag += getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.share:
				// With a prepared track the text comes from the service: its now-playing text in
				// listening_to, unless empty or no_track, then the uri of a shareable current
				// item. Otherwise the list's current item is formatted by getNowPlayingText, and
				// if that leaves nothing the app name is shared.
				String nowPlaying = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							AppInfo.getAppName(this, defaultTitleId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem m;
		SubMenu sm;

		//
		// Update the shuffle mode menu
		//
		m = menu.findItem(R.id.shuffle_mode);
		if (m != null) {
			sm = m.getSubMenu();
			if (sm != null) {
				m = sm.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (m != null) {
					m.setChecked(true);
				}
			}
		}

		//
		// Update the repeat option menu
		//
		m = menu.findItem(R.id.repeat_mode);
		if (m != null) {
			sm = m.getSubMenu();
			if (sm != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int mid;
				switch (mode) {
					case ALL_TRACKS:
						mid = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						mid = R.id.repeat_mode_single;
						break;
					default:
						mid = R.id.repeat_mode_off;
						break;
				}

				m = sm.findItem(mid);
				if (m != null) {
					m.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// Codes 1 to 3 are those requestStoragePermission used. A grant carries out the stored
		// choice for permissionTrackIndex and a denial does nothing; other codes go to the
		// superclass, and the pending choice is cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Menu items carry the action in the group id and the track position in the item id. Groups
	 * 1–4, 6 and 11–19 come from onCreateItemContextMenu. An item id of -1 belongs to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		AudioItem audioItem;
		Intent intent;

		switch (groupId) {
			case 1:
				// Groups 1 to 3 share one path: when writing settings is not allowed that
				// permission is asked for first, otherwise the storage check follows directly;
				// both end in startSetSound with the group's type.
				if (ringtoneEnabled) {
					if (! canWriteSettings())
						requestWriteSettingsPermission(1, position);
					else
						requestStoragePermission(1, position);
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (! canWriteSettings())
						requestWriteSettingsPermission(2, position);
					else
						requestStoragePermission(2, position);
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (! canWriteSettings())
						requestWriteSettingsPermission(3, position);
					else
						requestStoragePermission(3, position);
				}
				break;
			case 4:
				// Shares the chosen row's text rather than the playing track; a missing list or
				// item gives a toast and no share.
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null) {
							String nowPlaying = getNowPlayingText(shareItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										AppInfo.getAppName(this, defaultTitleId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					// Live streams are not cached
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLive()) {
						// A fresh request code keeps this pending intent from matching one made
						// for an earlier row, so each download keeps its own play request.
						int requestCode = IdGenerator.next();
						String text = audioItem.title;

						// The play request names the track, the playlist id and the manager
						// prefix, and carries a pending load of the playlist JSON file, so whoever
						// fires it after the download has what it needs to find the list.
						intent = new Intent("com.ixmevan.suaraayamhutanringtones.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", position);
						intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_ID",
									playlist.id);
						}
						intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_MANAGER_PREFIX",
								Audio482073_PlaylistManager.getActionPrefix());
						if (text != null && !text.isEmpty())
							intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TITLE", text);

						Intent loadIntent =
								Audio482073_PlaylistManager.createLoadIntent(this, "Audio482073_playlist.json");
						intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoPlayIntent =
								PendingIntent.getService(this, requestCode, intent, 0);
						if (autoPlayIntent != null) {
							// The download goes through the bound cache service, or, while
							// unbound, through a DOWNLOAD action that starts the service with the
							// same autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri,
										false, true, autoPlayIntent);
							} else {
								intent = new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY", true);
								intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY_INTENT",
										autoPlayIntent);
								startService(intent);
							}

							String tag = getEventPrefix();
							tag += ": ";
							tag += getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Group 12 downloads without autoplay, by direct call when bound or by a DOWNLOAD
			// intent otherwise; live and non-downloadable items are skipped.
			case 12:
				intent = null;
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLive()) { // Do not cache live streams
						if (audioCacheService == null) {
							intent = new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY", false);
						}
						else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				if (intent != null)
					startService(intent);
				break;
			case 13:
				// Cancelling needs the bound cache service; while unbound the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Storing the item before showDialog matters: onPrepareDialog reads
						// gettingTrackItem to start the lookup.
						gettingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 14: // Play
			case 15: {
				// Play and resume both go through playTrack, which restarts the chosen index from
				// position 0.
				playTrack(position);

				String tag = getEventPrefix();
				tag += ": ";
				tag += getActivityTitleForAnalytics();
				break;
			}
			case 16: // Pause
				// Pause and stop act only when the service plays this list and the row is its
				// current track.
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:  // Stop
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:  // Reset
				// Restarting the current track seeks to 0 and zeroes the cached size; for another
				// row with the cache bound only the size is zeroed. Any reset redraws the rows.
				boolean reset = false;
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setSize(
									playlist.getUri(position), 0);
						}
						reset = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setSize(
								playlist.getUri(position), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:  // Delete
				// Deletion goes through the bound cache service, or through a DELETE intent that
				// starts it when unbound.
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", audioItem.uri);
						}
						else {
							audioCacheService.delete(audioItem.uri);
							intent = null;
						}
					}
					else {
						intent = null;
					}
				}
				else {
					intent = null;
				}
				if (intent != null)
					startService(intent);
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0)
			return;

		playTrack(index);

		String tag = getEventPrefix();
		tag += ": " + getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Nothing is added for an invalid index or without a list. Every entry carries its action
		// as the group id and the row as the item id, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasCellularPhone())
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);

			// Groups 11-19 manage the cached copy and the playback of the track, each offered
			// under the checks its handler makes. Cancel needs a queued or running download.
			String uri = playlist.getUri(index);
			// A uri the cache service does not hold, or an unbound service, counts as NONE, so no
			// cancel entry is offered.
			CacheItem.CacheState cacheState = (audioCacheService != null && audioCacheService.contains(uri)) ?
					audioCacheService.getItem(uri).state : CacheItem.CacheState.NONE;
			// isCurrent is true only with a connected service, so the audioService calls below are
			// reached only when it is set.
			boolean isCurrent = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);

			if (item != null && item.isDownloadable() && !item.type.isLive()) {
				menu.add(11, index, 0,
						R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0,
						R.string.audio_context_menu_download);
				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
					menu.add(13, index, 0,
							R.string.audio_context_menu_cancel_download);
			}

			// Example: the current track paused gives Resume, Stop and Restart; playing gives
			// Pause, Stop and Restart; another row gives Play, and Restart only when the cache
			// service holds its uri.
			if (isCurrent && audioService.isPaused())
				menu.add(15, index, 0,
						R.string.audio_context_menu_resume);
			else if (!isCurrent || audioService.isStopped())
				menu.add(14, index, 0,
						R.string.audio_context_menu_play);
			if (isCurrent && audioService.isPlaying())
				menu.add(16, index, 0,
						R.string.audio_context_menu_pause);
			if (isCurrent && !audioService.isStopped())
				menu.add(17, index, 0,
						R.string.audio_context_menu_stop);
			// && binds tighter than ||, so this reads isCurrent or (service, cache service and
			// cached uri all present).
			if (isCurrent || audioService != null && audioCacheService != null && audioCacheService.contains(uri))
				menu.add(18, index, 0,
						R.string.audio_context_menu_restart);
			// Delete appears only for a fully cached copy, unlike Restart, which needs just a
			// cache entry.
			if (audioCacheService != null && audioCacheService.isCached(uri))
				menu.add(19, index, 0,
						R.string.audio_context_menu_delete);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio482073_activity_title);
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

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;

		// With managed dialogs this runs once per id; the content is written by onPrepareDialog on
		// every showing.
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												showingTrackInfo = false;
											}
										})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								});
				d = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog stops a running lookup and forgets the item; with
				// no task running yet the dialog simply closes.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				d = pd;
				break;
			default:
				d = super.onCreateDialog(id);
				break;
		}

		return d;
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog d)
	{
		super.onPrepareDialog(id, d);

		if (id == DIALOG_TRACK_INFO) {
			// Sections are filled only while showingTrackInfo is set; each of artist, album, year,
			// server data and description shows its heading, line and text only when its field is
			// non-empty.
			if (showingTrackInfo && trackInfoView != null) {
				final ScrollView scrollView;
				final View header1;
				final View line1;
				final TextView tv1;
				TextView tv;

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					String text;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						text = trackInfoTitle;
					else
						text = getString(R.string.track_has_no_title);
					tv.setText(text);
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line   = trackInfoView.findViewById(R.id.artist_line);
				tv      = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				line   = trackInfoView.findViewById(R.id.album_line);
				tv      = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				line   = trackInfoView.findViewById(R.id.year_line);
				tv      = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line   = trackInfoView.findViewById(R.id.shoutcast_line);
				tv      = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				header1 = trackInfoView.findViewById(R.id.description_heading);
				line1   = trackInfoView.findViewById(R.id.description_line);
				tv1     = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header1 != null)
						header1.setVisibility(View.VISIBLE);
					if (line1 != null)
						line1.setVisibility(View.VISIBLE);
					if (tv1 != null) {
						tv1.setText(trackInfoDescription);
						tv1.setVisibility(View.VISIBLE);
						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description has been laid
							// out; scrolling earlier would have no height to scroll into.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (header1 != null)
						header1.setVisibility(View.GONE);
					if (line1 != null)
						line1.setVisibility(View.GONE);
					if (tv1 != null)
						tv1.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Runs each time the progress dialog is shown and starts the lookup for
			// gettingTrackItem. Each lookup path ends in showTrackInfo or a track-info callback,
			// which removes this dialog and shows the result.
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				// Live items query the stream server unless their uri equals lastBadHtml, in which
				// case the dialog opens with empty stats at once.
				if (item.type.isLive()) {
					//
					// Live stream: query the stream server
					//
					if (isDifferentFromLastHtml(item.uri)) {
						gettingTrackItem = item;
						RemoteInfoTask.TrackCallback callback =
								new TrackCallbackListener(this, item);

						// The task is kept in trackInfoTask so cancelling the progress dialog or
						// destroying the activity can stop it.
						RemoteInfoTask downloader = new RemoteInfoTask(callback);
						trackInfoTask = downloader;
						downloader.execute(item.uri);
					}
					else
						showTrackInfo(item, ListenerStats.empty());
				}
				else {
					//
					// Local track or non-Shoutcast stream
					//
					gettingTrackItem = item;
					DialogCallback infoCallback =
							new TrackDetailsDialogCallback(this, item);

					// Asset items open a descriptor from the app's assets; other non-live items
					// are read by StreamInfoTask from their uri.
					if (item.isAsset()) {
						// Restored after a rotation before the list has come back: the fetch
						// starts once it has.
						if (playlist == null)
							return;

						AssetFileDescriptor afd;
						AssetInfoTask aioTask;
						aioTask = new AssetInfoTask(infoCallback);
						trackInfoTask = aioTask;

						try {
							String path = item.uri;
							String folder = playlist.folder;
							// The playlist folder prefixes the uri, so folder "sounds" and uri
							// "a.mp3" open "sounds/a.mp3"; an empty folder leaves the uri as it
							// is.
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
							afd = getAssets().openFd(path);
							aioTask.execute(afd);
						} catch (IOException exc) {
							exc.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null)
								handler.post(new FallbackTrackInfoRunnable(this, item));
						}
					}
					else {
						StreamInfoTask siTask;
						siTask = new StreamInfoTask(infoCallback);
						trackInfoTask = siTask;

						siTask.execute(item.uri);
					}
				}
			}
			else if (handler != null)
				handler.post(new TrackInfoErrorRunnableAudio482073(this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the share action enabled the item stays in the toolbar with its icon; otherwise it
		// is removed from the menu.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Only expandable playlists keep the refresh item, and an animation asked for earlier
		// starts now that the item exists.
		if (needRefresh) {
			//
			// Keep the refresh item, and resume its animation if a
			// refresh is in progress.
			//
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshAnimation();
			}
		}
		else {
			//
			// No refresh option; just set the refresh variables to null.
			//
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		//
		// It is important to run the super.onCreate() method, or an exception
		// will be thrown and the app will die immediately.
		//
		super.onCreate(savedInstanceState);

		//
		// Main initialization
		//

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio482073_activity_title);

		ViewStub controlsStub =
				(ViewStub) findViewById(R.id.music_controls);
		// NO_ID keeps the inflated controls' own id; if inflation yields no view the stub is
		// hidden.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View v = controlsStub.inflate();
			if (v == null)
				controlsStub.setVisibility(View.GONE);
		}

		// The control buttons send their clicks to onClick; any button missing from the layout is
		// skipped.
		if (play == null)
			play = (ImageButton) findViewById(R.id.play);
		if (play != null)
			play.setOnClickListener(this);

		if (pause == null)
			pause = (ImageButton) findViewById(R.id.pause);
		if (pause != null)
			pause.setOnClickListener(this);

		ImageButton ib;

		ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null)
			ib.setOnClickListener(this);

		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null)
			ib.setOnClickListener(this);

		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
			ib.setOnClickListener(this);

		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null)
			ib.setOnClickListener(this);

		recyclerView =
				(RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used later without null checks, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager =
				new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleId == -1)
			defaultTitleId =
					AppInfo.getThemeId(this);

		boolean trackInfoPending;
		// A saved pending item counts as a pending lookup even if no dialog was showing, so the
		// list load below is not allowed a stale copy.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null)
				trackInfoPending = true;

			trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressRunning    = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh        = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Read once here; refreshPlaylistView or onServiceConnected consumes it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// When the manager is already loading, no second load starts; its broadcast will deliver
		// the list, and only a fresh start recomputes whether the list is expandable.
		if (! Audio482073_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio482073_track_types,
							R.array.Audio482073_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAgeMilliSeconds;
				// A shown or pending track-info dialog sends an age of 0; otherwise one day, 24 *
				// 3600 * 1000 = 86,400,000 ms.
				if (showingTrackInfo || trackInfoPending)
					maxAgeMilliSeconds = 0;
				else
					maxAgeMilliSeconds = 24 * 3600 * 1000; // 1 day
				loadPlaylist(maxAgeMilliSeconds);
			} else {
				// Non-expandable lists are built right here from the four resource arrays and
				// shown without the manager.
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.id = "Audio482073/playlist_5";
				Playlist.PlaylistBuilder trackBuilder =
						builder.withTracks(this,
								R.array.Audio482073_track_files, R.array.Audio482073_track_titles,
								R.array.Audio482073_track_descriptions, R.array.Audio482073_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio482073_track_types,
								R.array.Audio482073_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio482073_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 derives the colours from the toolbar theme; onToolbarSwatchReady may apply others
		// later.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its callback does not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		// A paused track's time blink ends with the screen.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is stored on every pause, so restoreListIndex finds it after a
		// restart or reload.
		saveListIndex();

		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are reloaded: an EXPANDED file status expands again, a SAVED one
		// loads the file with a one-day age.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus fileStatus =
					Audio482073_PlaylistManager.readStatus(this);

			if (fileStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (fileStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600 * 1000); // 1 day
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here after onPause has cleared it, so during a configuration change it stays true
		// through onDestroy.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view, so a reopened dialog returns to the same
		// spot.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		//
		// It is important to run the super.onStart() method, or an exception
		// will be thrown and the app will die immediately.
		//
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// bindPending guards against a second bind while the first is still connecting.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service connection calls syncCache once it arrives.
		if (!cacheBound) {
			bindService(new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.START",
					null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.SAVED");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			// Every cache action listed here leads to a full syncCache.
			localBroadcast.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Redraws the controls with whatever service reference is held; the connection callback
		// redraws again when it arrives.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is written out on every stop unless a save is already running.
		if (playlistExpandable && !Audio482073_PlaylistManager.isSaving(this)) {
			//
			// Save the playlist for later use.
			//
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still connecting is unbound too, so no connection arrives after the activity has
		// stopped.
		if (serviceBound || bindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);

			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);

			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioCacheServiceReceiver);

			audioCacheServiceReceiver = null;
		}

		// The cached views are dropped so setTrackTitle and updatePlaybackUi look them up afresh.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int primary) {
		// A swatch of -1 leaves the controls background unchanged; the primary colour is applied
		// in either case, and -1 there means the theme colour.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarTheme(primary);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	//
	// Other members
	//

	private ServiceConnection audioServiceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					// From here on audioService is set, and the code that checks it for null
					// starts acting.
					audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
					serviceBound = true;

					updatePlaybackUi();

					// A service paused on this list makes the current time blink right away.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}

					if (playlist != null && audioService != null) {
						Playlist servicePlaylist =
								audioService.getPlaylist();
						// When the service already holds this list, the activity adopts the
						// service's instance, so both share one index, order and state. A service
						// with no list, or an empty one, is given the activity's list instead.
						if (servicePlaylist != null && servicePlaylist.size() != 0) {
							if (playlist.isSamePlaylist(servicePlaylist)) {
								playlist = servicePlaylist;
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);

								PlaylistAdapter adapter = (PlaylistAdapter)
										recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(servicePlaylist);
								}
							}
						} else {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
						}

						syncCache();

						// Auto-play waits for this callback when the list was ready before the
						// service; the intent's track wins over pendingAutoPlay.
						if (autoPlayTrack >= 0) {
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							pendingAutoPlay = false;
						}
						else if (pendingAutoPlay) {
							playTrack(0);
							pendingAutoPlay = false;
						}
					}

					// The indicators are redrawn because the modes may now come from the service.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				}

				@Override
				public void onServiceDisconnected(ComponentName arg0) {
					serviceBound = false;
				}
			};

	private ServiceConnection audioCacheServiceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
					cacheBound = true;
					// Both file calls run before syncCache, so the first sync already sees the
					// entries they produce.
					audioCacheService.setCurrentItem("audio_cache.dat");
					audioCacheService.mergeAndDelete("Audio482073_cache.dat");
					syncCache();
				}

				@Override
				public void onServiceDisconnected(ComponentName arg0) {
					cacheBound = false;

					cacheRef = null;
				}
			};

	private BlinkTimer blinker =
			new BlinkTimer(
					new Runnable() { public void run() {
						// Each tick toggles the current-time label between visible and invisible;
						// stopBlinking shows it again.
						if (currentTimeView != null) {
							currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
							blinkVisible = ! blinkVisible;
						}
					}});

	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// Runs once a second while playing and stops reposting itself when the service stops
			// playing or the seek bar reference is gone.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position == -1) {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					} else {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Tells the two ringtone broadcasts apart by action and builds an event tag from the
			// match; no view is touched.
			String action = intent.getAction();
			String tag = getEventPrefix();
			String text = "com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_SET";
			if (text.equals(action)) {
				tag += ": " + text;
			} else {
				text = "com.ixmevan.suaraayamhutanringtones.SetRingtoneService.ERROR";
				if (text.equals(action)) {
					tag += ": " + text;
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the list is replaced: true when the service has no list or holds
				// this same list, so it gets the new one below.
				boolean isPlaying = false;
				if (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist))) {
					isPlaying = true;
				}

				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();

				Playlist loadedPlaylist = Audio482073_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// The stored shuffle and repeat modes override those in the loaded file.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// a track info fetch restored before the list came starts now
					if (gettingTrackItem != null && trackInfoTask == null)
						showDialog(DIALOG_GETTING_TRACK_INFO);

					// The loaded list is written back at once, as it may now carry the service's
					// index and state.
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() ==
									AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}

					syncCache();
				}
			}
			else if ("com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as PLAYLIST_LOADED except the save, which the manager did after
				// expanding, followed by stopping the spinner.
				boolean isPlaying = false;
				if (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist))) {
					isPlaying = true;
				}

				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();

				Playlist loadedPlaylist =
						Audio482073_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// a track info fetch restored before the list came starts now
					if (gettingTrackItem != null && trackInfoTask == null)
						showDialog(DIALOG_GETTING_TRACK_INFO);

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					syncCache();
				}

				stopRefreshAnimation();
			}
			else if (!"com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only the ERROR action reaches here; just an ERROR_EXPANDING status stops the
				// spinner, other errors leave it running.
				String fileStatusName =
						intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.STATUS");
				if (fileStatusName != null) {
					PlaylistStatus fileStatus =
							PlaylistStatus.valueOf(fileStatusName);

					if (fileStatus == PlaylistStatus.ERROR_EXPANDING)
						stopRefreshAnimation();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any cache broadcast leads to a full resync, which cancels a sync still running.
			syncCache();
		}
	}

	/**
	 * Receives playback broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another screen's list are ignored, so they cannot change these
			// controls.
			if (! isPlayingCurrentPlaylist())
				return;

			if ("com.ixmevan.suaraayamhutanringtones.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr =
						intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.STATE");
				intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					case Stopped:
						// Stopped resets time and buttons and blanks the title unless it already
						// reads no_track.
						resetProgress();
						updatePlayPauseButtons(false);

						stopBlinking();

						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					case Preparing:
						// Preparing shows the new title and the pause button at once, before the
						// track has started.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						stopBlinking();
						break;
					case Paused:
						// Paused shows play and starts the time blinking; the Playing case stops
						// it again.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}

				// Every state change redraws the rows so each shows its play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.ixmevan.suaraayamhutanringtones.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.ixmevan.suaraayamhutanringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
						intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped any other text is
				// blanked unless no_track is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() ==
								AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.ixmevan.suaraayamhutanringtones.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixmevan.suaraayamhutanringtones.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches here; its message replaces the title when present.
				String nowPlayingText =
						intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.ERROR_MESSAGE");
				if (nowPlayingText != null)
					setTrackTitle(nowPlayingText);
			}
		}
	}

	/**
	 * Syncs the cache states of the playlist's tracks with the cached files
	 * and with the audio service's playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from its worker thread.
		 */
		Audio482073 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			int n;
			boolean archiveValid, isCurrentItem;
			CacheItem item;
			boolean changed = false;

			// Without a list or a bound cache service there is nothing to sync and false is
			// returned.
			if (activity.playlist != null &&
					activity.audioCacheService != null) {
				boolean useArchive = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Only with this screen's list in the service is a current item compared;
					// otherwise AudioItem.empty() is used, and isCurrentItem counts only together
					// with isPlaying below.
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaying ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = activity.playlist.size();

					//
					// Synchronize the cache with the main list
					//
					for (int i = 0; i < listSize; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;
						isCurrentItem = audioItem.isSameAs(currentItem);
						if (activity.audioCacheService.contains(uri)) {
							item = activity.audioCacheService.getItem(uri);

							// A cached entry whose file is gone, or with caching switched off, is
							// marked uncached. A DOWNLOADED entry not yet marked becomes cached if
							// its file exists, otherwise its state falls to NONE.
							if (item.cached) {
								archiveValid = useArchive && activity.isCachedFileAvailable(item.fileName);
								if (!archiveValid) {
									activity.audioCacheService.setCached(uri, false); // No longer cached
									changed = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								archiveValid = useArchive && activity.isCachedFileAvailable(item.fileName);
								if (archiveValid) {
									activity.audioCacheService.setCached(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = item.state;

							// With auto-download enabled, queued items are queued again. PLAYING or
							// STREAMING entries other than the current track become STOPPED.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
									activity.audioCacheService.download(audioItem.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) {
								if (!isPlaying ||
										!isCurrentItem) {
									activity.audioCacheService.setState(uri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Handle playback time and state
						if (isPlaying && isCurrentItem) {
							CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheState = CacheItem.CacheState.STREAMING;
								} else {
									cacheState = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								cacheState = CacheItem.CacheState.PAUSED;
							}

							if (cacheState != CacheItem.CacheState.NONE) {
								activity.audioCacheService.setState(uri, cacheState);
								changed = true;
							}
						}
					}
				}
				else {
					//
					// Synchronize the cached files only
					//
					n = activity.playlist.size();
					// Without a service only the cached files are checked, with the same rules as
					// the first branch.
					for (int i = 0; i < n; ++i) {
						if (isCancelled())
							break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						if (! activity.audioCacheService.contains(uri)) {
							continue;
						}
						item = activity.audioCacheService.getItem(uri);
						if (item.cached) {
							archiveValid = useArchive && activity.isCachedFileAvailable(item.fileName);
							if (archiveValid) {
								continue;
							}
							activity.audioCacheService.setCached(uri, false); // No longer cached
						}
						else {
							if (item.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							archiveValid = useArchive &&
									activity.isCachedFileAvailable(item.fileName);
							if (archiveValid) {
								activity.audioCacheService.setCached(uri, true);
							} else {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
						}
						// Reached only after a setCached or setState call, since every path
						// without a change continues earlier.
						changed = true;
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean from doInBackground decides whether the rows are redrawn; no change
			// means no redraw.
			Boolean changed = (Boolean) result;
			if (!isCancelled() &&
					changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
