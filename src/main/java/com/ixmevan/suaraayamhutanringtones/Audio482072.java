/*
 * Drives a screen that lists one playlist's tracks, plays them through a bound AudioService and
 * keeps a bound AudioCacheService's per-track entries in step with the list. The playlist is
 * either built directly from resource arrays or, when expandable, loaded and expanded by
 * Audio482072_PlaylistManager. That manager's local broadcasts swap in the new Playlist, hand it
 * to the player and start a cache reconciliation pass. Playback commands go out as start intents
 * using actions taken from the player service, and the service's state, position and now-playing
 * broadcasts redraw the controls. Services and receivers are bound and registered in onStart and
 * released in onStop, so handlers test the service fields for null before use. Context-menu
 * actions also set a track as ringtone, notification or alarm sound after the needed permissions,
 * share it, manage its cached copy, or open a track-info dialog filled by background tasks.
 */
package com.ixmevan.suaraayamhutanringtones;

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

public class Audio482072 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Each of the four receivers is created and registered in onStart only while its field is
     * null, and is unregistered and nulled in onStop, so a start/stop cycle never leaves two
     * copies registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, and all receiver registration goes through it, so these receivers only
     * see broadcasts sent inside this process through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its text views
     * and onSaveInstanceState reads its scroll offset, and both skip it while it is null.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 displays. They are written by showTrackInfo, saved
     * in onSaveInstanceState and read back in onCreate, so a recreated activity can show the same
     * dialog contents without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3. It is set by the context-menu request and
     * cleared by showTrackInfo or by a cancel, and saved as GettingTrackInfo. After recreation, a
     * non-null value makes the playlist receivers reopen dialog 3 once the list arrives.
     */
    AudioItem pendingAudioItem;
    /**
     * Background task currently fetching track info, set in onPrepareDialog for dialog 3.
     * Cancelling dialog 3 or destroying the activity cancels it and nulls the field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by hasNewBadHtml to decide whether remote info is fetched.
     * Declared volatile, so a write made on one thread is seen by later reads on any other; it
     * survives recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Ringtone request parked while a permission is asked for. The code is 1 for ringtone, 2 for
     * notification or 3 for alarm, the index is the track position, and -1 in both means nothing
     * is pending. onActivityResult and onRequestPermissionsResult use them and then reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * When true, the options menu keeps the refresh item. It is set for expandable playlists and
     * saved as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a refresh animation requested before the options menu existed, and
     * onCreateOptionsMenu starts it once refreshMenuItem is found. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Stays -1 until onCreate resolves the app's theme id. Share text uses it to look up the app
     * name.
     */
    int themeId = -1;
    /**
     * The activity's copy of the track list. It can be replaced by a playlist manager broadcast,
     * or by the player's own instance when onServiceConnected finds that both describe the same
     * playlist. Code holding a reference across those events may therefore hold a replaced object.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the track resources describe a playlist that the manager must expand. It decides
     * whether the list is loaded and saved through the manager, and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or player connection starts track 0 if the player is stopped
     * or paused on another list, then clears the flag.
     */
    private boolean awaitingPlaylistRefresh;
    private int lastRotation = -1;
    /**
     * True while dialog 2 is meant to be visible, and the dialog's OK and cancel handlers clear
     * it. onCreate uses a restored true value to load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several handlers
     * compare it with the no_track string to decide whether to replace or blank the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * The accent colour tints the main controls and time labels, and the tint colour is used for
     * inactive shuffle and repeat indicators. applyThemeColors recomputes both.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop for the player
     * connection. bindPending covers the gap between bindService and that callback.
     */
    private boolean serviceBound = false;
    /**
     * Feature switches. The first four decide which actions the track context menu offers and
     * whether its handlers act; showShareAction decides whether the toolbar share item is kept.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Views are looked up lazily and cached. onStop nulls titleView and seekBar so they are found
     * again in the current layout, and updateSeekBarAndTimes looks up the seek bar on every call.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Set from the binder in cacheConnection; while it is null, context-menu cache actions fall
     * back to start intents or do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Current cache reconciliation pass. syncCache replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    private AudioService playerService;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, -1 when absent. It is
     * consumed once, by refreshList or onServiceConnected, whichever first has both a playlist and
     * a player.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean bindPending = false;
    /**
     * Handler on the thread that constructs the activity, used to post dialog work from track-info
     * results back to that thread.
     */
    private final Handler handler = new Handler();
    private static boolean isFirstLaunch;
    /**
     * Shared by all instances, created in the static initializer and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker;

    /**
     * Builds share text for one track. A titled track with metadata gets a bracketed list of
     * whichever of artist, album and year are present, separated by commas: title Dawn with no
     * artist, album Birds and year 2010 gives Dawn (Birds, 2010). A shareable item then gets a
     * space and its uri appended. Without a title the uri alone is used, and a null item inserts
     * nothing. The result is passed through the listening_to format string in every case.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String label = title + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label = label + year;
                    }
                    title = label + ")";
                }
                // The uri is appended only on the titled path, because untitled items already use
                // the uri as their text.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a ringtone, notification or alarm sound for a track once writing to external storage is
     * granted. The code and index are parked first because a grant arrives asynchronously. The
     * request uses code as its request code, and onRequestPermissionsResult maps 1, 2 and 3 back
     * to ringtone types with the parked index. When the permission is already held, it acts at
     * once and clears the parked values.
     */
    private void setRingtoneWithPermission(final int code, final int index) {
        this.pendingRequestCode = code;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises showing a rationale, the user first sees an OK/Cancel
            // prompt, and the permission is only requested after OK. Cancel, any other button or
            // dismissing the prompt drops the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the parked code, which equals the code passed in unless
                                // another request replaced it while the prompt was open.
                                ActivityCompat.requestPermissions(Audio482072.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio482072.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio482072.this.pendingRequestCode = -1;
                                Audio482072.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Audio482072.this.pendingRequestCode = -1;
                                Audio482072.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Audio482072.this.pendingRequestCode = -1;
                        Audio482072.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale is needed, so the permission is requested directly and the work
                // resumes in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, code);
            }
            // Returns without setting anything. The parked code and index stay set until the
            // permission result comes back.
            return;
        }
        // Codes outside 1 to 3 set nothing but still clear the parked values below.
        switch (code) {
            case 1: {
                this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Audio482072_PlaylistManager, as a started service, to load this screen's playlist file,
     * passing the age limit in milliseconds. The answer returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED local broadcast to PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED
     * triggers expandPlaylist. onCreate passes one day, or 0 when a track-info dialog is being
     * restored; onRestart passes one day.
     */
    private void loadPlaylistIfStale(final long maxAge) {
        final Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.Audio482072.PlaylistManager.action.LOAD", null, this, Audio482072_PlaylistManager.class);
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", "Audio482072_playlist.json");
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Final step of a track-info fetch. It clears the task and pending item at once, then posts
     * the rest to the handler, which removes progress dialog 3, fills the dialog 2 fields and
     * shows that dialog. With real listener stats, the title gets two line breaks and the stream's
     * song title appended, and the stream section lists status, current and unique listeners,
     * peak, maximum and bitrate. Artist, album and year are blanked, so those sections stay
     * hidden.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats metaData) {
        this.trackInfoTask = null;
        this.pendingAudioItem = null;
        if (this.handler == null) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Audio482072.this.removeDialog(3);
                // ListenerStats.empty() is handled like null: only the item's own title is used,
                // with no stream section.
                if (metaData != null && metaData != ListenerStats.empty()) {
                    final String newline = System.getProperty("line.separator");
                    if (metaData.getSongTitle().length() > 0) {
                        Audio482072.this.trackInfoTitle = item.title + newline + newline + metaData.getSongTitle();
                    }
                    else {
                        Audio482072.this.trackInfoTitle = item.title;
                    }
                    // Any non-zero streamStatus counts as online.
                    String text = Audio482072.this.getString((metaData.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    text = text + newline + Audio482072.this.getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners);
                    text = text + newline + Audio482072.this.getString(R.string.metadata_peak_listeners, metaData.peakListeners);
                    text = text + newline + Audio482072.this.getString(R.string.metadata_max_listeners, metaData.maxListeners);
                    text = text + newline + Audio482072.this.getString(R.string.metadata_bitrate, metaData.bitrate);
                    Audio482072.this.trackInfoShoutcast = text;
                }
                else {
                    Audio482072.this.trackInfoTitle = item.title;
                    Audio482072.this.trackInfoShoutcast = "";
                }
                Audio482072.this.trackInfoArtist = "";
                Audio482072.this.trackInfoAlbum = "";
                Audio482072.this.trackInfoYear = "";
                Audio482072.this.trackInfoDescription = item.description;
                // A new info dialog starts scrolled to the top; only a dialog restored by onCreate
                // reuses a saved offset.
                Audio482072.this.trackInfoScrollY = 0;
                Audio482072.this.showingTrackInfo = true;
                // showDialog runs onPrepareDialog, which copies these fields into the dialog's
                // views.
                Audio482072.this.showDialog(2);
                Audio482072.this.hasNewBadHtml(item.uri);
            }
        });
    }

    // Steps of the track-info callbacks that fill dialog 2.
    void clearTrackInfoTask() {
        this.trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    void clearPendingTrackInfo() {
        this.pendingAudioItem = null;
    }

    /**
     * Recolours the shuffle button for a mode. Sequential sets the shuffle icon with the muted
     * tint, shuffle keeps the current icon and uses the accent colour, and any other value resets
     * to the tinted icon.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the player's, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and optionally shows a toast. getShuffleMode
     * reads the stored value first, so later menus, toggles and new playlists pick up the mode
     * saved here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playerPlaylist;
        if (this.playerService != null) {
            playerPlaylist = this.playerService.getPlaylist();
        }
        else {
            playerPlaylist = null;
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            // The player's list is shuffled only when hasSameOrder says it differs from the
            // activity's. When the orders match, the player keeps the order just produced for the
            // activity's list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playerPlaylist.hasSameOrder(this.playlist))) {
                playerPlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the change before returning, so the next read of the preference
                // sees it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Picks an icon and colour for a repeat mode. Off shows the plain repeat icon in the muted
     * tint, one-track shows the repeat-one icon in the accent colour, and all-tracks shows the
     * plain icon in the accent colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the player service and the activity's playlist, redraws the
     * indicator and stores the mode under REPEAT_MODE, which getRepeatMode reads first. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.playerService != null) {
            this.playerService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell the two apart by the which
     * argument. The cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(final String prompt, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();
        dialog.show();
    }

    /**
     * Pause is shown and play hidden only when the caller reports playing or preparing and the
     * player is on this screen's playlist, so playback of another list shows play here. When both
     * buttons exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(final boolean isPlayingOrIsPreparing) {
        final boolean isPlaying = isPlayingOrIsPreparing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml. While lastBadHtml is null, any
     * non-null url counts as new.
     */
    private boolean hasNewBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Hands a newly loaded or expanded playlist to the player while keeping its place. If the
     * player's list does not match the activity's old one, a different playlist leaves the player
     * untouched. The same playlist has its current track found in the new list, first by item and
     * then by uri, and made current there. For example, a player on index 4 whose item now sits at
     * index 2 moves to index 2. Playback state is copied across before the list is set with start
     * position 0.
     */
    private void syncPlayerPlaylist(final Playlist newPlaylist) {
        if (this.playerService != null && newPlaylist != null) {
            final Playlist currentPlaylist = this.playerService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkIntegrity();
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    // The player's stored index is trusted only while its item is still the
                    // service's current item; otherwise the search uses the service's current
                    // item.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), this.playerService.getCurrentItem())) {
                        final AudioItem playingOrLastPlayedTrack = this.playerService.getCurrentItem();
                        if (playingOrLastPlayedTrack != null) {
                            currentTrackIndex = newPlaylist.indexOf(playingOrLastPlayedTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(playingOrLastPlayedTrack.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                newPlaylist.playerState = this.playerService.getPlaybackState();
            }
            // Also reached when the player had no playlist, and then no index or state is carried
            // over.
            this.playerService.setPlaylist(newPlaylist);
            this.playerService.startPosition = 0;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the previous one instead of queuing.
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Asks the user to allow system settings changes before a sound can be set, parking the
     * request as setRingtoneWithPermission does. OK opens the system manage-write-settings page
     * for this package with request code 50. onActivityResult then retries the parked request if
     * the permission is now held. Cancel or dismissing drops it.
     */
    private void requestWriteSettingsPermission(final int code, final int index) {
        this.pendingRequestCode = code;
        this.pendingTrackIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixmevan.suaraayamhutanringtones"));
                        Audio482072.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio482072.this.pendingRequestCode = -1;
                        Audio482072.this.pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        Audio482072.this.pendingRequestCode = -1;
                        Audio482072.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Audio482072.this.pendingRequestCode = -1;
                Audio482072.this.pendingTrackIndex = -1;
            }
        });
    }

    private void setTotalTimeText(final String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Derives the control colours. An argument of -1 means the toolbar theme's primary text colour
     * is used, and without that theme attribute the previous accent colour stays. The tint colour
     * becomes the theme's secondary text colour, or the accent when there is no toolbar theme.
     * onCreate calls this with -1, and onToolbarSwatchReady calls it with the swatch colour.
     */
    private void applyThemeColors(final int accentColor) {
        if (accentColor == -1) {
            final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getTheme(this, toolbarThemeResId));
            }
        }
        else {
            this.accentColor = accentColor;
        }
        this.tintColor = this.accentColor;
        final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getTheme(this, toolbarThemeResId), this.accentColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        final TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the muted tint, and their mode indicators recolour them when
        // the mode is active.
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index names
     * a track, the track is not live and, for a ringtone, that the device has telephony. Each
     * failure shows a long toast and stops. Otherwise SetRingtoneService is started with the item,
     * the playlist folder and the type, and its RINGTONE_SET or ERROR broadcast reaches
     * SetRingtoneReceiver.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            final String message = this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(index)) {
            audioItem = this.playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLive()) {
            final String message = this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds can still be set on devices without telephony; only the
        // call ringtone is refused.
        if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    private void setCurrentTimeText(final String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Makes a track current and asks the player to play it. The activity playlist's current index
     * changes first, even when the player is not yet bound, so the list shows the selection. The
     * row's item is checked through the adapter. The service then receives this playlist with
     * start position 0 and autoplay off, followed by a play intent carrying the position as
     * TRACK_INDEX.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (this.playerService == null) {
            return;
        }
        this.playerService.setPlaylist(this.playlist);
        this.playerService.startPosition = 0;
        this.playerService.setAutoPlay(false);
        final Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", index);
        this.startService(intent);
        // Drops the cached title view so that the next setTrackTitle looks it up again.
        this.titleView = null;
        // bindPending stops onStart from binding a second time before onServiceConnected runs.
        if (!this.serviceBound) {
            this.bindPending = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // Already bound, so the seek bar, times and buttons are refreshed now instead of in
            // the connection callback.
            this.updateSeekBarAndTimes();
        }
    }

    /**
     * Returns the analytics event name audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts, and any other value
     * throws IllegalArgumentException. setRingtone is only called with the three types handled
     * here.
     */
    private String getTypeLabel(final int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(stringId);
    }

    /**
     * Stores the text in statusText before touching the view, so the text is kept, and saved
     * across recreation, even when the title view is not found.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays. A
     * Playlist carrying this screen's id, the stored shuffle and repeat modes and this class name
     * is registered with setCurrentPlaylist first. The EXPAND intent then names the four arrays
     * and the file to save to afterwards. The refresh animation runs until PLAYLIST_EXPANDED, an
     * ERROR_EXPANDING status or onStop.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.Audio482072.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio482072_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio482072/playlist_4";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio482072_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482072_track_files);
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482072_track_titles);
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482072_track_descriptions);
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482072_track_types);
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", "Audio482072_playlist.json");
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the first call creates the adapter, later calls hand it the new
     * playlist, and the saved scroll position is restored. With a playlist and a bound player it
     * may start playback. A pending AutoPlayTrack plays only if the player is stopped, or paused
     * on a different playlist, and is consumed either way. For example, launching with
     * AutoPlayTrack 3 while this list is paused leaves it paused and resets the request to -1.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio482072));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.playerService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean isPlayingCurrentTrackList = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                if (this.playerService.isStopped() || (this.playerService.isPaused() && !isPlayingCurrentTrackList)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without autoplay, track 0 starts only when a playlist refresh is awaited, under
                // the same stopped-or-paused-elsewhere check.
                if (!this.awaitingPlaylistRefresh) {
                    return;
                }
                final boolean isPlayingCurrentTrackList = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                if (this.playerService.isStopped() || (this.playerService.isPaused() && !isPlayingCurrentTrackList)) {
                    this.playTrackAt(0);
                }
            }
            this.awaitingPlaylistRefresh = false;
        }
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list scroll position and player
     * state go to the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixmevan.suaraayamhutanringtones.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. A missing key already yields OFF, so the playlist and service
     * fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.playerService != null) {
                repeatMode = this.playerService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: stored value, then playlist, then player service, then
     * sequential. A missing key already yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.playerService != null) {
                shuffleMode = this.playerService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to the top when nothing
     * was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible and the layout
     * manager reports -1. It also saves the playlist's player state and current index. Called from
     * onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns the seek bar and current-time label to the start, as after a stop.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * True only when the bound player holds this screen's playlist; it says nothing about whether
     * anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.playerService != null && this.playlist != null && this.playlist.isSamePlaylist(this.playerService.getPlaylist());
    }

    /**
     * Below API level 23, VERSION_CODES.M, writing system settings needs no runtime grant, so this
     * reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony, and only PHONE_TYPE_NONE counts
     * as none.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Compares with the MEDIA_MOUNTED state string, so read-only or removed storage fails the
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a busy indicator. If onCreateOptionsMenu has not
     * yet found the item, the request is kept in progressPending and started there.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        }
        else {
            this.progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons for the player's state. When the
     * player is on this playlist and prepared, the bar's maximum becomes the duration and its
     * progress the position, both in the service's units, with -1 shown as 0:00. While playing,
     * progressRunnable is posted to run one second later. Otherwise the bar is disabled, both
     * times read 0:00 under the no_track title, blinking stops and the rows are redrawn.
     */
    private void updateSeekBarAndTimes() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.playerService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.playerService.isPrepared()) {
                this.seekBar.setMax(this.playerService.getDuration());
                // The player's now-playing text replaces the title only when no title is shown yet
                // or the title reads no_track, so an error or other text set by a broadcast stays.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.playerService.getNowPlayingText());
                }
                final int position = this.playerService.getPosition();
                String positionText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    positionText = TimeFormat.format(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    positionText = "0:00";
                }
                this.setCurrentTimeText(positionText);
                final int duration = this.playerService.getDuration();
                String durationText;
                if (duration != -1) {
                    durationText = TimeFormat.format(duration);
                }
                else {
                    durationText = "0:00";
                }
                this.setTotalTimeText(durationText);
                if (this.playerService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on every call. Only user drags act; they seek the player
            // only while it is on this playlist, and the time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio482072.this.playerService != null) {
                        if (Audio482072.this.isPlayingCurrentPlaylist()) {
                            Audio482072.this.playerService.seekTo(progress);
                        }
                        Audio482072.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.playerService.isPlaying());
        }
        else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.showCurrentTimeView();
            // Redraws every row against the idle state.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void syncCache() {
        // A pass still running is cancelled, so only the newest one redraws the list.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        // The task reaches the playlist and both services through this reference.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * Registers the activity's playlist as the manager's current playlist, then asks the manager
     * to save it to this screen's file. Completion returns as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.Audio482072.PlaylistManager.action.SAVE", null, this, Audio482072_PlaylistManager.class);
        intent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", "Audio482072_playlist.json");
        Audio482072_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Redraws both mode buttons from the stored modes, through getShuffleMode and getRepeatMode.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Ends the pause blink and leaves the time label visible. Nothing happens until
     * setCurrentTimeText has cached the view.
     */
    private void showCurrentTimeView() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the tapped row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Menu item ids are track positions and groups are actions (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11-19 cache and playback). onContextItemSelected relies on
     * both.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for rows that have an item; other rows get a generic
            // header.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (this.allowRingtone && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.allowNotification) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.allowAlarm) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.allowShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Groups 11-19 manage the cached copy and the playback of the track, each offered under
        // the checks its handler makes. Cancel needs a queued or running download.
        final String uri = this.playlist.getUri(position);
        // The cache state is NONE when the cache service is not bound or has no entry for this
        // uri.
        final CacheItem.CacheState cacheState = (this.cacheService != null && this.cacheService.contains(uri)) ? this.cacheService.getItem(uri).state : CacheItem.CacheState.NONE;
        // A true isCurrent implies a bound player, which the playerService calls below rely on.
        final boolean isCurrent = this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position);
        if (item != null && item.isDownloadable() && !item.type.isLive()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
        }
        // A paused current track offers Resume, and a stopped current track or any other row
        // offers Play. A playing current track offers neither, only Pause.
        if (isCurrent && this.playerService.isPaused()) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        }
        else if (!isCurrent || this.playerService.isStopped()) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (isCurrent && this.playerService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (isCurrent && !this.playerService.isStopped()) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // && binds tighter than ||, so Restart appears for the current track, or for any track
        // with a cache entry while both services are bound.
        if (isCurrent || this.playerService != null && this.cacheService != null && this.cacheService.contains(uri)) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        // Delete needs a cached file, not just a cache entry.
        if (this.cacheService != null && this.cacheService.isCached(uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio482072_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio482072.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings page opened by
     * requestWriteSettingsPermission. If the permission is now held and a request is parked, it is
     * replayed through setRingtoneWithPermission, which may still ask for storage permission;
     * otherwise the parked request is dropped. Every result then goes on to the base class.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                }
                else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                    break;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the service this playlist and starts its current track;
     * pause and stop send the service's own actions. Previous and next command the service only
     * when it is on this playlist. Otherwise they move the playlist's current index and redraw the
     * list without starting playback. Shuffle toggles, and repeat cycles off, one track, all
     * tracks, then off again.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        if (viewId == R.id.play) {
            if (this.playerService != null) {
                this.playerService.setPlaylist(this.playlist);
                this.playerService.startPosition = 0;
                final Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
                // Without a playlist, the index sent is 0.
                intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (this.playerService != null) {
                final Intent intent = new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass());
                this.startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (this.playerService != null) {
                final Intent intent = new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass());
                this.startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(this.playerService.getPreviousAction(), null, this, this.playerService.getClass());
                this.startService(intent);
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass());
                this.startService(intent);
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Reads the stored mode, the same value the indicator was drawn from.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {}
            }
        }
    }

    /**
     * Carries out a track context-menu action. The item id is the track position and the group id
     * is the action, as set in onCreateItemContextMenu. Id -1 and unknown groups go to the base
     * class, and every known group returns true, even when its action is switched off or fails.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int menuId = item.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // Without write-settings permission the system page is requested first; with it,
                // the storage-permission flow follows.
                if (this.allowRingtone && this.canWriteSettings()) {
                    this.setRingtoneWithPermission(1, menuId);
                }
                else if (this.allowRingtone) {
                    this.requestWriteSettingsPermission(1, menuId);
                }
                return true;
            }
            case 2: {
                if (this.allowNotification && this.canWriteSettings()) {
                    this.setRingtoneWithPermission(2, menuId);
                }
                else if (this.allowNotification) {
                    this.requestWriteSettingsPermission(2, menuId);
                }
                return true;
            }
            case 3: {
                if (this.allowAlarm && this.canWriteSettings()) {
                    this.setRingtoneWithPermission(3, menuId);
                }
                else if (this.allowAlarm) {
                    this.requestWriteSettingsPermission(3, menuId);
                }
                return true;
            }
            case 4: {
                if (this.allowShare) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(menuId);
                        if (audioItem != null) {
                            // Builds the same text as the toolbar share uses when no player is
                            // prepared.
                            String shareText = this.buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(menuId);
                    if (audioItem != null) {
                        this.pendingAudioItem = audioItem;
                        // Dialog 3 is the progress dialog, and its onPrepareDialog starts the
                        // fetch for pendingAudioItem.
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem audioItem = this.playlist.getItem(menuId);
                if (audioItem == null) {
                    return true;
                }
                // Download and play. A PendingIntent for the player's PLAY action carries the
                // track position, player type 0, the playlist id, the manager's action prefix, the
                // title if any, and a nested PendingIntent that loads this screen's playlist file.
                // It goes to the bound cache service's download call. Without a binding, it
                // travels in the AUTOPLAY_INTENT extra of a DOWNLOAD start intent with AUTOPLAY
                // true.
                if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    // Separate IdGenerator request codes keep the two PendingIntents from matching
                    // earlier ones, which with flags 0 would return the existing PendingIntent
                    // with its old extras.
                    final int pendingIntentId = IdGenerator.next();
                    final Playlist autoPlaylist = this.playlist;
                    final String trackTitle = audioItem.title;
                    final Intent playIntent = new Intent("com.ixmevan.suaraayamhutanringtones.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", menuId);
                    playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
                    if (autoPlaylist != null) {
                        playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_ID", autoPlaylist.id);
                    }
                    playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio482072_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TITLE", trackTitle);
                    }
                    final Intent loadIntent = Audio482072_PlaylistManager.createLoadIntent(this, "Audio482072_playlist.json");
                    playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    final PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (this.cacheService != null) {
                        this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                    }
                    else {
                        final Intent downloadIntent = new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                        this.startService(downloadIntent);
                    }
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                return true;
            }
            case 12: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem audioItem = this.playlist.getItem(menuId);
                if (audioItem == null) {
                    return true;
                }
                if (!audioItem.isDownloadable() || audioItem.type.isLive()) {
                    return true;
                }
                // Without a binding, the cache service is started with a DOWNLOAD intent whose
                // AUTOPLAY false means download only.
                if (this.cacheService == null) {
                    final Intent downloadIntent = new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                else {
                    this.cacheService.download(audioItem.uri);
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound service; there is no start-intent path for it.
                if (this.playlist == null || this.cacheService == null) {
                    return true;
                }
                final AudioItem audioItem = this.playlist.getItem(menuId);
                if (audioItem != null) {
                    this.cacheService.cancelDownload(audioItem.uri);
                }
                return true;
            }
            // Play and Resume share one path, playTrackAt, which sends the play action for that
            // position.
            case 15:
            case 14: {
                this.playTrackAt(menuId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                boolean shouldPause = false;
                // Pause, like Stop below, acts only when the chosen row is the player's current
                // track on this playlist. Start position 0 and autoplay off are set before the
                // service intent.
                if (this.playerService != null && this.playlist != null && this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(menuId)) {
                    shouldPause = true;
                }
                if (shouldPause) {
                    this.playerService.startPosition = 0;
                    this.playerService.setAutoPlay(false);
                    final Intent intent = new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass());
                    this.startService(intent);
                }
                return true;
            }
            case 17: {
                boolean shouldStop = false;
                if (this.playerService != null && this.playlist != null && this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(menuId)) {
                    shouldStop = true;
                }
                if (shouldStop) {
                    this.playerService.startPosition = 0;
                    this.playerService.setAutoPlay(false);
                    final Intent intent = new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass());
                    this.startService(intent);
                }
                return true;
            }
            case 18: {
                if (this.playerService == null || this.playlist == null) {
                    return true;
                }
                boolean handled = false;
                // For the current track, Restart seeks the player to 0. For any row with a bound
                // cache service, the service gets setSize 0 for the row's uri. The rows are then
                // redrawn.
                if (this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(menuId)) {
                    handled = true;
                    this.playerService.startPosition = 0;
                    this.playerService.setAutoPlay(false);
                    this.playerService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setSize(this.playlist.getUri(menuId), 0);
                    }
                }
                else if (this.cacheService != null) {
                    handled = true;
                    this.cacheService.setSize(this.playlist.getUri(menuId), 0);
                }
                if (handled) {
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem audioItem = this.playlist.getItem(menuId);
                if (audioItem != null) {
                    // Without a binding, deletion goes through a DELETE start intent.
                    if (this.cacheService == null) {
                        final Intent deleteIntent = new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                    }
                    else {
                        this.cacheService.delete(audioItem.uri);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Builds the screen and decides how the playlist arrives. After wiring the controls and
     * restoring dialog, title and refresh state, one of three paths runs. It leaves an in-progress
     * manager load to finish, or asks the manager to load an expandable playlist, or builds a
     * fixed playlist from the resource arrays and shows it. Services are not yet bound, so
     * playback work waits for onStart and the connection callbacks.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio482072_activity_title);
        final ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            musicControlsStub.setInflatedId(View.NO_ID);
            final View stubView = musicControlsStub.inflate();
            if (stubView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so layout can skip remeasuring it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppInfo.getThemeId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress also counts as pending track info.
            if (this.pendingAudioItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent callingIntent = this.getIntent();
        if (callingIntent != null) {
            // Consumed later by refreshList or onServiceConnected.
            this.autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }
        this.awaitingPlaylistRefresh = false;
        // When the manager is already loading for this screen, its broadcast delivers the
        // playlist, so only the flags and the spinner are restored here.
        if (!Audio482072_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio482072_track_types, R.array.Audio482072_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // Restored track-info state asks for a zero age limit.
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }
                this.loadPlaylistIfStale(maxAge);
            }
            else {
                // A fixed playlist is built at once from the four arrays with the stored modes.
                // refreshList runs before the player is bound, so any autoplay waits for
                // onServiceConnected.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio482072/playlist_4";
                final Playlist.PlaylistBuilder playlistBuilder = builder.withTracks(this, R.array.Audio482072_track_files, R.array.Audio482072_track_titles, R.array.Audio482072_track_descriptions, R.array.Audio482072_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio482072_track_types, R.array.Audio482072_track_files);
                // Only a fresh start recomputes these; after recreation the saved flags stand.
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio482072_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // With -1, colours come from the toolbar theme until a swatch arrives.
        this.applyThemeColors(-1);
    }

    /**
     * Background pass that reconciles the cache service's per-track entries with files on disk and
     * with the player's state, returning whether any entry changed. Each loop checks isCancelled,
     * so a pass replaced by syncCache or cancelled by onStop ends early. onPostExecute redraws the
     * list only for an uncancelled pass that changed something.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio482072 activity;

        @Override
        protected final Object doInBackground(final Object... arguments) {
            boolean listChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both flags are read once per pass. allowAutoCache enters every file check below,
                // so with caching off every cached entry is unmarked and every DOWNLOADED entry
                // falls back to NONE.
                final boolean allowAutoCache = CachePrefs.isCacheEnabled();
                final boolean allowAutoPrefetch = CachePrefs.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // On another playlist the current item is AudioItem.empty(), and samePlaylist
                    // being false keeps every row out of the state update at the end of the loop.
                    final AudioItem playingOrLastPlayedItem = samePlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    for (int trackCount = activity.playlist.size(), i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean pointToSameTrack = item.isSameAs(playingOrLastPlayedItem);
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached entry with a blank file name or a missing file is
                                    // unmarked.
                                    boolean fileExists = allowAutoCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setCached(uri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached if its file exists;
                                    // otherwise the entry resets to NONE. The list counts as
                                    // changed either way.
                                    boolean downloaded = allowAutoCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (downloaded) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued tracks that are downloadable and
                                // not live are passed to download.
                                if (allowAutoPrefetch && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming that is not the
                                    // player's current track on this playlist is set to STOPPED.
                                    if (!samePlaylist || !pointToSameTrack) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // The player's current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused, and a stopped player leaves it as
                            // it is. For example, a streamed track playing on this list becomes
                            // STREAMING.
                            if (samePlaylist && pointToSameTrack) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the file checks run, and playing states are left
                    // as they are.
                    for (int trackCount = activity.playlist.size(), i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean downloaded = allowAutoCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!downloaded) {
                                        activity.cacheService.setCached(uri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = allowAutoCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (downloaded) {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return listChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // The Boolean returned by doInBackground; true means at least one entry changed.
            final Boolean listChanged = (Boolean) o;
            if (!isCancelled()) {
                if (listChanged && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager broadcasts. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, sync it to the player, redraw and sync the cache. NOT_LOADED
     * starts an expansion, an ERROR with status ERROR_EXPANDING stops the spinner, and SAVED needs
     * no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixmevan.suaraayamhutanringtones.Audio482072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when the player is bound and
                // either has no playlist or holds the same playlist as the old one.
                boolean wasPlayingCurrentPlaylist = Audio482072.this.playerService != null && (Audio482072.this.playerService.getPlaylist() == null || Audio482072.this.playerService.getPlaylist().isSamePlaylist(Audio482072.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio482072.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio482072.this.getShuffleMode();
                final Playlist newPlaylist = Audio482072_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio482072.this.playlist = newPlaylist;
                    // The stored modes override whatever modes the loaded playlist carried.
                    Audio482072.this.playlist.repeatMode = repeatMode;
                    Audio482072.this.playlist.shuffleMode = shuffleMode;
                    Audio482072.this.syncPlayerPlaylist(Audio482072.this.playlist);
                    Audio482072.this.refreshList();
                    Audio482072.this.updateModeIndicators();
                    // a track info fetch restored before the list came starts now
                    if (Audio482072.this.pendingAudioItem != null && Audio482072.this.trackInfoTask == null) {
                        Audio482072.this.showDialog(3);
                    }
                    // LOADED saves the playlist back through the manager, whereas the EXPAND
                    // request carries SAVE_AFTER_EXPANDING instead.
                    Audio482072.this.savePlaylist();
                    if (wasPlayingCurrentPlaylist) {
                        Audio482072.this.playerService.setPlaylist(Audio482072.this.playlist);
                        Audio482072.this.playerService.startPosition = 0;
                    }
                    Audio482072.this.updateSeekBarAndTimes();
                    // A paused player on this list starts the time blink again.
                    if (Audio482072.this.playerService != null && Audio482072.this.isPlayingCurrentPlaylist() && Audio482072.this.playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio482072.this.startTimeBlinking();
                    }
                    Audio482072.this.syncCache();
                }
            }
            else if ("com.ixmevan.suaraayamhutanringtones.Audio482072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so one is built from the resources.
                Audio482072.this.expandPlaylist();
            }
            else if ("com.ixmevan.suaraayamhutanringtones.Audio482072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingCurrentPlaylist = Audio482072.this.playerService != null && (Audio482072.this.playerService.getPlaylist() == null || Audio482072.this.playerService.getPlaylist().isSamePlaylist(Audio482072.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio482072.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio482072.this.getShuffleMode();
                final Playlist newPlaylist = Audio482072_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio482072.this.playlist = newPlaylist;
                    Audio482072.this.playlist.repeatMode = repeatMode;
                    Audio482072.this.playlist.shuffleMode = shuffleMode;
                    Audio482072.this.syncPlayerPlaylist(Audio482072.this.playlist);
                    Audio482072.this.refreshList();
                    Audio482072.this.updateModeIndicators();
                    // a track info fetch restored before the list came starts now
                    if (Audio482072.this.pendingAudioItem != null && Audio482072.this.trackInfoTask == null) {
                        Audio482072.this.showDialog(3);
                    }
                    if (wasPlayingCurrentPlaylist) {
                        Audio482072.this.playerService.setPlaylist(Audio482072.this.playlist);
                        Audio482072.this.playerService.startPosition = 0;
                    }
                    Audio482072.this.syncCache();
                }
                // Stops the spinner even when the manager had no playlist to return.
                Audio482072.this.stopRefreshAnimation();
            }
            else if ("com.ixmevan.suaraayamhutanringtones.Audio482072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.ixmevan.suaraayamhutanringtones.Audio482072.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio482072.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each of the nine cache broadcasts registered in onStart triggers a full pass, and syncCache
     * cancels a pass that is still running.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Audio482072.this.syncCache();
        }
    }

    /**
     * Player connection. The binder is a ServiceBinder, and its serviceRef.get() supplies the
     * service, which may be null. The callback redraws the controls and then reconciles playlists.
     * A missing or empty player playlist receives the activity's. The same playlist makes the
     * activity adopt the player's instance, so both share one current index and state, and a
     * different playlist is left in the player. It then syncs the cache and runs any pending
     * autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio482072.this.playerService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio482072.this.serviceBound = true;
            Audio482072.this.updateSeekBarAndTimes();
            if (Audio482072.this.playerService != null && Audio482072.this.isPlayingCurrentPlaylist() && Audio482072.this.playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio482072.this.startTimeBlinking();
            }
            if (Audio482072.this.playlist != null && Audio482072.this.playerService != null) {
                final Playlist playerPlaylist = Audio482072.this.playerService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    Audio482072.this.playerService.setPlaylist(Audio482072.this.playlist);
                    Audio482072.this.playerService.startPosition = 0;
                    Audio482072.this.playerService.setAutoPlay(false);
                }
                else if (Audio482072.this.playlist.isSamePlaylist(playerPlaylist)) {
                    Audio482072.this.playlist = playerPlaylist;
                    Audio482072.this.playerService.startPosition = 0;
                    Audio482072.this.playerService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)Audio482072.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }
                Audio482072.this.syncCache();
                // Autoplay runs here when refreshList ran before binding, since refreshList cannot
                // start playback without a player.
                if (Audio482072.this.autoPlayTrack >= 0) {
                    Audio482072.this.playTrackAt(Audio482072.this.autoPlayTrack);
                    Audio482072.this.autoPlayTrack = -1;
                    Audio482072.this.awaitingPlaylistRefresh = false;
                }
                else if (Audio482072.this.awaitingPlaylistRefresh) {
                    Audio482072.this.playTrackAt(0);
                    Audio482072.this.awaitingPlaylistRefresh = false;
                }
            }
            Audio482072.this.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Audio482072.this.serviceBound = false;
        }
    };
    /**
     * Cache connection. It takes the service from the binder, passes it audio_cache.dat and then
     * Audio482072_cache.dat, and starts a sync. Disconnection clears the bound flag and
     * cacheBinding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio482072.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio482072.this.cacheBound = true;
            Audio482072.this.cacheService.setCurrentItem("audio_cache.dat");
            Audio482072.this.cacheService.mergeAndDelete("Audio482072_cache.dat");
            Audio482072.this.syncCache();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Audio482072.this.cacheBound = false;
            Audio482072.this.cacheBinding = null;
        }
    };
    // Toggles the current-time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio482072.this.currentTimeView != null) {
                // timeBlinkVisible starts false, so the first tick hides the label and each later
                // tick flips it.
                if (Audio482072.this.timeBlinkVisible) {
                    Audio482072.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio482072.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio482072.this.timeBlinkVisible = !Audio482072.this.timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible = false;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixmevan.suaraayamhutanringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the player holds this screen's
     * playlist; all other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio482072.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixmevan.suaraayamhutanringtones.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.STATE");
                intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
                // Stopped resets progress, shows play, ends blinking and blanks a real title.
                // Paused shows play and blinks the time. Preparing shows the now-playing text, the
                // pause button and zero progress, and Playing does a full redraw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped: {
                        Audio482072.this.resetProgress();
                        Audio482072.this.updatePlayPauseButtons(false);
                        Audio482072.this.showCurrentTimeView();
                        // A title that already reads no_track is kept.
                        if (Audio482072.this.statusText != null && !Audio482072.this.statusText.equals(Audio482072.this.getString(R.string.no_track))) {
                            Audio482072.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    case Paused: {
                        Audio482072.this.updatePlayPauseButtons(false);
                        Audio482072.this.startTimeBlinking();
                        break;
                    }
                    case Preparing: {
                        if (Audio482072.this.playerService != null) {
                            Audio482072.this.setTrackTitle(Audio482072.this.playerService.getNowPlayingText());
                        }
                        Audio482072.this.updatePlayPauseButtons(true);
                        Audio482072.this.showCurrentTimeView();
                        if (Audio482072.this.seekBar != null) {
                            Audio482072.this.seekBar.setProgress(0);
                        }
                        Audio482072.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Audio482072.this.updateSeekBarAndTimes();
                        Audio482072.this.updatePlayPauseButtons(true);
                        Audio482072.this.showCurrentTimeView();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows.
                final RecyclerView.Adapter adapter = Audio482072.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixmevan.suaraayamhutanringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio482072.this.seekBar != null) {
                    // The extra is named in milliseconds, and a missing extra gives 0.
                    final int progressMsecs = intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.extra.SEEK_POSITION", 0);
                    Audio482072.this.seekBar.setProgress(progressMsecs);
                    Audio482072.this.setCurrentTimeText(TimeFormat.format(progressMsecs));
                }
            }
            else if ("com.ixmevan.suaraayamhutanringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked when the player is stopped
                // and the title shows something other than no_track, matching the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio482072.this.getString(R.string.no_track);
                }
                else if (Audio482072.this.playerService != null && Audio482072.this.playerService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio482072.this.statusText != null && !Audio482072.this.statusText.equals(Audio482072.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio482072.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.ixmevan.suaraayamhutanringtones.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.ixmevan.suaraayamhutanringtones.broadcast.ERROR".equals(action)) {
                // Errors appear in the title line; a missing message leaves the title unchanged.
                final String errorMessage = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio482072.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Updates the bar and time label once, then reposts itself one second later while the player
     * is playing. It stops when playback stops, or when onStop has cleared seekBar or onDestroy
     * has cleared playerService.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (playerService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            final int position = playerService.getPosition();
            String timeText;
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormat.format(position);
            }
            else {
                // SeekBar clamps progress into its range, so -1 shows as 0.
                seekBar.setProgress(position);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);
            if (playerService.isPlaying()) {
                seekBar.postDelayed(Audio482072.this.progressRunnable, 1000L);
            }
        }
    };

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 is the indeterminate progress dialog shown
     * while info is fetched. Each is created once and then refreshed by onPrepareDialog on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // OK and cancel both mark the info dialog as closed, so it is not restored
                        // after recreation.
                        Audio482072.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Audio482072.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling cleans up only while a fetch is running. The task is
                        // cancelled, the pending item dropped and the dialog removed, so the next
                        // request builds a fresh one.
                        if (Audio482072.this.trackInfoTask != null) {
                            Audio482072.this.trackInfoTask.cancel(true);
                            Audio482072.this.trackInfoTask = null;
                            Audio482072.this.pendingAudioItem = null;
                            Audio482072.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * When enabled, share is forced to show as an action. The refresh item exists only while
     * needRefresh is set, and a refresh requested before the menu existed starts its spinner now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops references before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingAudioItem = null;
        this.playerService = null;
        // A paused track's time blink ends with the screen.
        this.blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Repeat items act only when a playlist exists. Shuffle items act either way but leave handled
     * false, so the base class also sees them. Refresh saves the scroll position and re-expands.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Share prefers the player's now-playing text whenever the player is prepared, even
            // for another playlist, plus the current item's uri when shareable. With no prepared
            // player it uses this playlist's current item, and with neither it uses the app name.
            // For example, a prepared player showing no_track with an item that is not shareable
            // gives the app-name text.
            case R.id.share: {
                String shareText = "";
                if (this.playerService != null && this.playerService.isPrepared()) {
                    final String title = this.playerService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = this.playlist.getCurrentItem();
                    shareText = this.buildNowPlayingText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.playerService != null) {
                    final Intent intent = new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            // Shows the no_current_track toast in every case.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen goes to the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skipped when the info is not marked as showing or its view does not exist yet.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String title;
                // An empty title falls back to track_has_no_title.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    title = this.trackInfoTitle;
                }
                else {
                    title = this.getString(R.string.track_has_no_title);
                }
                titleView.setText(title);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each section shows its heading, divider and text only when its text is non-empty,
            // and otherwise hides all three. Album, year, stream and description below follow the
            // same rule.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(this.trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(this.trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(this.trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(this.trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(this.trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out the
                        // restored text.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio482072.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts a fetch for pendingAudioItem; with no item, a runnable reports that
            // the info could not be loaded.
            final AudioItem item = this.pendingAudioItem;
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new UnableToLoadTrackInfoRunnable(this));
                }
                return;
            }
            // Live streams fetch remote listener info when hasNewBadHtml reports the uri as new;
            // otherwise the dialog shows at once with empty stats.
            if (item.type.isLive()) {
                if (this.hasNewBadHtml(item.uri)) {
                    this.pendingAudioItem = item;
                    final RemoteInfoTask.TrackCallback streamListener = new TrackInfoCallback(this, item);
                    final RemoteInfoTask downloader = new RemoteInfoTask(streamListener);
                    this.trackInfoTask = downloader;
                    downloader.execute(item.uri);
                    return;
                }
                this.showTrackInfo(item, ListenerStats.empty());
                return;
            }
            this.pendingAudioItem = item;
            final DialogCallback fileListener = new TrackInfoDialogCallbackAudio482072(this, item);
            // Assets are opened from the app's assets under the playlist folder. Folder tracks and
            // uri dawn.mp3 give tracks/dawn.mp3, and a null or empty folder gives the uri alone.
            if (item.isAsset()) {
                // Restored after a rotation before the list has come back: the fetch starts once
                // it has.
                if (this.playlist == null) {
                    return;
                }
                final AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                this.trackInfoTask = assetInfoTask;
                try {
                    final String assetName = item.uri;
                    final String playlistFolder = this.playlist.folder;
                    final String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + assetName : assetName;
                    final AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                    assetInfoTask.execute(afd);
                    return;
                }
                catch (IOException e) {
                    // A failed open ends the fetch: state is cleared, the progress dialog is
                    // removed and the item's own fields are shown.
                    e.printStackTrace();
                    this.trackInfoTask = null;
                    this.pendingAudioItem = null;
                    if (this.handler != null) {
                        this.handler.post(new TrackInfoFallbackRunnable(this, item));
                    }
                    return;
                }
            }
            // Other items are read from their uri through StreamInfoTask.
            final StreamInfoTask fileInfoTask = new StreamInfoTask(fileListener);
            this.trackInfoTask = fileInfoTask;
            fileInfoTask.execute(item.uri);
        }
    }

    /**
     * Ticks the submenu entries for the stored modes. Any shuffle mode other than sequential ticks
     * shuffle on, and repeat defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            final SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int shuffleItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                final MenuItem shuffleItem = subMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            final SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatItem = subMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from setRingtoneWithPermission, and a grant sets the sound with the
     * parked index. A denial sets nothing. The parked values are cleared in every case, including
     * codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists reload here. EXPANDED status re-expands, SAVED reloads with a
     * one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio482072_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long maxAge = DateUtils.DAY_IN_MILLIS;
                this.loadPlaylistIfStale(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change, and onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are read back in onCreate. The scroll offset is taken from the live
     * dialog only while it shows; otherwise it is not written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services and registers the four local receivers. The player is
     * bound with a START intent, and bindPending marks that bind until onServiceConnected. The
     * controls are then redrawn, showing the idle state while no player is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            final Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.Audio482072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.Audio482072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.Audio482072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.Audio482072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.Audio482072.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.SAVED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        this.updateSeekBarAndTimes();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds both services, unregisters all receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio482072_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds a connection that has completed or is still pending.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background colour of -1 means none is applied. The spot colour goes to applyThemeColors,
     * where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int spotColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(spotColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        // Runs once when the class loads: it marks the first launch and creates the shared parent
        // checker.
        Audio482072.isFirstLaunch = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

}
