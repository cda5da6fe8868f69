/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work in onHandleIntent by the intent action. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static helpers such as isLoading can
 * read progress from any ContextWrapper without a reference to the service. Results go out as
 * local broadcasts carrying the filename, the playlist id or the status name. The loaded or
 * expanded playlist is kept in a static field, so an expand or save request needs an earlier
 * successful load or a call to setCurrentPlaylist. A cancel intent is caught in onStartCommand on
 * the main thread, where it sets flags that the worker checks after its steps.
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

/**
 * An {@link IntentService} for loading, expanding and saving playlists.
 */

public class Audio482072_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; a successful load or expand writes it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once true it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the running load or save, so onStartCommand and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Holds the builder while an expand runs, so it can be cancelled from another thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcaster;

    /**
     * Actions.
     */
    private final static String ACTION_PREFIX = "com.ixmevan.suaraayamhutanringtones.Audio482072.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Handled in onStartCommand instead of the worker queue, because IntentService runs queued
     * requests one after another and a queued cancel would only be seen after the work it targets.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcasts.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for every failure and every cancellation; its EXTRA_STATUS value tells which case
     * happened.
     */
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Intent extras.
     */
    private static final String EXTRA_PREFIX =
            "com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name, which PlaylistStatus.valueOf turns back into the constant.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Shared preference keys.
     */
    private static final String SHARED_PREFERENCES_KEY =
            "com.ixmevan.suaraayamhutanringtones.Audio482072.PlaylistManager";

    /**
     * A period of one day (in milliseconds).
     */
    private static final long PERIOD_ONE_DAY = 24 * 60 * 60 * 1000L;

    /**
     * Constructor.
     */
    public Audio482072_PlaylistManager() {
        // Names the worker thread that IntentService creates.
        super("Audio482072_PlaylistManager");
    }

    /**
     * Get the {@link PlaylistStatus} from the {@link SharedPreferences}.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Returned as is when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same file that saveStatus writes.
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            // saveStatus stores status.name(), which valueOf maps back to the same constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    status.name()));
        }
        return status;
    }

    /**
     * Get the action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the current playlist.
     */

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the current playlist.
     */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determine whether a playlist is being loaded, by checking the status in the {@link
     * SharedPreferences}.
     */

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expand both
        // helpers return true.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine whether a playlist is being expanded, by checking the status in the {@link
     * SharedPreferences}.
     */

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine whether a playlist is being saved, by checking the status in the {@link
     * SharedPreferences}.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service, to be passed to startService; the max age of 0
     * makes loadPlaylist accept a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio482072_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Overrides the one-day default that onHandleIntent uses when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a {@link Playlist} on a background thread.
     *
     * @param filename the filename
     * @param maxAgeMillisecs the maximum age of the saved playlist (zero or negative accepts
     * any age)
     * @return the playlist, or null if the playlist could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            // Taken before open, so the age is measured from the start of the request.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // If open was cancelled or failed without throwing, no status is set here, the
            // playlist stays null and the status stays LOADING from onHandleIntent.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long playlistAge = ((now - playlistLoader.lastModified));
                // With a one-day limit of 86,400,000 ms, a file modified two hours ago gives an
                // age of 7,200,000 and is parsed, while one modified 25 hours ago gives 90,000,000
                // and is marked STALE. A negative age (modified time after now) is rejected unless
                // the limit is zero or negative.
                if ((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
                    playlist = playlistLoader.parse(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename ends the save before anything is written,
        // reporting ERROR_SAVING.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so a cancel can reach it; onDestroy leaves it alone while the status
        // is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the status and save it in {@link SharedPreferences}.
     *
     * @param status the status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so a broadcastError sent right after reports this status.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Save a status in {@link SharedPreferences}.
     *
     * @param key the key
     * @param status the playlist status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCES_KEY,
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before the next step or
                // broadcast, and getStatus callers see it at once.
                editor.commit();
            }
        }
    }

    /**
     * A playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcaster.sendBroadcast(intent);
    }

    /**
     * An error occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, since every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still reading or writing is marked cancelled unless a save is in progress, in
        // which case the save is left to run.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && (playlistLoader.isWriting() || playlistLoader.isReading())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so nothing is done.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so observers see progress at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is missing; createLoadIntent always sets 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PERIOD_ONE_DAY);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked even when a playlist came back, so a cancelled load never replaces
            // currentPlaylist and sends CANCELLED_LOADING in an error broadcast instead.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                    ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Kept so that later expand and save requests work on this playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else {
                // The status extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
                // open failed without an exception.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String filename = null;

            // An expand without a loaded playlist fails at once with ERROR_EXPANDING and no
            // filename or id.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;

            // Callers must supply all four resource ids; an id of 0 makes getStringArray throw
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename that is not empty; a null filename passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) && intent
                    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder copies id, name and metadata from the current playlist and
                        // takes its tracks from the four parallel string arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;
                            playlistExpander.language = playlist.language;
                            expandedPlaylist = playlistExpander.withTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // Catches a cancel sent through onStartCommand during the build, before any result is
            // published.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before currentPlaylist is replaced and
                // the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                // Uses the same filename extra; if the save fails, its own error broadcast follows
                // the expanded broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is stored here and again inside savePlaylist once the arguments pass its
            // checks.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whichever playlist is current, loaded or expanded.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is busy; every other
        // intent goes to super, which queues it for onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Ends the service, which leads to onDestroy; requests still queued behind the current
            // one are dropped with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
