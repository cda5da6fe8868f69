/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. onStartCommand runs on the main thread and acts on a cancel
 * request at once, by setting the cancelled flag and cancelling the loader or builder in use;
 * every intent is then queued for onHandleIntent, which dispatches by action. The current playlist
 * lives in a static field that is set when a load or expand succeeds and is read by expand and
 * save, so expand needs an earlier load or setCurrentPlaylist. Status is kept in a volatile field
 * and copied into SharedPreferences so the static isLoading-style helpers can read it.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio482070_PlaylistManager extends IntentService {

	private static final String PLAYLIST_MANAGER_IDENTIFIER = "com.ixmevan.suaraayamhutanringtones.Audio482070.PlaylistManager";

	// Extras use a shorter prefix than the actions and broadcasts.
	private static final String EXTRA_IDENTIFIER = "com.ixmevan.suaraayamhutanringtones.PlaylistManager";

	static final String ACTION_LOAD = PLAYLIST_MANAGER_IDENTIFIER + ".action.LOAD";

	static final String ACTION_EXPAND = PLAYLIST_MANAGER_IDENTIFIER + ".action.EXPAND";

	static final String ACTION_SAVE = PLAYLIST_MANAGER_IDENTIFIER + ".action.SAVE";

	static final String ACTION_CANCEL = PLAYLIST_MANAGER_IDENTIFIER + ".action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_IDENTIFIER
			+ ".broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_IDENTIFIER
			+ ".broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_IDENTIFIER
			+ ".broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_IDENTIFIER
			+ ".broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_ERROR = PLAYLIST_MANAGER_IDENTIFIER
			+ ".broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_IDENTIFIER
			+ ".extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_IDENTIFIER
			+ ".extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_IDENTIFIER
			+ ".extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_IDENTIFIER
			+ ".extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_IDENTIFIER
			+ ".extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_IDENTIFIER
			+ ".extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_IDENTIFIER
			+ ".extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_PLAYLIST_ID = EXTRA_IDENTIFIER
			+ ".extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = EXTRA_IDENTIFIER
			+ ".extra.STATUS";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because the worker thread writes them, while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	private volatile Playlist.PlaylistLoader loader;

	private volatile boolean cancelled = false;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * This field is static, so it outlives any one service instance. The broadcastPlaylistLoaded
	 * and broadcastPlaylistExpanded helpers set it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The returned prefix matches the ACTION_ and BROADCAST_ names but not the extras.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_IDENTIFIER + ".";
	}

	/*package*/ static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio482070_PlaylistManager.ACTION_LOAD,
				null, context, Audio482070_PlaylistManager.class);
		intent.putExtra(Audio482070_PlaylistManager.EXTRA_FILENAME, filename);
		// DAY_IN_MILLIS * 0 is 0, and loadPlaylist treats a maxAge of 0 as "no age limit", so a
		// load built here never reports STALE.
		intent.putExtra(Audio482070_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS *
				0);
		return intent;
	}

	/*package*/ static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio482070_PlaylistManager
				.getStatus(context);
		// An expansion also counts as a load in progress, and isSaving counts it as a save,
		// because an expand may save when it finishes.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/*package*/ static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio482070_PlaylistManager
				.getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/*package*/ static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio482070_PlaylistManager
				.getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/*package*/ static PlaylistStatus getStatus(ContextWrapper context) {
		// This reads the persisted copy, not the instance field, so it works without a service
		// instance. It returns UNKNOWN when there are no prefs or no stored key. Stored values are
		// written by savePreference as enum names, so valueOf maps them back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_IDENTIFIER, MODE_PRIVATE);
		if (prefs == null) {
			return status;
		}
		if (prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio482070_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio482070_PlaylistManager.currentPlaylist;
	}

	public Audio482070_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio482070_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper sends through this manager, so nothing may broadcast before
		// onCreate.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running, the loader is left to finish writing; otherwise a loader that
		// is reading or writing gets marked CANCELLED.
		if (getStatus() != PlaylistStatus.SAVING) {
			if (Audio482070_PlaylistManager.this.loader != null) {
				if (Audio482070_PlaylistManager.this.loader.isReading()
						|| Audio482070_PlaylistManager.this.loader.isWriting())
					Audio482070_PlaylistManager.this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (Audio482070_PlaylistManager.this.expander != null
				&& (Audio482070_PlaylistManager.this.expander.isStarted() || Audio482070_PlaylistManager.this.expander
						.isRunning())) {
			Audio482070_PlaylistManager.this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same Audio482070PlaylistManager, but it will not hold up anything else. When all
	 * requests have been handled, the {@code Audio482070_PlaylistManager} stops itself,
	 * so you should not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            the value passed to {@link android.content.Context#startService(Intent)}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// sets it to 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			// A null filename gives an error broadcast with no filename extra, while "" is passed
			// through as "".
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// A cancellation seen after loading wins over a loaded playlist. It covers the flag
			// and loader state set by onStartCommand and also a cancelled builder.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				// The NOT_LOADED broadcast carries whatever status loadPlaylist left: STALE,
				// NOT_FOUND or ERROR_LOADING, or still LOADING if open failed without throwing.
				broadcastPlaylistNotLoaded(filename, playlist);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// Callers must supply all four array ids. A missing one defaults to 0, which
			// getStringArray cannot resolve.
			final int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; if the flag is set, savePlaylist then rejects it
			// and reports ERROR_SAVING.
			final boolean saveAfterExpanding =
				!"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			final Playlist expanded;
			// This handles a cancel that arrives before expansion starts.
			if(cancelled){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					this.expander = new Playlist.PlaylistBuilder(playlist.id,
							playlist.name);
					if (this.expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res
								.getStringArray(descriptionsResId);
						String[] trackTypes = res
								.getStringArray(trackTypesResId);
						// The builder starts from the current playlist's own track arrays before
						// withTracks receives the resource arrays.
						this.expander.files = playlist.files;
						this.expander.descriptions = playlist.descriptions;
						this.expander.titles = playlist.titles;
						this.expander.trackTypes = playlist.trackTypes;
						expanded = this.expander.withTracks(files, titles,
								descriptions, trackTypes).build();
					} else {
						expanded = null;
					}
				} else {
					expanded = null;
				}
			} else {
				expanded = null;
			}
			// A builder cancelled during build takes precedence over any playlist it returned.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService learns of the expansion before broadcast receivers do, and the
				// broadcast helper then makes the result the current playlist.
				AudioService.onPlaylistExpanded(expanded);
				broadcastPlaylistExpanded(playlistId, expanded);
				if(saveAfterExpanding){
					savePlaylist(expanded,filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,  playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist or a null or empty filename ends in ERROR_SAVING with an
			// error broadcast.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Ignore it. @see
			// onStartCommand(Intent intent, int flags, int startId)
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces any loader left from a load. onDestroy relies on the SAVING
			// status to leave this loader running.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				saved = true;
			} catch (IOException e) {
				// Only IOException is caught here; the status stays SAVING until the ERROR_SAVING
				// branch below runs.
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ((this.loader == null)) {
			return playlist;
		}
		try {
			// The time is taken before open, so the age is measured from the start of the request.
			final long now = System.currentTimeMillis();
			this.loader.open(this, filename);
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				return playlist;
			}
			final long age = now - this.loader.lastModified;
			// For example, with maxAge of one day (86,400,000 ms) and a file modified two days
			// earlier, age is 172,800,000 ms, which is over the limit, so the result is STALE and
			// null. A modification time in the future (negative age) is also treated as stale.
			if (maxAge > 0 /* disabled */
					&& (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = this.loader.parse(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the parsed playlist before the caller broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel is acted on here, on the main thread, because the worker may be busy with
			// the request it cancels. The intent still goes to super, and onHandleIntent ignores
			// it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels whatever work is still
				// active.
				stopSelf();
			}
		}
		/*
		 * Process the action in {@code onHandleIntent(Intent intent)} since it
		 * may take a long time and this method is called on the main thread.
		 * Call {@code super.onStartCommand} to handle the Intent delivery.
		 */
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before sending, so receivers that call getCurrentPlaylist see
			// the new one.
			Audio482070_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so it reflects what loadPlaylist set.
		intent.putExtra(EXTRA_STATUS, this.getStatus().name());
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(String playlistId, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio482070_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status name; a null filename or id is left out of
		// the intent.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field serves this instance, and the persisted copy serves the static helpers and other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		savePreference(PREF_STATUS, status);
	}

	private PlaylistStatus getStatus() {
		return this.status;
	}

	private void savePreference(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_IDENTIFIER, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(name, status.name());
		// commit writes synchronously on the worker thread, so a status read made right after this
		// returns sees the new value.
		editor.commit();
	}

}
