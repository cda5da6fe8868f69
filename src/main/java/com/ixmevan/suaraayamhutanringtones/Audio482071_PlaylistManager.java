/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the intent action, and reports each outcome as a local broadcast. Every status change
 * goes through setStatus, which updates the volatile field and also commits the enum name to
 * private shared preferences, so the static getStatus and isXxx helpers can read progress from any
 * Context without an instance. A loaded or expanded playlist is kept in a static field, which
 * later EXPAND and SAVE requests read. CANCEL is handled in onStartCommand on the main thread,
 * where it flags this instance and cancels the active loader and builder, because a queued intent
 * would only reach the worker after the running job.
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

public class Audio482071_PlaylistManager extends IntentService {
    private static final String BROADCAST_ERROR = "com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_MANAGER_IDENTIFIER = "com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager";

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE both need it to be set.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Per-instance copy of the last status; sendErrorBroadcast and the not-loaded broadcast send
     * this value, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio482071_PlaylistManager() {
        super("Audio482071_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Example: with
     * maxAgeMillis set to one day (86,400,000 ms), a file last modified 25 hours ago has an age of
     * 90,000,000 ms, so the status is STALE and nothing is parsed. A negative age, meaning the
     * timestamp is in the future, is also treated as stale. When the loader reports cancelled or
     * failed, the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        fileHandler = new Playlist.PlaylistLoader();

        if (null == fileHandler) {
            return null;
        }

        Playlist newPlaylist = null;

        try {
            // Taken before open(), so the age is measured from the start of the request and not
            // from the end of a slow read.
            final long now = System.currentTimeMillis();
            fileHandler.open(this, filename);

            if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                return null;
            }

            final long ageMillis = now - fileHandler.lastModified;

            // a max age of 0 or less means the saved file never goes stale
            if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return newPlaylist;
            }

            newPlaylist = fileHandler.parse(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told here, before onHandleIntent checks for cancellation and stores
            // the result in currentPlaylist.
            AudioService.onPlaylistLoaded(newPlaylist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPreference("STATUS", status);
    }

    /**
     * commit() writes synchronously on the worker thread, so a getStatus call that runs afterwards
     * from another component already sees the new value.
     */
    private void saveStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_IDENTIFIER, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor toEdit = prefs.edit();

            if (toEdit != null) {
                toEdit.putString(key, value.name());
                toEdit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string does not name a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_IDENTIFIER, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The action and broadcast strings in this class begin with this prefix, so receivers can
     * match on it; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_IDENTIFIER + ".";
    }

    /**
     * Sends a max age of 0, so the saved file is never stale; without this extra, onHandleIntent
     * would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // the intent that hands the params to onHandleIntent()
        Intent loadIntent = new Intent("com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.action.LOAD",
                null, context, Audio482071_PlaylistManager.class);
        // filename
        loadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", filename);
        // max age in millis
        loadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE act on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio482071_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
     * status is SAVING while writing, which makes onDestroy leave the loader running. fileHandler
     * is replaced by a writer so that CANCEL and onDestroy act on it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        fileHandler = new Playlist.PlaylistLoader(playlist);

        if (null == fileHandler) {
            return;
        }

        try {
            fileHandler.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The STATUS extra is whatever status holds at this moment; the filename and playlist id
     * extras are added only when they are not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.STATUS", status.name());

        if (null != filename) {
            errorIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", filename);
        }

        if (null != playlistId) {
            errorIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Each of these predicates reads the persisted status, so it reflects the latest request of
     * any instance, not only a running one.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses this manager, and onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in progress is not cut off: the loader is cancelled only when the status is not
        // SAVING and the loader is reading or writing.
        if (status != PlaylistStatus.SAVING && null != fileHandler && (fileHandler.isReading() || fileHandler.isWriting())) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (null != expander && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        // which action do we want?
        String action = intent.getAction();

        // The status becomes LOADING first, so the isLoading helpers report it while the file is
        // read.
        if ("com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // try to load it
            String filename = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME");
            // max age in millis, a day by default
            final long maxAgeMillis = intent.getLongExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);

            // Rejected before any file access; the error broadcast then has no FILENAME extra for
            // a null name.
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            final Playlist loaded = loadPlaylist(filename, maxAgeMillis);
            // Cancellation can come from the flag set by CANCEL, from the loader's own state, or
            // from a builder left over from an earlier EXPAND in this instance. Any of these
            // overrides a successful load.
            boolean loadCancelled = cancelled || (null != fileHandler && fileHandler.isCancelled()) ||
                    (null != expander && expander.isCancelled());

            if (loadCancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            // currentPlaylist is assigned before the broadcast, so a receiver that calls
            // getCurrentPlaylist sees the new playlist.
            if (null != loaded) {
                // broadcast it!
                if (null != loaded) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loaded;
                    loadedIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }

            // Reached for a stale, missing or unreadable file, or when the loader failed. The
            // STATUS extra says which; after a plain failure it is still LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        } else if ("com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND rebuilds the current playlist with tracks from resource string arrays and
            // fails at once if nothing is loaded.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expanded;
            // get the things we need to expand it
            Playlist existingPlaylist = currentPlaylist;

            if (null == existingPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            // our current playlist's id
            String playlistId = existingPlaylist.id;

            // files, etc. resource ids
            int filesResId = intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME");
            // This needs the flag and a filename that is not empty. A null filename passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                    "com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            // A CANCEL received before this point stops the expansion before any resources are
            // read.
            if (cancelled) {
                expanded = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, existingPlaylist.id);
                return;
            } else if (null != existingPlaylist) {
                // expand it...
                Resources resources = getResources();

                if (null != resources) {
                    // The builder keeps the existing id and name, and the following lines copy the
                    // rest of the metadata, so only the track list changes.
                    expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);

                    if (null != expander) {
                        // get resource string arrays
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = existingPlaylist.description;
                        expander.category = existingPlaylist.category;
                        expander.author = existingPlaylist.author;
                        expander.artwork = existingPlaylist.artwork;
                        expanded = expander.withTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
            } else {
                expanded = null;
            }

            // CANCEL on the main thread can cancel the builder while build() runs; that is checked
            // before the result is used.
            boolean expansionCancelled = null != expander && expander.isCancelled();

            if (expansionCancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }

            if (null == expanded) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            } else {
                // broadcast it!
                // let the AudioService know about the expansion
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);

                if (null != expanded) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // The save sends its own saved or error broadcast, after the expanded one, and
                // moves the status on from EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            }

            return;
        } else if ("com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist ends with
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME"));
            return;
        } else if ("com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.action.CANCEL".equals(action)) {
            // handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while the worker may be busy. The cancelled flag
        // stays true for the rest of this instance, so LOAD and EXPAND requests that are still
        // queued are reported as cancelled. stopSelf then leads to onDestroy. The CANCEL intent is
        // still passed to super, and onHandleIntent ignores it.
        if (null != intent && "com.ixmevan.suaraayamhutanringtones.Audio482071.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;

            if (null != fileHandler) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (null != expander) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
