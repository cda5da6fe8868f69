/*
 * IntentService that loads a playlist from storage, builds an expanded playlist from string-array
 * resources, and saves a playlist, handling one request at a time on its worker thread. Each step
 * records a PlaylistStatus in a field and in SharedPreferences, so other components can poll it
 * through readStatus and the is* helpers. Each outcome is also reported as a local broadcast. The
 * static lastPlaylist links the actions: a successful load or expansion stores its result there,
 * and EXPAND and SAVE read it, so they need an earlier LOAD, EXPAND or setLastPlaylist in the same
 * process. CANCEL is acted on in onStartCommand, before the intent is queued.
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

public class Audio482068_PlaylistManager
    extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL request and never cleared, so once it is set, any later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getLastPlaylist and setLastPlaylist; EXPAND and SAVE take their input from it.
     */
    private static Playlist lastPlaylist;
    /**
     * Mirrors the value that setStatus writes to SharedPreferences; the broadcasts read it to fill
     * their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand reads these on the main thread while onHandleIntent assigns
     * them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Builds a LOAD request for filename. The max age of 0 turns off the staleness check in
     * loadPlaylist, whereas a LOAD intent without that extra gets a one-day limit.
     */
    static Intent newLoadIntent(final Context packageContext, final String filename)
    {
        Intent intent = new Intent(
            "com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.action.LOAD",
            null, packageContext, Audio482068_PlaylistManager.class);
        intent.putExtra(
            "com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
            "com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio482068_PlaylistManager()
    {
        super("Audio482068_PlaylistManager");
    }

    // prefix of the actions and broadcasts handled by this service
    public static String getPrefix()
    {
        return "com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // reference the LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null) {
            // CANCEL is matched here, before super.onStartCommand queues the intent, because a
            // queued request would only be handled after the current one finished. Marking the
            // loader and cancelling the expander lets the checks in loadPlaylist and
            // onHandleIntent see the running request as cancelled. The CANCEL intent is still
            // queued afterwards and does nothing in onHandleIntent.
            if((getPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;

                // check for loader and/or expander and tell them to stop
                if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null) expander.cancel();

                // stop and destroy this service
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null) {
            String action = intent.getAction();

            // load playlist
            if((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME");
                // Falls back to one day (24 * 60 * 60 * 1000 = 86,400,000 ms) when the extra is
                // absent; newLoadIntent always supplies 0.
                long maxAgeMillis = intent.getLongExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);

                // An empty or null filename fails at once with ERROR_LOADING; the ERROR broadcast
                // then carries no filename extra when the name is null.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // attempt to load the playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation takes precedence over the load result: even a parsed playlist is
                // dropped and reported as ERROR with status CANCELLED_LOADING.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // success
                if(playlist != null) broadcastLoaded(filename, playlist);

                // load failed
                else broadcastNotLoaded(filename);
            }

            // expand playlist
            else if((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // expansion works on the last loaded playlist
                Playlist input_playlist = lastPlaylist;
                if(input_playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // get extras
                String input_playlist_id = input_playlist.id;
                // These four IDs go straight to getStringArray below, so the caller must set each
                // one to a string-array resource.
                int filesResId = intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so with the flag set a save is
                // still attempted and savePlaylist then reports ERROR_SAVING. An empty filename
                // turns saving off.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // variable to receive result of expansion
                Playlist expanded_playlist = null;

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, input_playlist.id);
                    return;
                }

                // playlist expansion
                else if(input_playlist != null) {
                    Resources r = getResources();
                    if(r != null) {
                        // create a playlist expander
                        expander = new Playlist.PlaylistBuilder(input_playlist.id, input_playlist.name);

                        if(expander != null) {
                            // perform the expansion
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            expander.author = input_playlist.author;
                            expander.category = input_playlist.category;
                            expander.description = input_playlist.description;
                            expander.options = input_playlist.options;
                            expanded_playlist = expander.withTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled builder takes precedence over any playlist it returned.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, input_playlist_id);
                }

                // on successful expansion, load it
                else if(expanded_playlist != null) {
                    // AudioService is notified first. broadcastExpanded then replaces lastPlaylist
                    // with the expanded playlist, so a later SAVE writes the expanded version.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expanded_playlist);

                    if(expanded_playlist != null) broadcastExpanded(expanded_playlist);
                    if(saveAfterExpanding) savePlaylist(expanded_playlist, filename);
                }

                // report the error
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, input_playlist_id);
                }
            }

            // save playlist
            else if((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // get extras
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }

            // cancelling is handled in onStartCommand
            else if((getPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // stop any loading or expansion still in progress
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isStarted() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // saved stays false when a precondition fails or save throws IOException, so every failing
        // path ends in the one ERROR_SAVING broadcast at the end.
        boolean saved = false;
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                } catch(IOException e) {
                    e.printStackTrace();
                }
                if(saved) broadcastSaved(filename);
            }
        }
        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist loaded_playlist = null;

        // create a playlist loader using the given filename
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                // if the loading was cancelled or failed,
                // don't continue
                if(loader.isCancelled() || loader.hasFailed()) return null;

                // with a maximum age given, a playlist older than it
                // (or dated in the future) is stale
                long age = (now - loader.lastModified);
                if(maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) setStatus(PlaylistStatus.STALE);

                // otherwise, successfully loaded from persistent storage
                else {
                    // create the Playlist
                    loaded_playlist = loader.parse(this);

                    // playlist is fresh
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(loaded_playlist);
                }
            } catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
                loaded_playlist = null;
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                loaded_playlist = null;
            }
        }

        return loaded_playlist;
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        // Falls back to UNKNOWN when the key was never written. The stored string is a constant
        // name from saveStatus, which valueOf maps back; the preference file name must match the
        // one used in saveStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            wrapper.getSharedPreferences("com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The status field is assigned only here, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus new_status)
    {
        status = new_status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) 
    {
        SharedPreferences settings = 
            getSharedPreferences("com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor prefs_editor = settings.edit();
            if(prefs_editor != null) {
                prefs_editor.putString(key, status.name());
                // commit() writes before it returns, so a readStatus after setStatus returns sees
                // the new value.
                prefs_editor.commit();
            }
        }
    }

    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading, so this is true during either step.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        // True for SAVING and also for EXPANDING.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename, Playlist playlist)
    {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // remember the playlist for later requests
            lastPlaylist = playlist;

            intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist)
    {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // remember the playlist for later requests
            lastPlaylist = playlist;

            if(playlist != null) {
              intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            }

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // save extras
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlist_id)
    {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // save extras
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.STATUS", status.name());

        if(filename != null) intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", filename);
        if(playlist_id != null) intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.PLAYLIST_ID", playlist_id);

        broadcastManager.sendBroadcast(intent);
    }
}
