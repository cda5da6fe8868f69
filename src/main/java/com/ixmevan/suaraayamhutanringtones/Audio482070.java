/*
 * Runs an audio playlist screen. It builds the playlist from resource arrays, or has
 * Audio482070_PlaylistManager load or expand it, shows it in a RecyclerView, and hands it to a
 * bound AudioService for playback, while a bound AudioCacheService tracks downloaded copies.
 * Results flow back through local broadcasts: one receiver turns playback events into seek bar,
 * title and button updates, one takes in loaded or expanded playlists, and cache events trigger a
 * SyncCacheTask pass. onStart binds both services and registers the receivers, and onStop reverses
 * all of it, so the receivers act only between these two calls. The playlist, audioService and
 * audioCacheService fields are shared by the UI callbacks and the background sync task, and
 * context menu entries carry their action in the group id and the track index in the item id.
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

/**
 * Activity for Audio playback and streaming
 */
public class Audio482070 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Every cache broadcast registered in onStart lands here and triggers a full resync. syncCache
     * cancels any pass still running, so a burst of download events ends with one pass that
     * reflects the latest cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. The action string picks the branch, and each
     * branch touches only the views tied to that event, such as state, position, now-playing text
     * or error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore the broadcast event if we are not the Activity playing the playlist
            if (!isPlayingPlaylist()) {
                return;
            }
            // The state extra must hold the name of an AudioService.PlaybackState constant,
            // because valueOf rejects any other string.
            if (BROADCAST_PLAYBACK_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(EXTRA_PLAYBACK_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While a track is preparing, the title comes from the service and the pause
                    // button is shown at once. The time resets to 0:00, so the previous track's
                    // position does not linger until the first position broadcast.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // statusText holds the last text given to setTrackTitle. The title is blanked
                    // only when it is not already the no-track text, so a stop with nothing loaded
                    // keeps that message.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlayerControls reloads the duration and position from the service and,
                    // while it is playing, posts progressUpdater, which then keeps the seek bar
                    // moving on its own.
                    case Playing:
                        canUpdateControls();
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The paused time label blinks through blinkHelper until a later Preparing,
                    // Stopped or Playing state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Update the playlist adapter so it's updated with the currently-playing track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // Positions use the same units as the seek bar maximum, which
                    // updatePlayerControls sets from audioService.getDuration, so the bar and the
                    // label stay in step.
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                } else {
                    reportControlsState();
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                canUpdateNowPlaying();
                // Empty or missing text falls back to the no-track string. When the service is
                // stopped and the title shows something else, the title is blanked instead, so
                // stale text from a finished track is not shown again.
                String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                // Only a non-null message replaces the title. It stays until the next state or
                // now-playing broadcast overwrites it.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Handles answers from Audio482070_PlaylistManager. LOADED and EXPANDED swap in the manager's
     * current playlist, NOT_LOADED falls back to expanding from resources, and ERROR stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // This is worked out before the playlist field is replaced, so it compares the
                // service against the list the activity had until now. A service with no playlist
                // at all also counts as ours.
                boolean serviceIsPlayingOurPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist()).isSamePlaylist(playlist));
                // The modes are read before the swap so that the user's shuffle and repeat choices
                // carry over onto the freshly loaded list. The getters prefer the saved
                // preference.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // The manager hands over its result through a static slot, not through the
                // broadcast, so a null here means nothing usable arrived and the branch does
                // nothing.
                Playlist newPlaylist = Audio482070_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // syncServicePlaylist runs after the field is assigned, because it compares
                    // the service list with the playlist field. It keeps the service's current
                    // track selected in the new list.
                    syncServicePlaylist(playlist);
                    // Update the RecyclerView
                    updateRecyclerView();
                    updateModeIcons();
                    // a track info fetch restored before the list came starts now
                    if (pendingTrackInfoItem != null && trackInfoTask == null) {
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                    // Save the playlist in the PlaylistManager so it can be expanded later
                    savePlaylist();
                    if (serviceIsPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        // The service's start position is reset every time this class hands it a
                        // playlist.
                        audioService.startPosition = 0;
                    }
                    canUpdateControls();
                    // Update the player controls so the correct track title is displayed.
                    updatePlayerControls();
                    reportControlsState();
                    // A reload while paused would otherwise leave the time label steady, so
                    // blinking is resumed when the service is paused on this list.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    // The new list may contain items the cache service has not yet reconciled, so
                    // cache states are recomputed for it.
                    syncCache();
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved file exists, so the list is rebuilt from the resource arrays.
                // expandPlaylist also starts the refresh spinner, which the EXPANDED or ERROR
                // branch later stops.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // The same swap as for LOADED, but without a save request, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean serviceIsPlayingOurPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist()).isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio482070_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    // Update the RecyclerView
                    updateRecyclerView();
                    // Update shuffle and repeat modes
                    updateModeIcons();
                    // a track info fetch restored before the list came starts now
                    if (pendingTrackInfoItem != null && trackInfoTask == null) {
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                    if (serviceIsPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    syncCache();
                }
                // The spinner stops whether or not the manager produced a playlist, so a failed
                // expansion cannot leave it running.
                stopRefreshSpinner();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING acts
                // here, stopping the spinner that expandPlaylist started, and a missing extra is
                // ignored.
                String statusString = intent.getStringExtra(EXTRA_STATUS);
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    private static boolean sEnabled = true;
    /**
     * Captured from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getThemeId, and the share paths
     * pass it to AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * Set from the toolbar swatch and applied as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for the transport buttons, title, times and active mode icons. applyThemeColors
     * overwrites it once the theme or swatch color is known.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their off state. applyThemeColors derives it from
     * the theme's secondary text color.
     */
    private int inactiveColor = -536870913;

    // Broadcast actions from AudioService
    private static final String BROADCAST_PLAYBACK_STATE_CHANGED = "com.ixmevan.suaraayamhutanringtones.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixmevan.suaraayamhutanringtones.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ixmevan.suaraayamhutanringtones.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ixmevan.suaraayamhutanringtones.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ixmevan.suaraayamhutanringtones.broadcast.ERROR";

    // Broadcast extras from AudioService
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixmevan.suaraayamhutanringtones.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_PLAYER_TYPE = "com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYBACK_STATE = "com.ixmevan.suaraayamhutanringtones.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.ixmevan.suaraayamhutanringtones.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixmevan.suaraayamhutanringtones.extra.ERROR_MESSAGE";

    // Broadcast actions from Audio482070_PlaylistManager.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixmevan.suaraayamhutanringtones.Audio482070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixmevan.suaraayamhutanringtones.Audio482070.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixmevan.suaraayamhutanringtones.Audio482070.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixmevan.suaraayamhutanringtones.Audio482070.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.ixmevan.suaraayamhutanringtones.Audio482070.PlaylistManager.broadcast.ERROR";

    // Broadcast extras for Audio482070_PlaylistManager broadcasts.
    private static final String EXTRA_STATUS = "com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.STATUS";

    // Broadcasts from SetRingtoneService
    private static final String BROADCAST_RINGTONE_SET = "com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.ixmevan.suaraayamhutanringtones.SetRingtoneService.ERROR";

    /**
     * Pending ringtone kind: 1 ringtone, 2 notification sound, 3 alarm, -1 none. The same number
     * is used as the storage permission request code, so onRequestPermissionsResult can tell which
     * kind was asked for.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index waiting for a permission result, or -1 when none. It is cleared on every
     * cancel, deny or finished path.
     */
    private int pendingTrackIndex = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configRetained;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private Toast toast = null;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding is true from the moment
     * bindService is called. Together they keep onStart from binding twice before the connection
     * callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread. Track info results are posted
     * through it so dialog work runs there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used once, either
     * when the service connects or when the list is first shown, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for playback of track 0 once both the service and the playlist are ready. onCreate sets
     * it false, and an autoPlayTrack request clears it.
     */
    private boolean startPlaybackPending;
    /**
     * True when the track list is built by the playlist manager from files, not inline from the
     * arrays. It decides whether the list is saved in onStop and refreshed in onRestart, and it
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean progressPendingOnReady;
    /**
     * Keeps the refresh menu item. It is set only for expandable playlists and survives
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. On connect it may be replaced by the service's own instance, so
     * that both share the current index and state.
     */
    private Playlist playlist;
    /**
     * Null while the menu is not yet created or when the refresh item was removed. The spinner
     * methods check it.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * The most recent cache sync pass. syncCache cancels it before starting a new one, and onStop
     * cancels it and clears it.
     */
    private SyncCacheTask cacheSyncTask;
    private CacheBinding cacheBinding;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, compared
     * against the no-track string, and saved across recreation.
     */
    private String statusText;

    /**
     * These views are looked up lazily. onStop nulls seekBar and trackTitleView so that they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Runs once the AudioService binding completes. It refreshes the controls, reconciles the
     * activity's playlist with the service's, and then carries out any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read through its serviceRef.
            // The steps after this check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            reportControlsState();
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty list with the same identity, its
                // instance is adopted, so that index, order and state match what is playing.
                // Otherwise the service is given this activity's list.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Audio service is playing a playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Update with the active playlist from the service
                        playlist = servicePlaylist;
                        // Each time this class hands over or adopts a playlist, the start position
                        // is reset to 0 and autoplay is turned off, so that playback begins only
                        // through an explicit play request.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        syncCache();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The Audio service is not currently playing a playlist so update its current playlist with ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Cache states are recomputed after the reconcile, so that items reflect the
                // service's current track in either branch.
                syncCache();
                // A non-negative autoPlayTrack means the user wants to immediately play the selected track
                if (autoPlayTrack >= 0) {
                    // An explicit track request wins over startPlaybackPending. Both flags are
                    // consumed so that each request starts playback at most once.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    // Clear startPlaybackPending so we don't also start playback on the first track
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    // With no specific track asked for, a pending start begins at the first track.
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            // The icons are refreshed last, because with no saved preference the modes fall back
            // to the playlist or service that was just settled.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference stays until onDestroy, so later
            // calls may still reach the old instance.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service is taken from the binder before its data file names are set and
            // the first sync runs.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Both file names are handed over before syncCache is called, so that the first sync
            // pass reads the cache state these calls set up.
            audioCacheService.setCurrentItem("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio482070_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheBound is cleared so that the next onStart binds again. A sync still runs with
            // the last audioCacheService reference.
            cacheBound = false;
            // The cache binding is cleared together with the connection.
            cacheBinding = null;
            syncCache();
        }
    };

    /**
     * Defines a task to sync the cache mgr with the current playlist/service status on a background thread so the UI isn't blocked
     */
    final class SyncCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by syncCache before execute. doInBackground reads the activity's fields through it
         * from the worker thread.
         */
        Audio482070 activity;

        /**
         * Reconciles each playlist item's CacheItem with what exists on disk and with the
         * service's current track, and reports whether anything changed so that onPostExecute
         * knows to redraw.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // The references are read once at the start, so a playlist or service swap during the
            // pass does not affect it. The next syncCache call covers such a swap.
            Playlist currentPlaylist = activity.playlist;
            AudioService currentAudioService = activity.audioService;
            AudioCacheService currentAudioCacheService = activity.audioCacheService;

            // Without a playlist or a cache service there is nothing to reconcile, and the pass
            // returns false.
            if ((currentPlaylist != null) && (currentAudioCacheService != null)) {
                // Both preferences are read once per pass and applied to every item.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (currentAudioService != null) {
                    // We have a service running
                    boolean serviceIsPlayingOurPlaylist = currentPlaylist.isSamePlaylist(currentAudioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used so that no track
                    // in this list is treated as current.
                    AudioItem currentItem = serviceIsPlayingOurPlaylist ? currentAudioService.getCurrentItem() : AudioItem.empty();
                    // Example: with five tracks where track 2 is current and playing, the loop
                    // marks track 2 PLAYING or STREAMING and moves any other track still marked
                    // PLAYING or STREAMING to STOPPED.
                    int numTracks = currentPlaylist.size();

                    // Checking isCancelled on each iteration lets a newer syncCache call stop this
                    // pass part way through.
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // Only items the cache service already knows get their preserved and
                            // downloaded flags checked.
                            if (currentAudioCacheService.contains(fromUri)) {
                                // This item currently has a CacheItem
                                CacheItem cacheItem = currentAudioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    // This is a preserved item - make sure it still exists
                                    if (!(cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        // File doesn't exist - remove the preserved attribute
                                        currentAudioCacheService.setCached(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item is preserved if its file exists, otherwise it reverts to NONE
                                    if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        currentAudioCacheService.setCached(fromUri, true);
                                    }
                                    else {
                                        currentAudioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued tracks are downloaded only when auto-download is enabled, and
                                // only remote, non-live ones. Live streams are never downloaded.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        currentAudioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!serviceIsPlayingOurPlaylist || !isCurrent) {
                                        currentAudioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs even for items without a cache entry, so the current track
                            // gets a playing, streaming or paused state whenever the service
                            // reports one. A stopped service changes nothing.
                            if (serviceIsPlayingOurPlaylist && isCurrent) {
                                // If the service is currently playing this track, reflect it in the cache
                                if (currentAudioService.isPlaying()) {
                                    if (currentAudioService.isStreaming()) {
                                        currentAudioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        currentAudioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (currentAudioService.isPaused()) {
                                    currentAudioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Service not running - only verify preserved and downloaded items
                    int numTracks = currentPlaylist.size();
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (currentAudioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = currentAudioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    // The item stays preserved only when the cache is enabled and the
                                    // file exists. continue skips setting changed.
                                    if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    currentAudioCacheService.setCached(fromUri, false);
                                }
                                else {
                                    // Items that are neither preserved nor downloaded are skipped
                                    // here without setting changed.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        currentAudioCacheService.setCached(fromUri, true);
                                    }
                                    else {
                                        currentAudioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result tells onPostExecute whether the adapter needs a redraw.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread, so the adapter can be notified here. A cancelled pass skips the
         * redraw.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    // Refresh the recyclerview to ensure it is updated with the new cache status and button states
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the time view has been looked up. stopBlinking later forces
            // the view back to visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Binds both services and registers the four local receivers. Each step is guarded by a flag
     * or a null field that onStop resets, so a stop and start cycle binds and registers exactly
     * once again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so that a preference change made elsewhere applies when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        if ( (serviceBound == false) && (serviceBinding == false)) {
            // Bind to the service
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and the
            // player type extra go with the bind intent.
            Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache binding is guarded only by cacheBound, which turns true in onServiceConnected.
        if (!cacheBound) {
            bindService(new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process, so these
            // receivers see events from the app's own services alone.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BROADCAST_PLAYBACK_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BROADCAST_RINGTONE_SET);
            intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // All nine cache broadcasts lead to the same receiver, which simply resyncs.
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.SAVED");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        // Before the service connects this shows the idle state: seek bar disabled, times at 0:00
        // and the no-track title.
        updatePlayerControls();
    }

    /**
     * Saves the list scroll position and player state on every pause, so that
     * restoreScrollPosition can bring the list back to the same row later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        configRetained = false;
    }

    /**
     * A value of -1 means the accent comes from the toolbar theme's primary text color. If no
     * toolbar theme resolves, accentColor keeps its previous value. Any other value is used as the
     * accent directly.
     */
    private void applyThemeColors(int newAccentColor) {
        if (newAccentColor == -1) {
            int baseTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (baseTheme != 0) {
                newAccentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getTheme(this, baseTheme));
                accentColor = newAccentColor;
            }
        }
        else {
            accentColor = newAccentColor;
        }

        // Set inactive color
        inactiveColor = accentColor;
        // The inactive tint starts equal to the accent and is replaced by the theme's secondary
        // text color whenever a toolbar theme resolves.
        int baseTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (baseTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getTheme(this, baseTheme), accentColor);
        }

        // The transport buttons, title and both time labels take the accent. The shuffle and
        // repeat indicators take the inactive tint until updateModeIcons applies their modes.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Resets the manager's current playlist to an empty one with this screen's id and modes, then
     * asks the manager service to fill it from the resource arrays. The result comes back as a
     * PLAYLIST_EXPANDED or PLAYLIST_ERROR broadcast.
     */
    private void expandPlaylist() {
        // Launch a background task to expand any file-based playlist items to include all the tracks in the files
        Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.Audio482070.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio482070_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id is used by the inline build in onCreate, so playlists built by either path
        // compare as the same list.
        builder.id = "Audio482070/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio482070_PlaylistManager.setCurrentPlaylist(builder.build());
        // Only resource ids are passed. The manager service reads the arrays itself.
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482070_track_files);
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482070_track_titles);
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482070_track_descriptions);
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482070_track_types);
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", "Audio482070_playlist.json");
        // Asks the manager to write the expanded list to the JSON file that loadPlaylist reads, so
        // that the next launch can load it instead of expanding again.
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * A missing key yields SEQUENTIAL, so whenever a preferences object exists the result is
     * non-null and the fallbacks in getShuffleMode are not reached. A stored name that matches no
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The saved preference comes first. Without one the mode falls back to the playlist, then to
     * the service, and finally to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Remembers the ringtone kind and track, then asks the user whether to open the system screen
     * for modifying system settings. onActivityResult picks the request up again, and declining or
     * cancelling clears it.
     */
    private void requestWriteSettingsPermission(final int type, final int selection) {
        pendingPermissionType = type;
        pendingTrackIndex = selection;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {

                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings entry for this app itself. The result
                        // comes back under WRITE_SETTINGS_REQUEST_CODE.
                        intent.setData(Uri.parse("package:com.ixmevan.suaraayamhutanringtones"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Always returns the constant "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the new playlist. It then
     * restores the saved scroll row and carries out any pending autoplay.
     */
    private void updateRecyclerView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // Create and set the adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio482070));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore any saved state
        restoreScrollPosition();

        // Auto-play the desired track if requested.
        if ((playlist != null) && (audioService != null)) {
            // A requested track starts only if the service is stopped, or paused on a different
            // list, so that ongoing playback is not interrupted. Example: while the service plays
            // this list, a request for track 5 is dropped and autoPlayTrack returns to -1.
            if (autoPlayTrack >= 0) {
                boolean serviceIsPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingOurPlaylist)) {
                    // Service isn't currently playing or is playing a different playlist -
                    // Start playback immediately
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending start there is nothing to do, and startPlaybackPending is left
                // as it is.
                if (!startPlaybackPending) {
                    return;
                }
                boolean serviceIsPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingOurPlaylist)) {
                    // Service isn't currently playing or it is playing a different playlist -
                    // Start playback immediately
                    playTrackAt(0);
                }
            }
            // Cleared whether or not playback actually started, so a pending start is tried only
            // once.
            startPlaybackPending = false;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * The static slot is filled before the service starts, so that the manager saves this exact
     * list under the playlist file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.Audio482070.PlaylistManager.action.SAVE", null, this, Audio482070_PlaylistManager.class);
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", "Audio482070_playlist.json");
        Audio482070_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the activity's
     * own getPreferences file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return(this.getSharedPreferences("com.ixmevan.suaraayamhutanringtones.AudioActivity",
                android.content.Context.MODE_PRIVATE));
    }

    /**
     * Falls back to row 0 when no position was saved.
     */
    private void restoreScrollPosition() {
        // Restore the scroll position if possible
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, listIndex);
                    if (playlist != null) {
                        // The player state name and the current index are stored next to the
                        // scroll row. commit writes them synchronously before onPause returns.
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * maxAge is in milliseconds and bounds how old the saved playlist file may be. The manager's
     * answer arrives through PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.Audio482070.PlaylistManager.action.LOAD", null, this, Audio482070_PlaylistManager.class);
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", "Audio482070_playlist.json");
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 there is no runtime check, so writing settings counts as allowed. From API 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * When no TelephonyManager is available the device is treated as having telephony. Otherwise
     * PHONE_TYPE_NONE means it has none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * After the system settings screen returns, the permission is checked again directly instead
     * of relying on resultCode. If it was granted, the saved ringtone request continues into the
     * storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * statusText is updated even if the view cannot be found, so that later comparisons and the
     * saved state still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Types 1, 2 and 3 map to ringtone, notification and alarm. Without storage permission the
     * type becomes the permission request code, and onRequestPermissionsResult completes the
     * request. With the permission already granted, the ringtone is set at once and the pending
     * state is cleared.
     */
    private void setRingtoneWithPermission(int type, int selection) {
        pendingPermissionType = type;
        pendingTrackIndex = selection;

        // Check for the WRITE_EXTERNAL_STORAGE permission first
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have the permission, so should we show the rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {

                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending type stored above, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio482070.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            }
                            break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // Should not show rationale - just request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setRingtone(selection, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(selection, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(selection, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid index, a
     * non-live item, and telephony when the type is TYPE_RINGTONE. Only if all of them pass is
     * SetRingtoneService started with the item, the playlist folder and the type. Each failure
     * shows its own toast.
     */
    private void setRingtone(int listPosition, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem currentItem = null;
                if (playlist.isValidIndex(listPosition)) {
                    currentItem = playlist.getItem(listPosition);
                }
                if (currentItem != null) {
                    if (currentItem.type.isLive()) {
                        // This is a live streaming source and cannot be set as a ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE) ) {
                            // Ringtones can't be set on devices without telephony
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.AUDIO_ITEM", currentItem);
                            intent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The seek bar is looked up again on every call. When the service plays this list, the bar
     * gets the duration as its maximum and the current position, and the progress loop starts.
     * Otherwise the whole control strip is reset to its idle state.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when none is set or it still shows no-track,
                    // so a message such as an error stays. Example: statusText holding an error
                    // text keeps it, while a title of no-track is replaced by the service's
                    // now-playing text.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Both getPosition and getDuration may return -1, which is shown as 0:00.
                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormat.format(current));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormat.format(total));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // progressUpdater reposts itself every 1000 ms for as long as the service
                    // reports playing.
                    if (audioService.isPlaying()) {
                        // Start the progress updater
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call. A drag seeks the service only
                // while it plays this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Empty
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Empty
                    }
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }
                });
                // updatePlayPauseButtons also checks that this list is the one playing, so a
                // playing service with another list shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Reached when there is no service, or when the service holds a different
                // playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Update the adapter with no current item
                stopBlinking();
                // The adapter is redrawn so that no row keeps its current-track marking.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped. Most controls and broadcasts are gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if ((audioService != null) && (playlist != null)) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Nothing happens until the time view has been looked up. After stopping, the label is forced
     * visible, so that it is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Each icon follows its getter's fallback chain: preference first, then playlist, then
     * service.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's current track selected.
        // Callers assign the field playlist first, so the comparisons below see the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkIntegrity();
                // When the service's list already matches, no index mapping is needed. When it
                // belongs to a different playlist, this method returns without handing over
                // anything.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used if it still points at the item the service
                    // reports as current. Otherwise the item is searched in the new list, first as
                    // an item and then by URI. Example: the service plays index 3, and the
                    // reloaded list has one new track before it, so the search finds index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state makes the new list show the same playing, paused or
                // stopped status as the service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise the file at the
     * path the cache service builds for the name must exist.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Shared by the receivers and the seek listener, so that all position labels use TimeFormat.
     */
    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    private static boolean canUpdateControls() {
        return true;
    }

    private static boolean reportControlsState() {
        return false;
    }

    private static boolean canUpdateNowPlaying() {
        return true;
    }

    private void syncCache() {
        // A pass still running is cancelled, so only the newest one redraws the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new SyncCacheTask();
        // The activity is set before execute, because doInBackground reads it immediately on the
        // worker thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Moves the seek bar and the time label to the service's position. It reposts itself only
     * while the service is playing, so pausing or stopping ends the loop. A null seek bar, as
     * after onStop, also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(formatTime(current));
                    }
                    else {
                        // A position of -1 still goes to the bar, and ProgressBar clamps it to 0,
                        // matching the 0:00 label.
                        seekBar.setProgress(current);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                reportControlsState();
            }
        }
    };

    /**
     * Exactly one of play and pause is visible. Playing counts only when the service holds this
     * screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The shuffle state only changes the tint. The drawable set by the other branches
                // stays.
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only repeat-one swaps to a different drawable. The other modes use the plain
                // repeat icon and differ by tint.
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the mode on this list and on the service's list, reshuffling on SHUFFLE. The choice is
     * saved to preferences, and since getShuffleMode reads the preference first, it wins on later
     * reads. A toast appears only when non-empty text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notificationText) {
        Playlist currentServicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        currentServicePlaylist = null;
        if (audioService != null) {
            currentServicePlaylist = audioService.getPlaylist();
        }
        if (currentServicePlaylist != null) {
            currentServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only if its order differs from this screen's
                // list, so that when the two share an order no second shuffle is applied.
                if ((playlist == null) || !currentServicePlaylist.hasSameOrder(playlist)) {
                    currentServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if ((notificationText != null) && (notificationText.length() > 0)) {
            showToast(notificationText);
        }
    }

    /**
     * The service is told directly, the playlist field is updated, and the mode is saved as the
     * preference that getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notificationText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if ((notificationText != null) && (notificationText.length() > 0)) {
            showToast(notificationText);
        }
    }

    /**
     * Marks the track as current in this list, then takes the item from the adapter. With no
     * adapter or no item at that position, nothing is sent. Otherwise the service gets the list
     * and a play intent with the index, and the controls refresh or a bind starts.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The play action and the service class come from the bound service instance, and the
            // track index travels as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached view makes the next setTrackTitle look up the title view again.
            trackTitleView = null;
            // If not yet bound, the play intent doubles as the bind intent, and onServiceConnected
            // refreshes the controls later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated messages such as mode toggles replace each other
     * instead of queueing up. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True while the track info dialog is open. It is saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description area, saved in onSaveInstanceState and applied again in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, shown by onPrepareDialog, and carried
     * across recreation in the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared against a live item's URI by isNewStatus, and restored and saved with the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch, or null. It is cancelled by the wait dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so that after recreation the
     * wait dialog can start the fetch again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch(type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Builds the share text for an item: the title, then album, artist and year in parentheses
     * joined by commas, then the URI for shareable items. The result is wrapped in the
     * listening_to string. Example: title Dawn, artist Band, no album or year, gives "Dawn
     * (Band)". An item without a title falls back to its URI.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String combinedTitle = audioItem.title;
            if ((combinedTitle != null) && (combinedTitle.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    combinedTitle = combinedTitle + " (";
                    if (hasAlbum) {
                        combinedTitle += album;
                        if (hasArtist) {
                            combinedTitle += ", " + artist;
                        }
                        if (hasYear) {
                            combinedTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        combinedTitle += artist;
                        if (hasYear) {
                            combinedTitle += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            combinedTitle += year;
                        }
                    }
                    combinedTitle += ")";
                }
                if (audioItem.isShareable()) {
                    // Append the track's URI
                    if (combinedTitle.length() > 0) {
                        combinedTitle += " ";
                    }
                    combinedTitle += audioItem.uri;
                }
                trackTitle = combinedTitle;
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        // The string is formatted even when trackTitle stays empty, so the result always carries
        // the listening_to text.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * True for any non-null value that differs from lastBadHtml, and a null lastBadHtml counts
     * every non-null value as new.
     */
    private boolean isNewStatus(String html) {
        return (html != null) && !(html.equals(lastBadHtml));
    }

    /**
     * The task and pending item are cleared on the caller's thread. The dialog work is posted to
     * the main handler: it removes the wait dialog, fills the fields, resets the scroll and shows
     * the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    fillTrackInfo(audioItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(audioItem.uri);
                }
            });
        }
    }

    // The track info callbacks clear the request and reset the scroll through these three.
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
     * Stats that are null, or are the ListenerStats.empty() instance by reference, count as
     * offline and give an empty stream section. Artist, album and year are always blanked, so
     * onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem audioItem, ListenerStats stats) {
        String shoutcast;
        if ((stats != null) && (stats != ListenerStats.empty())) {
            // The stream was online
            String blankLine = System.getProperty("line.separator");
            // A live song title goes below the item title after two line separators. Example: item
            // "Radio" with song "Tune" becomes "Radio", an empty line, then "Tune".
            trackInfoTitle = stats.getSongTitle().length() > 0 ? audioItem.title + blankLine + blankLine + stats.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(blankLine)
                    .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(blankLine)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(blankLine)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(blankLine)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
        }
        else {
            // The stream was offline
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise the request is
     * remembered, and onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshSpinner() {
        boolean waitingOnReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waitingOnReady = false;
        }
        progressPendingOnReady = waitingOnReady;
    }

    /**
     * Collapses the action view if it exists and drops any remembered request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPendingOnReady = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing by
     * back or outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Loads the content ad into the contentAdLayout container once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels the sync
     * pass, unbinds both services and unregisters all four receivers, reversing onStart so the
     * next start redoes each step.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Audio482070_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        // A cancelled task skips its redraw, so a pass still running does not touch the list after
        // the stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is included because bindService was already called even if the connection
        // callback never ran.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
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

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // These views are looked up again after the restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * A background of -1 leaves the controls bar unchanged. A text color of -1 makes
     * applyThemeColors derive the accent from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each managed dialog is built once per id until removeDialog. The info dialog's view is kept
     * in trackInfoView so onPrepareDialog can fill it on every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Make the dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Both closing paths clear showingTrackInfo, so the next saved
                                // state does not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_WAIT_FOR_TRACK_INFO:
                // Wait dialog
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;

                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops it, forgets the pending item and removes the
                // dialog, so a later request builds a fresh one.
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or for the wait dialog starts the fetch for
     * pendingTrackInfoItem. Running here means the fetch also starts when the wait dialog is shown
     * again after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The rows are filled only while the info dialog is meant to be open and its view
            // exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each section follows the same rule: heading, divider and text are shown when the
                // text is non-empty and hidden otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The early return comes after the scroll restore is posted, and it
                        // happens only when the description view exists.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_WAIT_FOR_TRACK_INFO) {
            // Picks the fetch by item kind: live streams go to a remote status fetch, assets are
            // read from the APK, and all other items go to a stream metadata fetch. With no
            // pending item, a message that no info could be got is posted.
            AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    // A live stream whose URI differs from lastBadHtml gets a remote fetch. One
                    // equal to it shows the info at once with empty stats, so that it appears
                    // offline.
                    if (isNewStatus(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        TrackResultListener statusListener = new TrackResultListener(this, audioItem);
                        RemoteInfoTask statusTask = new RemoteInfoTask(statusListener);
                        trackInfoTask = statusTask;
                        statusTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ListenerStats.empty());
                    return;
                }
                // For the non-live branches below, the item stays pending while its fetch is
                // running.
                this.pendingTrackInfoItem = audioItem;
                TrackDetailsCallback infoListener = new TrackDetailsCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    // Restored after a rotation before the list has come back: the fetch
                    // starts once it has.
                    if (playlist == null) {
                        // The fetch is not started while the playlist is missing. The
                        // PlaylistManagerReceiver shows this dialog again once a list arrives.
                        return;
                    }
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist.folder;
                        // The folder prefix is added only when set. Example: folder sounds and URI
                        // a.mp3 give sounds/a.mp3.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and a
                        // fallback is posted, so the wait dialog does not stay up with nothing
                        // running.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new TrackInfoFallback(this, audioItem));
                        }
                        return;
                    }
                }
                // Any other non-live item is fetched from its URI.
                StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (mainHandler != null) {
                mainHandler.post(new UnableToGetInfoRunnable(this));
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored. Otherwise the
     * tapped track plays.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. The group id names the action and the item id is the track
     * index, which onContextItemSelected decodes. Groups 1 to 3 match the ringtone type codes used
     * by the permission flow.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, matching the check in
            // setRingtone.
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Groups 11-19 manage the cached copy and the playback of the track, each offered
            // under the checks its handler makes. Cancel needs a queued or running download.
            String uri = playlist.getUri(position);
            // Tracks unknown to the cache, or shown while no cache service is bound, count as
            // NONE.
            CacheItem.CacheState cacheState = (audioCacheService != null && audioCacheService.contains(uri)) ? audioCacheService.getItem(uri).state : CacheItem.CacheState.NONE;
            // isCurrent can only be true when audioService is non-null, because isPlayingPlaylist
            // requires it, so the service calls guarded by isCurrent below are reached only with a
            // service.
            boolean isCurrent = isPlayingPlaylist() && playlist.isCurrentIndex(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
            }
            // Resume and play exclude each other. Example: the current track paused offers resume,
            // pause is offered only while it plays, and stop whenever it is not stopped. Any
            // non-current track offers play.
            if (isCurrent && audioService.isPaused()) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else if (!isCurrent || audioService.isStopped()) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (isCurrent && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (isCurrent && !audioService.isStopped()) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // The && binds tighter than ||, so restart is offered for the current track, or for
            // any track the cache knows while both services are present.
            if (isCurrent || audioService != null && audioCacheService != null && audioCacheService.contains(uri)) {
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            if (audioCacheService != null && audioCacheService.isCached(uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482070_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The material argument is passed to the shared ParentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control-strip buttons. Play hands the service this list and the current index,
     * pause and stop send service actions, prev and next move the service or, when it holds
     * another list, only this list's index, and the two indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play request asks for index 0.
                    intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With another list in the service, prev and next only move this list's current
                // index and redraw it, without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the context menu entries built in onCreateItemContextMenu, using the group id as the
     * action and the item id as the track index. Items with id -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // The pending item is set before showDialog, because onPrepareDialog reads it
                    // to start the fetch.
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (allowRingtone) {
                    // With settings writable, the flow goes on to the storage permission step.
                    // Otherwise the user is first sent to the system settings screen, and
                    // onActivityResult resumes from there.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = formatNowPlaying(audioItem);
                            // Falls back to the app name when the formatted text is empty.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            // Builds a play request for the cache service to fire once the download finishes. It
            // carries the track index, playlist id, manager prefix, title, and a nested request to
            // reload the saved playlist file.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // intents that differ only in their extras are not merged into one
                        // PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixmevan.suaraayamhutanringtones.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio482070_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio482070_PlaylistManager.createLoadIntent(this, "Audio482070_playlist.json");
                        playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly.
                            // Otherwise a DOWNLOAD service intent carries the same URI, autoplay
                            // flag and play request.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Without a bound cache service a DOWNLOAD intent starts the service with
                        // autoplay off. Otherwise the bound service downloads directly.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling works only through the bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Play and resume both go through playTrackAt, which sends a play request for that
            // index.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // The track must still be the service's current track in this list, so an entry
                // from a menu opened before the track changed does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Restart the track from the beginning
                if (audioService != null && playlist != null) {
                    // Rewinds the current track through seekTo(0), and for any track resets its
                    // size entry in the cache to 0. The list is redrawn only if one of these
                    // happened.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Without a bound cache service a DELETE intent starts the service.
                        // Otherwise the bound service deletes directly.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The broadcast manager is fetched first, because onStart registers receivers with it. The
     * control strip is inflated and its buttons wired, the list is set up, saved state is
     * restored, and the playlist is then loaded, expanded later, or built inline.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482070_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id unchanged.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The RecyclerView is required here, and other methods use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme id is resolved once, and a value already set is kept.
        if (themeColor == -1) {
            themeColor = AppInfo.getThemeId(this);
        }
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a fetch was under way. trackInfoActive then shortens
            // the saved file's allowed age to 0.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPendingOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // When the manager is not already loading, an expandable list is loaded from its saved
        // file, and any other list is built straight from the resource arrays and shown at once.
        if (!Audio482070_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio482070_track_types, R.array.Audio482070_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // DAY_IN_MILLIS is a one-day maximum age for the saved file. 0 is passed while
                // track info is showing or loading.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio482070/playlist_2";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio482070_track_files,
                        R.array.Audio482070_track_titles, R.array.Audio482070_track_descriptions,
                        R.array.Audio482070_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // The inline list uses the same id and mode rules as expandPlaylist and is shown
                // right away.
                playlist = trackBuilder.build();
                updateRecyclerView();
            }
        } else {
            // The manager is already loading, for example after a rotation during a load, so its
            // result arrives through PlaylistManagerReceiver. Only a fresh launch recomputes
            // expandability, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio482070_track_types,
                        R.array.Audio482070_track_files);
            }
            if (Audio482070_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The default display's rotation is stored in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Passing -1 derives the colors from the toolbar theme, and onToolbarSwatchReady may
        // replace them later.
        applyThemeColors(-1);
    }

    /**
     * Shows share as a toolbar action and keeps refresh only for expandable lists. A spinner
     * requested earlier starts here, once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPendingOnReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passing false to the superclass overload finishes the menu setup there.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any info fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // A paused track's time blink ends with the screen.
        blinkHelper.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll row and expands the list again, the
     * repeat items need a playlist, share builds text from what is playing, and stop sends the
     * service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll row is saved first, so that updateRecyclerView can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // While the service is prepared, its now-playing text and, for a shareable item,
                // the URI make up the text. Otherwise the current item of this list is formatted.
                // An empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items return false, so the superclass also sees them after the mode is
            // set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ringtone types used as request codes. On a grant the saved track goes
     * straight to setRingtone, since the permission now exists. The pending request is cleared for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, an EXPANDED status expands again, and a SAVED status reloads the file
     * with a one-day maximum age. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio482070_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets configRetained, which the next onPause clears.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The track info scroll is read from the live dialog view just before saving. All keys written
     * here are read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPendingOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keys in the getPrefs file, read first by getRepeatMode and getShuffleMode.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    /**
     * Keys in the activity's own getPreferences file, written by saveScrollPosition.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";

    /**
     * Request code for the system settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
}
