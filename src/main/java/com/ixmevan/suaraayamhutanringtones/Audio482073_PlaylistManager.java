/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread. Each outcome is
 * reported through LocalBroadcastManager intents. Each step is also stored as a PlaylistStatus
 * name in private SharedPreferences, so other components can poll it through readStatus, isLoading
 * and isSaving. A LOAD reads a file through Playlist.PlaylistLoader and, if it is not too old,
 * publishes it as the static loadedPlaylist. EXPAND needs that loaded playlist: it rebuilds it
 * with tracks from four string-array resources and may save the result, while SAVE writes
 * loadedPlaylist to a file. CANCEL is handled on the main thread in onStartCommand, so it can
 * reach the loader or builder that is currently working.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio482073_PlaylistManager extends IntentService {

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio482073_PlaylistManager() {
        super("Audio482073_PlaylistManager");
    }

    private static final String EXTRA_FILENAME = "com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME";

    private static final String ACTION_LOAD = "com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.action.LOAD";

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit. The one-day default
     * therefore applies only to LOAD intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio482073_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    private static final String BROADCAST_ERROR = "com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PL_ID = "com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PL_LOADED = "com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PL_NOT_LOADED = "com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PL_EXPANDED = "com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PL_SAVED = "com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static, so it outlives each service instance while the process lives. It is replaced only
     * when a load or expand result is broadcast, or through setLoadedPlaylist, and it is read by
     * EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread. broadcastError and broadcastPlaylistNotLoaded copy it into
     * EXTRA_STATUS, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and save. It is volatile so that onStartCommand and onDestroy on the
     * main thread see the current instance when they mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Returns null when the file is stale, missing, unreadable, or when the loader reports
     * cancellation or failure. In that last case no status is set here, so the status stays
     * LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus statusToSet;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is sampled before open, so time spent opening does not count toward the
                // file's age.
                long nowInMilliSecs = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the default max age of 86,400,000: a file last modified
                    // 90,000,000 ms ago gives an age above the limit, so it is marked STALE and is
                    // not parsed. A negative age, meaning a timestamp in the future, is also
                    // treated as stale.
                    long ageInMilliSecs = nowInMilliSecs - loader.lastModified;
                    // a non-positive max age accepts a saved playlist of any age
                    if (maxAgeMillisecs > 0L && (ageInMilliSecs < 0L || ageInMilliSecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // AudioService is told here, but loadedPlaylist is set only later by
                    // broadcastPlaylistLoaded, and only if the load was not cancelled.
                    playlist = loader.parse(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException ex) {
                // FileNotFoundException extends IOException, so this catch must come first.
                // Otherwise a missing file would be reported as ERROR_LOADING.
                statusToSet = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                statusToSet = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(statusToSet);
        }
        return playlist;
    }

    private static final String EXTRA_FILES_RESID = "com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RESID = "com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESC_RESID = "com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RESID = "com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_EXPAND = "com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.action.EXPAND";

    private volatile Playlist.PlaylistBuilder expander;

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE    = "com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL  = "com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.action.CANCEL";

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename or a null playlist fails at once, with ERROR_SAVING and no
        // file access.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared field so that a CANCEL can reach it. onDestroy skips cancelling it
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries only the filename; unlike the error broadcast, it includes no status.
     */
    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PL_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Name of the SharedPreferences file used by both saveStatus and the static readStatus, so
     * callers outside the service read the same status.
     */
    private static final String PLAYLIST_MANAGER    = "com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager";

    /**
     * The filename and playlist id extras are left out when null. For example, expand errors send
     * only the id, and load errors send only the filename.
     */
    private void broadcastError(String filename, String pl_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (pl_id != null) {
            intent.putExtra(EXTRA_PL_ID, pl_id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager. onCreate runs before any onHandleIntent, so it
        // is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static private final String STATUS_KEY = "STATUS";

    /**
     * Every ACTION_ and BROADCAST_ string in this class starts with this prefix; the EXTRA_ keys
     * do not.
     */
    private static final String ACTION_PREFIX = "com.ixmevan.suaraayamhutanringtones.Audio482073.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Keeps the in-memory copy and the stored copy in step. commit() writes synchronously on the
     * worker thread, so the stored value is updated before the following broadcast is sent.
     */
    private void setStatus(PlaylistStatus statusToSet) {
        status = statusToSet;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String settingKey, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(settingKey,statusValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name; saveStatus only ever stores name()
     * values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                currentStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, currentStatus.name()));
            }
        }
        return currentStatus;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading, and isSaving counts it as saving as well, because an EXPAND can
     * end by calling savePlaylist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = DEFAULT_MAX_AGE_MILLISECS;
            // An intent from createLoadIntent overrides the one-day default with 0, which means no
            // age limit.
            maxAgeMillisecs = intent
                    .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        maxAgeMillisecs);

            if (filename != null && !"".equals(filename)) {
                Playlist playlist = null;
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked three ways: the flag set by onStartCommand, the loader's
                // own state, and an expander left over from an earlier EXPAND.
                if (!cancelled &&
                    !(loader != null && loader.isCancelled()) &&
                    !(expander != null && expander.isCancelled())) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The status sent here is one of STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed or was cancelled without throwing.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // Overwrites whatever status loadPlaylist set, even FRESH. The parsed playlist
                    // is then not published as loadedPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist from the last LOAD, or from setLoadedPlaylist. Without one,
                // control goes straight to ERROR_EXPANDING.
                final Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistID = null;

                if (playlist != null) {
                    playlistID = playlist.id;
                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // below would throw Resources.NotFoundException. Callers must supply all four
                    // ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESC_RESID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);

                    final Resources resources = getResources();
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. So an intent that asks to save
                    // without a filename reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else
                        if (playlist != null && resources != null) {
                            // The builder keeps the loaded playlist's id and name, and the next
                            // lines copy its other metadata. Only the tracks come from the
                            // resource arrays.
                            expander = new Playlist.PlaylistBuilder(
                                playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description  = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork  = playlist.artwork;
                                expander.category   = playlist.category;
                                expandedPlaylist = expander
                                    .withTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }

                    // Cancellation takes priority even when a playlist was built, so a cancelled
                    // expand publishes nothing.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast. broadcastPlaylistExpanded
                            // then makes the expanded playlist the new loadedPlaylist, before any
                            // save.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else
                if (ACTION_SAVE.equals(action)) {
                    // savePlaylist sets SAVING again, or ERROR_SAVING if no playlist is loaded or
                    // the filename is empty.
                    setStatus(PlaylistStatus.SAVING);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(Audio482073_PlaylistManager.getLoadedPlaylist(), filename);
                } else if (ACTION_CANCEL.equals(action)) {
                    //do nothing, cancelled flag is set elsewhere
                }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PL_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends the status name as it stands, so receivers can tell why the playlist was not
        // loaded.
        intent.putExtra(EXTRA_STATUS, status.name() );
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PL_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The playlist is published as a side effect of broadcasting, so only results that are
        // announced become the loaded playlist.
        loadedPlaylist = playlist;

        intent.putExtra(EXTRA_PL_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PL_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Same rule as for expansion: a cancelled load never reaches this point, so it never
        // replaces the loaded playlist.
        loadedPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PL_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish, so the playlist file being written is not cut
        // off when the service is destroyed. Reads and other writes are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Stops a build that is still in progress when the service is destroyed.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
