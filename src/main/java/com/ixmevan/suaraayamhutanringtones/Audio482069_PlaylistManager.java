/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as an in-process LocalBroadcastManager broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file. That lets the
 * static isLoading, isSaving, isExpanding and getStatus helpers answer other components without a
 * service instance. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * later expand and save requests read as their input. Cancel intents bypass the queue in
 * onStartCommand and set flags that the worker checks after loading or expanding.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Audio482069_PlaylistManager extends IntentService {
	// Actions and broadcasts both start with this prefix, which getActionPrefix exposes; extras
	// use the separate EXTRA_PREFIX below.
	static private final String INNER_PREFIX = "com.ixmevan.suaraayamhutanringtones.Audio482069.PlaylistManager.";
	static private final String ACTION_PREFIX = Audio482069_PlaylistManager.INNER_PREFIX + "action.";
	static private final String BROADCAST_PREFIX = Audio482069_PlaylistManager.INNER_PREFIX + "broadcast.";
	static private final String EXTRA_PREFIX = "com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.";
	static private final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	static private final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static private final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static private final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static private final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static private final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static private final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static private final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static private final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static private final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static private final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	// 24 × 60 × 60 × 1000 = 86,400,000 ms, the age limit used when a load intent carries no
	// max-age extra.
	static private final long MAX_AGE_24_HOURS = 24 * 60 * 60 * 1000;
	// Any value of zero or below turns off the age check in loadPlaylist; createLoadIntent always
	// sends this value.
	static private final long MAX_AGE_UNDEFINED = 0;
	// Static, so it outlives a single service instance and is shared by every request. It is
	// assigned before the matching broadcast is sent, so receivers that call getCurrentPlaylist
	// see the new value.
	static private Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	// These volatile fields are shared between the main thread (onStartCommand, onDestroy) and the
	// worker thread running onHandleIntent.
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio482069_PlaylistManager() {
		super("Audio482069_PlaylistManager");
	}

	@NonNull
	static Intent createLoadIntent(@NonNull Context context, @NonNull String filename) {
		final Intent intent = new Intent(Audio482069_PlaylistManager.ACTION_LOAD, null, context, Audio482069_PlaylistManager.class);
		intent.putExtra(Audio482069_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio482069_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio482069_PlaylistManager.MAX_AGE_UNDEFINED);
		return intent;
	}

	// Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored
	// yet; the preferences name must match the one in saveStatus.
	static PlaylistStatus getStatus(@NonNull ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final android.content.SharedPreferences statusFile = contextWrapper.getSharedPreferences("com.ixmevan.suaraayamhutanringtones.Audio482069.PlaylistManager", MODE_PRIVATE);
		if (statusFile != null) {
			if (statusFile.contains("STATUS")) status = PlaylistStatus.valueOf(statusFile.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@NonNull
	public static String getActionPrefix() {
		return Audio482069_PlaylistManager.INNER_PREFIX;
	}

	static void setCurrentPlaylist(@NonNull Playlist playlist) {
		Audio482069_PlaylistManager.currentPlaylist = playlist;
	}

	// Used by both the SAVE action and the expand-then-save path. A null playlist, a null or empty
	// filename, or an IOException from the write all end in ERROR_SAVING plus an error broadcast.
	// Only a completed write yields SAVED and a saved broadcast.
	private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the loader in the field lets onDestroy and onStartCommand reach it;
			// onDestroy leaves it running while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// The field is assigned first and the assigned value is what gets persisted, so broadcasts
	// built afterwards carry the same status as the stored one.
	private void setStatus(@NonNull PlaylistStatus status) {
		saveStatus("STATUS", this.status = status);
	}

	private void broadcastSaved(@NonNull String filename) {
		final Intent intent = new Intent();
		intent.setAction(Audio482069_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio482069_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(@NonNull String key, @NonNull PlaylistStatus status) {
		final android.content.SharedPreferences statusFile = getSharedPreferences("com.ixmevan.suaraayamhutanringtones.Audio482069.PlaylistManager", MODE_PRIVATE);
		if (statusFile != null) {
			final android.content.SharedPreferences.Editor editor = statusFile.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks until the write finishes, which happens here on the worker thread,
				// so the stored value is in place before the following broadcast is sent.
				editor.commit();
			}
		}
	}

	@SuppressWarnings("SameParameterValue")
	private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio482069_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The status extra tells receivers which failure or cancellation this was, for example
		// ERROR_SAVING versus CANCELLED_EXPANDING.
		intent.putExtra(Audio482069_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(Audio482069_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(Audio482069_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Nullable
	static Playlist getCurrentPlaylist() {
		return Audio482069_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(@NonNull ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(@NonNull ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as loading, and isSaving below counts it too, since an expand
		// request may end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(@NonNull ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, because every broadcast method sends through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone so the file write can finish;
		// otherwise an active loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isStarted())) expander.cancel();
		super.onDestroy();
	}

	// This method runs on a worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The LOAD flow rejects an empty filename, runs loadPlaylist, and then checks
			// cancellation before success. A playlist that loaded just as a cancel arrived is
			// therefore still reported as CANCELLED_LOADING.
			if (Audio482069_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio482069_PlaylistManager.EXTRA_FILENAME);
				// A missing extra falls back to 24 hours, unlike createLoadIntent, which sends 0
				// to disable the check.
				final long maxAgeMillisecs = intent.getLongExtra(Audio482069_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio482069_PlaylistManager.MAX_AGE_24_HOURS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) broadcastPlaylistLoaded(filename, playlist);
				else {
					// Carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or still LOADING if the loader reported failure without throwing.
					final Intent iPlaylistNotLoaded = new Intent();
					iPlaylistNotLoaded.setAction(Audio482069_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					iPlaylistNotLoaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					iPlaylistNotLoaded.putExtra(Audio482069_PlaylistManager.EXTRA_STATUS, status.name());
					iPlaylistNotLoaded.putExtra(Audio482069_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(iPlaylistNotLoaded);
				}
			} else if (Audio482069_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// The EXPAND flow builds a new playlist from four string-array resources on top of
				// the current playlist's id, name and source settings. It then publishes and
				// broadcasts the result and optionally saves it.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String basePlaylistId = basePlaylist.id;
				// Get resource IDs
				final int filesResId = intent.getIntExtra(Audio482069_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audio482069_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(Audio482069_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(Audio482069_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String localFilename = intent.getStringExtra(Audio482069_PlaylistManager.EXTRA_FILENAME);
				// Expand and save playlist in one call
				Playlist expandedPlaylist = null;
				// A null filename passes this check; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean save = !"".equals(localFilename) && intent.getBooleanExtra(Audio482069_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so onStartCommand and onDestroy can cancel the build
						// while it runs.
						expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							final String[] resFiles = resources.getStringArray(filesResId);
							final String[] resTitles = resources.getStringArray(titlesResId);
							final String[] resDescriptions = resources.getStringArray(descResId);
							final String[] resTypes = resources.getStringArray(typesResId);
							final Playlist.PlaylistBuilder builder = expander;
							// Copies the base playlist's source settings, so the expanded playlist
							// differs from the base only in its tracks.
							builder.sourceType = basePlaylist.sourceType;
							builder.sourceUrl = basePlaylist.sourceUrl;
							builder.folder = basePlaylist.folder;
							builder.options = basePlaylist.options;
							expandedPlaylist = builder.withTracks(resFiles, resTitles, resDescriptions, resTypes).build();
						}
					}
				}
				// A cancel that reached the builder wins over a playlist that was built anyway.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				} else if (expandedPlaylist != null) {
					// AudioService is notified before currentPlaylist is replaced and before the
					// broadcast goes out.
					setStatus(PlaylistStatus.EXPANDED);
					// Publish to interested parties
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Broadcast
					if (expandedPlaylist != null) {
						final Intent iPlaylistExpanded = new Intent();
						iPlaylistExpanded.setAction(Audio482069_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						iPlaylistExpanded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						Audio482069_PlaylistManager.currentPlaylist = expandedPlaylist;
						iPlaylistExpanded.putExtra(Audio482069_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(iPlaylistExpanded);
					}
					// Runs only after the expanded broadcast, so receivers get that first and a
					// separate saved or error broadcast later.
					if (save) savePlaylist(expandedPlaylist, localFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else if (Audio482069_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is in currentPlaylist; if nothing has been loaded, expanded or
				// set, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(Audio482069_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (Audio482069_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand
			}
		}
	}

	// Opens the file and rejects it as STALE if it is too old; otherwise it parses the file and
	// publishes it to AudioService. Any other outcome returns null and leaves the reason in the
	// status.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			final long time = System.currentTimeMillis();
			loader.open(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long age = time - loader.lastModified;
				// Ignore elapsed time if not set
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.parse(this);
				setStatus(PlaylistStatus.FRESH);
				// Publish to interested parties
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// Keeps a missing file distinct from ERROR_LOADING in the status that the not-loaded
			// broadcast carries.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	// Reached only when a non-null playlist was loaded and no cancellation was seen.
	private void broadcastPlaylistLoaded(@NonNull String filename, @NonNull Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(Audio482069_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		Audio482069_PlaylistManager.currentPlaylist = playlist;
		intent.putExtra(Audio482069_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio482069_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	// Cancel requests are handled here, on arrival, rather than queued for the worker thread
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio482069_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Sets the flag the worker checks, marks any loader cancelled, cancels any
				// builder, and then asks the service to stop.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The intent still enters the IntentService queue, where the CANCEL branch of
		// onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
