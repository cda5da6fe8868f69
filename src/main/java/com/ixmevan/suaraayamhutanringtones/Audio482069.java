/*
 * Runs a screen that lists audio tracks and drives playback, track info, sharing, caching and
 * setting a track as ringtone, notification or alarm sound. The list is built in place from
 * resource arrays, or loaded, expanded and saved by a playlist manager service whose answers
 * arrive as local broadcasts. The list is handed to a bound audio service, and a bound cache
 * service is reconciled with it by a background task. onStart binds both services and registers
 * four local receivers, and onStop undoes all of that, so the service fields are usable only
 * between those calls. Shuffle and repeat modes persist in shared preferences. Permission steps
 * keep the pending sound type and track index in fields while dialogs and system screens come and
 * go.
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

public class Audio482069 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of this screen. isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int lastRotation;
    /**
     * The last text given to setTitleText, kept even when the title view is missing. It is saved
     * and restored, and compared with the no-track string to decide whether a new now-playing text
     * may replace it.
     */
    private String statusText;
    /**
     * True when the track list comes from the playlist manager (load, expand, save) rather than
     * being built directly from resource arrays. It is saved across recreation, and onStop and
     * onRestart act only when it is set.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * When set, the next service connection or refreshList plays track 0 and then clears the flag.
     * onCreate starts it as false.
     */
    private boolean playFirstOnLoad;
    /**
     * Menu item whose action view is expanded as the refresh animation. It is null until the
     * options menu exists, and also when the refresh item was removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before refreshItem existed, so onCreateOptionsMenu can
     * start it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for lists that the
     * manager service can expand.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is open. Its OK button and cancel clear it. It is
     * saved so the dialog content and scroll position survive recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioService audioService;
    /**
     * activeColor and inactiveColor start equal. applyThemeColors replaces both with colours taken
     * from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * -1 means not yet set. onCreate fills it once from AppInfo.getThemeId.
     */
    int accentColor = -1;

    /**
     * Set when bindService has been called but no connection has been reported yet. onStart checks
     * it to avoid a second bind, and onStop unbinds when it or serviceBound is set.
     */
    private boolean bindPending = false;
    /**
     * These flags decide which actions the context menu and toolbar offer. onContextItemSelected
     * checks them again before acting.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareInMenu = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped on each blink tick, so the current-time label shows on one tick and hides on the
     * next.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Started when the service pauses this screen's playlist, and stopped by stopBlinking and
     * onDestroy. Each tick toggles the current-time label between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and time label in step with playback. It reposts itself every 1000 ms
     * only while the service reports playing, so the chain ends by itself on pause or stop, or
     * when seekBar has been cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;

            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                position = audioService.getPosition();
                // A position of -1 from the service means none is known, and the label then reads
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean serviceBound = false;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed once, either when the service connects or in refreshList.
     */
    private int autoPlayIndex = -1;
    private CacheBinding pendingRequest;
    /**
     * The trackInfo fields hold the content of the info dialog. onPrepareDialog copies them into
     * the view, and they are saved in instance state so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is read from the view in onSaveInstanceState and
     * applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Inflated once per dialog creation in onCreateDialog(2). onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private boolean cacheBound;
    /**
     * At most one reconciliation pass is kept here. syncCache cancels the old one before starting
     * a new one, and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * hasNewHtml returns false for this URL, so a live item with this URI skips the remote fetch
     * and shows empty statistics. The field is volatile so a write from another thread is seen by
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The running track-info fetch, or null. The progress dialog's cancel and onDestroy cancel it,
     * and showTrackInfo and clearTrackInfoTask drop it once an answer arrives.
     */
    TrackInfoTask infoTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo" so that a fetch cut
     * off by recreation starts again in onPrepareDialog or when the list arrives.
     */
    AudioItem pendingItem;
    /**
     * Sound type awaiting permission: 1 ringtone, 2 notification, 3 alarm, -1 none. Together with
     * pendingTrackIndex it carries the request across the rationale dialog, the system permission
     * prompt and the write-settings screen.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that a quick second message replaces the text of the first instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Builds share text as the title with album, artist and year in brackets, joined by ", " and
     * skipping empty parts, plus the URI when the item is shareable. For example title "Rooster",
     * no album, artist "Farm", year "2019" gives "Rooster (Farm, 2019)". With no title only the
     * URI is used, and a null item gives an empty description. The result is always wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The bracket is only opened when at least one of album, artist or year is
                // present, so a title alone is never followed by "()".
                if (haveAlbum || haveArtist || haveYear) {
                    description = title + " (";
                    if (haveAlbum) {
                        description += album;
                        if (haveArtist) {
                            description += ", " + artist;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveArtist) {
                        description += artist;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (item.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }
    /**
     * Second step of setting a sound, after write-settings access. It needs external-storage write
     * permission. If that is missing the request is remembered and either explained first or asked
     * for directly, with requestType as the request code so onRequestPermissionsResult can map it
     * back. If it is already granted the sound is set at once. In both cases the pending fields
     * are reset here or when the permission flow ends.
     */
    private void applyWithPermission(int requestType, final int itemIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog passes one listener for both buttons, so the
                                // button code is what tells OK from Cancel here.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field rather than the
                                        // parameter. It holds the same value unless another
                                        // request has replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio482069.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value sets
            // nothing but still clears the pending request.
            switch (requestType) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved list file, accepting it only if it is no
     * older than maxAgeMillis. PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED adopts
     * the list, and PLAYLIST_NOT_LOADED starts an expansion from the resource arrays.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent;

        loadIntent = new Intent("com.ixmevan.suaraayamhutanringtones.Audio482069.PlaylistManager.action.LOAD", null,
                this, Audio482069_PlaylistManager.class);
        loadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME",
                "Audio482069_playlist.json");
        loadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Entry point for a finished track-info fetch. The task and pending item are cleared right
     * away on the calling thread. The dialog work is posted to the handler, which was created with
     * the activity and so runs it on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it again and its cancel listener is fresh.
                    removeDialog(3);

                    String statsStr = "";
                    // With no listener statistics only the item title is shown and the statistics
                    // text stays empty, so onPrepareDialog hides that section.
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a current song the title spans two paragraphs, for example
                        // "Station" and "Song A" give "Station", a blank line, then "Song A".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String onlineStatus;
                        // A non-zero streamStatus counts as online. The stats text has five lines:
                        // status, current/limit listeners, peak, max and bitrate.
                        if (stats.streamStatus != 0) {
                            onlineStatus = getString(R.string.metadata_status_online);
                        } else {
                            onlineStatus = getString(R.string.metadata_status_offline);
                        }
                        statsStr = onlineStatus + lineSeparator;
                        statsStr += getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + lineSeparator;
                        statsStr += getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) + lineSeparator;
                        statsStr += getString(R.string.metadata_max_listeners,
                                stats.maxListeners) + lineSeparator;
                        statsStr += getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    }

                    trackInfoShoutcast = statsStr;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections.
                    // This path only has a title, statistics and the item's description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // The track-info task has answered, so there is none left to cancel.
    void clearTrackInfoTask() {
        infoTask = null;
    }

    // A newly filled track-info dialog opens scrolled to the top.
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // No item is waiting for its track info any more.
    void clearPendingTrackInfo() {
        pendingItem = null;
    }

    /**
     * SHUFFLE only tints the current icon with the active colour. SEQUENTIAL and any other mode
     * reset the icon and tint it with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator;

        shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, repaints the indicator,
     * stores the mode name under PLAYLIST_MODE and shows the message if one is given. Menu
     * selections pass null and so show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist serviceList;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service already holds the same object as playlist, that list was
                // shuffled just above and has the same order, so it is not shuffled a second time.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences playlistPrefs = getPrefs();
        if (playlistPrefs != null) {
            SharedPreferences.Editor editor = playlistPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and unknown modes use the inactive tint,
     * while ONE_TRACK and ALL_TRACKS use the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator;

        repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first and then the screen's list. The mode name is stored under
     * REPEAT_MODE, which getRepeatMode reads before either list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences playlistPrefs = getPrefs();
        if (playlistPrefs != null) {
            SharedPreferences.Editor editor = playlistPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share listener l, which tells them apart by the button code. Back or a touch
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener l,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, l)
            .setNegativeButton(android.R.string.cancel, l)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when newPlayState is true and the
     * service holds this screen's playlist, so a service playing another list shows play here.
     */
    private void updatePlayPauseButtons(boolean newPlayState) {
        boolean isPlaying;

        isPlaying = false;
        if (newPlayState) {
            if (isPlayingCurrentPlaylist()) {
                isPlaying = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL or for the URL stored in lastBadHtml, true for any other.
     * onPrepareDialog uses it to choose between a remote fetch and showing empty statistics.
     */
    private boolean hasNewHtml(String url) {
        if (url == null) {
            return false;
        }

        return !url.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound on devices that gate system settings. On OK the system
     * write-settings screen opens for this package with request code 50. onActivityResult then
     * checks access again and goes on to applyWithPermission with the stored type and index.
     */
    private void requestWriteSettingsPermission(int requestType, final int itemIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixmevan.suaraayamhutanringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String text) {
        // Empty or null text is ignored, so callers may pass an optional message straight through.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means "take it from the toolbar theme". If the theme attribute is absent,
     * activeColor keeps its previous value. inactiveColor is the theme's secondary text colour,
     * falling back to activeColor. The shuffle and repeat icons get the inactive tint here, and
     * the indicator methods later retint them to match the current mode.
     */
    private void applyThemeColors(int textColor) {
        int toolbarThemeResId;

        if (textColor == -1) {
            toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getTheme(this, toolbarThemeResId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getTheme(this, toolbarThemeResId), activeColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in this order: external storage is mounted, a playlist exists, the index is valid,
     * the item exists, the item is not a live stream, and a ringtone is not being set on a device
     * without phone service. The first failed check shows a toast and stops. Otherwise
     * SetRingtoneService is started with the item, the list's folder and the type, and its outcome
     * comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int itemIndex, int type) {
        AudioItem item;
        Intent setIntent;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        // A live stream has no fixed file to store, so the toast names the sound
                        // type that could not be set.
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // getSoundTypeName throws for types other than ringtone, notification and
                    // alarm. Every shown caller passes one of those three RingtoneManager
                    // constants.
                    setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setIntent.putExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the track as current in the screen's list before handing the list to the service, so
     * the service receives the new position. The item is looked up through the adapter, so nothing
     * happens until refreshList has set one. Nothing happens without a service reference either.
     */
    private void playTrackAt(int position) {
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // startPosition 0 and autoplay off make the PLAY intent start the chosen track
                // from its beginning.
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", position);
                startService(startIntent);
                // Clearing titleView makes the next setTitleText look the view up again.
                titleView = null;
                // Reached only when a service reference is still held but the connection was lost.
                // Binding again lets onServiceConnected refresh the controls, and in the bound
                // case they are refreshed at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the user-facing name of a RingtoneManager sound type for messages. Any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored with the instance state.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Returns whether the cached file with the given name exists on disk.
    private boolean cacheFileExists(String fileName) {
        // False without a bound cache service or with a null or empty name. Otherwise the cache
        // service's path for the name must exist on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkIntegrity();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item the
                    // service is playing. Otherwise that item is searched for in newList, first as
                    // an item and then by URI. For example, a track at index 3 in the old list
                    // that now sits at index 5 is found as 5.
                    int newPosition = serviceList.getCurrentIndex();
                    if (newPosition == -1 || !AudioItem.areSame(serviceList.getItem(newPosition),
                            audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            newPosition = newList.indexOf(oldItem);
                            if (newPosition == -1) {
                                newPosition = newList.indexOfUri(oldItem.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    // Index -1 or any index outside newList leaves newList's own current index
                    // unchanged.
                    if (newList.isValidIndex(newPosition)) {
                        newList.setCurrentIndex(newPosition);
                    }
                }
                // Copying the playback state makes a later save of newList record what the service
                // is doing.
                newList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry's group id encodes the action and its item id encodes the track index, and
     * onContextItemSelected reads both back. Entries for ringtone, notification, alarm and share
     * depend on the show flags, and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        AudioItem item;

        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneAction) {
                    if (hasPhoneService()) {
                        menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationAction) {
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmAction) {
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareAction) {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }

                // Groups 11-19 manage the cached copy and the playback of the track, each offered
                // under the checks its handler makes. Cancel needs a queued or running download.
                String uri = playlist.getUri(itemIndex);
                // NONE stands in when no cache service is bound or the cache has no entry for this
                // URI.
                CacheItem.CacheState cacheState = (cacheService != null && cacheService.contains(uri))
                        ? cacheService.getItem(uri).state : CacheItem.CacheState.NONE;
                // Current means the service holds this screen's playlist and this row is its
                // current index. A service playing another list makes every row non-current.
                boolean isCurrent = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemIndex);

                if (item != null && item.isDownloadable() && !item.type.isLive()) {
                    menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                    if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                }

                // A current paused track offers Resume instead of Play. A current playing track
                // offers neither, while any other row, or a stopped current one, offers Play.
                // Pause then needs current and playing, and Stop needs current and not stopped.
                if (isCurrent && audioService.isPaused()) {
                    menu.add(15, itemIndex, 0, R.string.audio_context_menu_resume);
                } else if (!isCurrent || audioService.isStopped()) {
                    menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrent && !audioService.isStopped()) {
                    menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                }
                // Restart is offered for the current track, or for any track the bound cache knows
                // about, where it only resets the cached size.
                if (isCurrent || audioService != null && cacheService != null && cacheService.contains(uri)) {
                    menu.add(18, itemIndex, 0, R.string.audio_context_menu_restart);
                }
                if (cacheService != null && cacheService.isCached(uri)) {
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * The item id is the track index, and -1 goes straight to the base class. Groups 1 to 4 and 6
     * are handled first. The nested switch covers the playback and cache groups 11 to 19, and any
     * other group falls through to the base class.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        final int itemIndex;
        AudioItem listItem;
        Intent targetIntent;
        String description;

        itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        listItem = playlist.getItem(itemIndex);
                        if (listItem != null) {
                            // Storing the item before showDialog(3) is what lets onPrepareDialog
                            // start the fetch for it.
                            pendingItem = listItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (showRingtoneAction) {
                        // Below Android M canWriteSettings is always true, so only the storage
                        // permission step remains.
                        if (canWriteSettings()) {
                            applyWithPermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationAction) {
                        if (canWriteSettings()) {
                            applyWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmAction) {
                        if (canWriteSettings()) {
                            applyWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (showShareAction) {
                        targetIntent = null;
                        listItem = null;
                        if (playlist != null) {
                            listItem = playlist.getItem(itemIndex);
                            if (listItem != null) {
                                description = describeItem(listItem);
                                // Falls back to the app name when the built description turns out
                                // empty.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColor));
                                }
                                targetIntent = new Intent(Intent.ACTION_SEND);
                                targetIntent.setType("text/plain");
                                targetIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (targetIntent != null) {
                            startActivity(targetIntent);
                        }
                    }
                    break;

                default:
                    boolean changed;

                    changed = false;
                    switch (item.getGroupId()) {
                        case 14:
                        case 15:
                            playTrackAt(itemIndex);
                            getEventKey();
                            getActivityTitleForAnalytics();
                            break;

                        // Pause and stop act only when this screen's list is the service's list
                        // and the row is its current track. For any other row the selection does
                        // nothing.
                        case 16:
                            if (audioService != null && playlist != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemIndex)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass()));
                                }
                            }
                            break;

                        case 17:
                            if (audioService != null && playlist != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemIndex)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass()));
                                }
                            }
                            break;

                        // For the current track the service seeks to 0 and the cache entry's size
                        // is reset. For another track only the cache size is reset, and only when
                        // a cache service is bound. Rows are redrawn only if something changed.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean isCurrentTrack;

                                isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemIndex);
                                if (isCurrentTrack) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    changed = true;
                                    if (cacheService != null) {
                                        cacheService.setSize(playlist.getUri(itemIndex), 0);
                                    }
                                } else if (cacheService != null) {
                                    changed = true;
                                    cacheService.setSize(playlist.getUri(itemIndex), 0);
                                }
                                if (changed) {
                                    RecyclerView.Adapter adapter =
                                            trackList.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        // Deletes through the bound cache service when available. Without one,
                        // AudioCacheService is started with a DELETE intent carrying the URI.
                        case 19:
                            if (playlist != null) {
                                listItem = playlist.getItem(itemIndex);
                                if (listItem != null) {
                                    if (cacheService == null) {
                                        targetIntent = new Intent(
                                                "com.ixmevan.suaraayamhutanringtones.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        targetIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI",
                                                listItem.uri);
                                        startService(targetIntent);
                                    } else {
                                        cacheService.delete(listItem.uri);
                                    }
                                }
                            }
                            break;
                        // Download and play: the cache service is given a PendingIntent that
                        // starts AudioService with this track, the list id, the manager's action
                        // prefix, the title and a nested PendingIntent that reloads the list file.
                        // The cache fires it once the file is ready.
                        case 11:
                            if (playlist != null) {
                                listItem = playlist.getItem(itemIndex);
                                if (listItem != null && listItem.isDownloadable() && !listItem.type.isLive()) {
                                    int pendingIntentId;
                                    PendingIntent playPendingIntent;

                                    // Each PendingIntent gets a fresh request code, because the
                                    // platform would otherwise match an earlier one with the same
                                    // action and component and reuse its old extras.
                                    pendingIntentId = IdGenerator.next();
                                    final Playlist currentList = playlist;
                                    final String itemTitle = listItem.title;
                                    Intent playIntent = new Intent("com.ixmevan.suaraayamhutanringtones.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra(
                                            "com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", itemIndex);
                                    playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
                                    if (currentList != null) {
                                        playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_ID",
                                                currentList.id);
                                    }
                                    String actionPrefix = Audio482069_PlaylistManager.getActionPrefix();
                                    playIntent.putExtra(
                                            "com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                            actionPrefix);
                                    if (itemTitle != null && !itemTitle.isEmpty()) {
                                        playIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TITLE",
                                                itemTitle);
                                    }
                                    Intent loadIntent = Audio482069_PlaylistManager.createLoadIntent(this, "Audio482069_playlist.json");
                                    int loadPendingIntentId = IdGenerator.next();
                                    PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                            loadPendingIntentId, loadIntent, 0);
                                    playIntent.putExtra(
                                            "com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_LOAD_INTENT",
                                            loadPendingIntent);
                                    playPendingIntent = PendingIntent.getService(
                                            this, pendingIntentId, playIntent, 0);
                                    if (playPendingIntent != null) {
                                        // Without a bound cache service the same request goes to
                                        // AudioCacheService as a DOWNLOAD intent with autoplay on
                                        // and the play PendingIntent attached.
                                        if (cacheService != null) {
                                            cacheService.download(listItem.uri, false, true, playPendingIntent);
                                        } else {
                                            Intent queueIntent = new Intent(
                                                    "com.ixmevan.suaraayamhutanringtones.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            queueIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI",
                                                    listItem.uri);
                                            queueIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY",
                                                    true);
                                            queueIntent.putExtra(
                                                    "com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                            startService(queueIntent);
                                        }
                                        getEventKey();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        // Download only: the same cache paths as above, but with autoplay false
                        // and no play intent.
                        case 12:
                            if (playlist != null) {
                                listItem = playlist.getItem(itemIndex);
                                if (listItem != null && listItem.isDownloadable() && !listItem.type.isLive()) {
                                    if (cacheService == null) {
                                        targetIntent = new Intent(
                                                "com.ixmevan.suaraayamhutanringtones.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        targetIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI",
                                                listItem.uri);
                                        targetIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY",
                                                false);
                                        startService(targetIntent);
                                    } else {
                                        cacheService.download(listItem.uri);
                                    }

                                }
                            }
                            break;
                        case 13:
                            // Cancelling needs a bound cache service, and without one the
                            // selection does nothing.
                            if (playlist != null && cacheService != null) {
                                listItem = playlist.getItem(itemIndex);
                                if (listItem != null) {
                                    cacheService.cancelDownload(listItem.uri);
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482069_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 means no toolbar swatch, and the controls bar keeps its background. The text
     * colour is passed on, and -1 there also means it is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. If access is now granted and both a
        // type and an index are pending, the storage permission step runs. If access was refused,
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1) {
                    if (pendingTrackIndex != -1) {
                        applyWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Clicks on the player controls. Play hands the service this screen's list, starting from its
     * current index or 0 when there is no list. Pause and stop send the matching service action.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent startIntent = new Intent(
                                audioService.getPlayAction(), null, this, audioService.getClass());
                        startIntent.putExtra(
                                "com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra(
                                "com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
                        startService(startIntent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service plays this list, the service moves to the previous track.
                    // Otherwise only the list's current index moves back and the rows are redrawn
                    // to mark it.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(
                                Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode;

                    shuffleMode = getShuffleMode();
                    // The shuffle control toggles between SEQUENTIAL and SHUFFLE.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode;

                    repeatMode = getRepeatMode();
                    // The repeat control cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast for each step.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Inflates the player controls, wires the buttons, restores saved state and then decides where
     * the list comes from. If the manager is idle, an expandable list is loaded, and any other
     * list is built from resource arrays and shown at once. If the manager is already busy, its
     * broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoRequested;
        Intent intent;
        ViewStub musicControlsStub;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio482069_activity_title);

        // The controls stub is inflated before any button is looked up, because the play, pause
        // and other controls live in the inflated layout.
        musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout. The stub's
            // id is not copied onto it.
            musicControlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden, and the button lookups below then
            // find nothing.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // The track list view must exist in the layout, since it is used here without a null
        // check.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        trackInfoRequested = false;
        // Filled only while still -1, from AppInfo.getThemeId. Share fallbacks later pass it to
        // AppInfo.getAppName.
        if (accentColor == -1) {
            accentColor = AppInfo.getThemeId(this);
        }

        // trackInfoRequested is also true when a track-info fetch was in progress, while
        // the field gets only the saved dialog flag. Both feed the max-age choice below. The key
        // names here must match onSaveInstanceState exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // When the manager is already loading, typically because recreation caught a load in
        // progress, no second request is sent. The receiver registered in onStart picks up the
        // result.
        if (!Audio482069_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio482069_track_types, R.array.Audio482069_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // At most a day old. Zero is passed instead when a track-info dialog is
                // being restored.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || trackInfoRequested) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built directly from the resource arrays with the stored
                // shuffle and repeat modes, and shown at once. The same list id is used by
                // expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio482069/playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio482069_track_files,
                        R.array.Audio482069_track_titles, R.array.Audio482069_track_descriptions,
                        R.array.Audio482069_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // The flags are computed only when there is no saved state, since otherwise onCreate
            // has just restored them.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio482069_track_types, R.array.Audio482069_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio482069_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // An initial tint from the theme. onToolbarSwatchReady may apply a different text colour
        // later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view, whose content onPrepareDialog fills on every show. Dialog 3
     * is an indeterminate progress dialog shown while info is fetched. Other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets the item. The
                // dialog is removed only when a task was running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed from the menu when
        // sharing is off.
        if (showShareInMenu) {
            android.view.MenuItem shareItem = menu.findItem(R.id.share);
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
        // A refresh animation asked for before the menu existed starts now, since
        // startRefreshAnimation can expand refreshItem.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The info fetch is cancelled so its callback cannot show a dialog on a destroyed screen. The
     * service reference is dropped, having already been unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // A paused track's time blink ends with the screen.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retValue = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                retValue = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text when it is prepared, ignoring
                // the no-track placeholder, plus the URI of a shareable current item. Without a
                // prepared service it describes the list's current item, and as a last resort it
                // uses the app name.
                String description = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    description = describeItem(currentItem);
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                retValue =true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat options need a playlist. Without one they leave retValue false and go
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retValue = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retValue = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                retValue = true;
                break;
        }
        // Anything left with retValue false, including the shuffle options and unknown items, is
        // passed to the base class.
        if (retValue) {
            return retValue;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position, player state and current track so restoreListPosition can
        // return to the same row.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2: each section of the info view (artist, album, year, statistics, description) is
     * shown with its heading and divider only when its text is non-empty. Dialog 3: the fetch for
     * pendingItem is started, choosing a remote lookup for live items, an asset read for bundled
     * files and a stream read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title still shows the "no title" text, so the title area is
                        // never blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out. Scrolling earlier would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {

                    if (item.type.isLive()) {
                        // A live item whose URL is lastBadHtml skips the network and shows the
                        // info dialog with empty statistics.
                        if (!hasNewHtml(item.uri)) {
                            showTrackInfo(item, ListenerStats.empty());
                        } else {
                            pendingItem = item;
                            RemoteInfoTask.TrackCallback callback = new TrackInfoResultListener(this, item);

                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    } else {
                        pendingItem = item;
                        final DialogCallback audioTagsCallback = new TrackInfoDialogCallback(this, item);

                        if (item.isAsset()) {
                            // Restored after a rotation before the list has come back: the fetch
                            // starts once it has.
                            if (playlist == null) {
                                return;
                            }
                            AssetInfoTask task = new AssetInfoTask(audioTagsCallback);
                            infoTask = task;
                            try {
                                String path = item.uri;
                                String assetFolder = playlist.folder;
                                // Asset paths are relative to the list's folder, for example
                                // folder "audio" and URI "a.mp3" open "audio/a.mp3". An empty or
                                // null folder uses the URI as it is.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    path = assetFolder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoUpdater(this, item));
                                }
                            }
                        } else {
                            String[] urls = new String[]{item.uri};
                            StreamInfoTask task = new StreamInfoTask(audioTagsCallback);
                            infoTask = task;
                            task.execute(urls);
                        }
                    }
                } else if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, as read by
     * getShuffleMode and getRepeatMode, each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        android.view.MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                android.view.MenuItem shuffleModeItem = submenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        android.view.MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                android.view.MenuItem repeatModeItem = submenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type that applyWithPermission passed, and the track comes from
     * pendingTrackIndex. A denial does nothing. The pending pair is cleared after every result,
     * including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to a stopped screen with an expandable list: status EXPANDED re-expands it and
     * status SAVED reloads the file if it is under a day old. Any other status leaves the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio482069_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state. onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the ones onCreate reads. The dialog's scroll offset is taken from the live
     * view only while the info dialog is showing, and otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds the audio service once, guarded by serviceBound and bindPending, and binds the cache
     * service. Each local receiver is registered only if it is not already present. updatePlayerUi
     * then draws the controls from whatever service reference is held, and onServiceConnected
     * redraws them when the binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                // The START action with player type 0 is what the audio service receives when it
                // is created by this bind.
                Intent startIntent = new Intent("com.ixmevan.suaraayamhutanringtones.audio.action.START",
                        null, this, AudioService.class);
                startIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent("com.ixmevan.suaraayamhutanringtones.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter(
                    "com.ixmevan.suaraayamhutanringtones.Audio482069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.ixmevan.suaraayamhutanringtones.Audio482069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.ixmevan.suaraayamhutanringtones.Audio482069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.ixmevan.suaraayamhutanringtones.Audio482069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.ixmevan.suaraayamhutanringtones.Audio482069.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.SAVED");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        // Runs before any new connection callback, so controls left over from an earlier visit are
        // redrawn at once.
        updatePlayerUi();

    }

    /**
     * Undoes onStart: saves an expandable list unless a save is already running, cancels the cache
     * pass, unbinds both services, unregisters the receivers and forgets the looked-up views.
     * Receivers are only registered while the screen is started, so broadcasts sent while stopped
     * are not seen.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio482069_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // An unbind is also needed when only bindPending is set, since bindService was called even
        // though no connection has arrived yet.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning storage that can be read
        // and written.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * On connection the service is taken from the binder's reference and the controls are redrawn.
     * If the service already holds the same playlist with tracks, that object is adopted, so the
     * screen and the service share one list. If it holds none or an empty one, this screen's list
     * is given to it. A different non-empty list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder;

            serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                // A service already paused on this list starts the blinking time label, the same
                // as a Paused broadcast would.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // Cache states are reconciled now that playback state is known. A pending
                    // autoplay index wins over playing the first track.
                    syncCache();
                    if (autoPlayIndex >= 0) {
                        playTrackAt(autoPlayIndex);
                        autoPlayIndex = -1;
                        playFirstOnLoad = false;
                    } else if (playFirstOnLoad) {
                        playTrackAt(0);
                        playFirstOnLoad = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * True when both a service and a list exist and the service's list is the same playlist as
     * this screen's. It does not say whether anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        Playlist serviceList;

        if (audioService != null) {
            if (playlist != null) {
                serviceList = audioService.getPlaylist();
                return playlist.isSamePlaylist(serviceList);
            }
        }
        return false;
    }

    private boolean canWriteSettings() {
        boolean canWrite;

        // Below Android M apps may write system settings without asking, so no settings screen is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhoneService() {
        boolean retValue;
        TelephonyManager telephonyMgr;

        // Defaults to true when no telephony manager is available. Only a reported phone type of
        // NONE counts as no phone service.
        retValue = true;
        telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyMgr != null) {
            if (telephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                retValue = false;
            }
        }
        return retValue;
    }

    /**
     * Expands the refresh item's action view. If the menu has not been built yet, the request is
     * left in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call. If the service is absent or holds another list,
     * every control is reset to "no track". Otherwise the bar is enabled, and when the service is
     * prepared it is filled with duration, position and title and the progress updater is
     * scheduled. A fresh seek listener is attached on each call.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || isPlayingCurrentPlaylist() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing title replaces the current one only when no title view has
                    // been looked up yet, no status exists, or the status is the no-track
                    // placeholder. This keeps, for example, an error message from being
                    // overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTimeText(time);
                    time = "0:00";
                    // Duration -1 means unknown and leaves the total time at 0:00.
                    position = audioService.getDuration();
                    if (position != -1) {
                        time = TimeFormat.format(position);
                    }
                    setTotalTimeText(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only when the service is on this list.
                        // Otherwise just the label follows the thumb, and changes made from code
                        // are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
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
            }
        }
    }

    /**
     * The list travels through the manager's static current-playlist holder rather than as an
     * intent extra, so it must be set before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent;

        saveIntent = new Intent("com.ixmevan.suaraayamhutanringtones.Audio482069.PlaylistManager.action.SAVE", null,
                this, Audio482069_PlaylistManager.class);
        saveIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME",
                "Audio482069_playlist.json");
        Audio482069_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * A pass still running is cancelled, so only the newest one redraws the list.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        // The task reads everything through this field, so it must be set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Acts only when the time label is known. The label is forced visible because the timer may
     * have stopped on a hidden tick.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Any cache broadcast, whether a download, deletion, cancellation or error, triggers a full
     * reconciliation pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and the service's
     * playback state, off the main thread. The result is a Boolean saying whether any entry
     * changed, and onPostExecute redraws the rows only then.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio482069 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioCacheService cacheService;
            Playlist listToCache;
            boolean updatedItems;

            listToCache = activity.playlist;
            updatedItems = false;
            // Without a list or a bound cache service nothing is checked, and the result is false.
            if (listToCache != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean trackingActiveItem;
                    AudioItem activeItem;

                    // When the service plays another list, an empty item stands in as the active
                    // one so isSameAs always has something to compare with.
                    trackingActiveItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (trackingActiveItem) {
                        activeItem = activity.audioService.getCurrentItem();
                    } else {
                        activeItem = AudioItem.empty();
                    }

                    int localCount = activity.playlist.size();
                    updatedItems = false;
                    for (int index = 0; index < localCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String id = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);

                            if (activity.cacheService.contains(id)) {
                                CacheItem cacheItem = activity.cacheService.getItem(id);

                                // A cached flag is kept only when caching is enabled and the file
                                // still exists. Otherwise it is cleared.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(id, false);
                                        updatedItems = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(id, true);
                                    } else {
                                        activity.cacheService.setState(id, CacheItem.CacheState.NONE);
                                    }
                                    updatedItems = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started here.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!trackingActiveItem || !isActiveItem)) {
                                    activity.cacheService.setState(id, CacheItem.CacheState.STOPPED);
                                    updatedItems = true;
                                }
                            }
                            // The active item gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused. In any other state, such as stopped,
                            // its entry is left as it was.
                            if (trackingActiveItem && isActiveItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(id, newState);
                                updatedItems = true;
                            }
                        }
                    }
                } else {

                    // Without a service only the file checks run, and no playing or paused states
                    // are touched.
                    int localCount = activity.playlist.size();
                    updatedItems = false;
                    for (int index = 0; index < localCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String id = item.uri;
                            if (activity.cacheService.contains(id)) {
                                CacheItem cacheItem = activity.cacheService.getItem(id);

                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(id, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(id, true);
                                    } else {
                                        activity.cacheService.setState(id, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatedItems = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    cacheService = activity.cacheService;
                }
            }


            return updatedItems;
        }

        @Override
        protected final void onCancelled() {

        }
        @Override
        protected final void onPostExecute(Object result) {

            Boolean updatedItems;

            updatedItems = (Boolean)result;
            // A cancelled pass never redraws, so only the newest pass started by syncCache updates
            // the rows.
            if (!isCancelled()) {
                if (updatedItems) {
                    if (activity.trackList != null) {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the controls. Every broadcast is ignored unless the
     * service holds this screen's playlist, so another list's playback never touches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState state;
            int position;
            String title;

            String action = intent.getAction();
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            if ("com.ixmevan.suaraayamhutanringtones.broadcast.STATE_CHANGED".equals(action)) {
                String label = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.STATE");
                intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYER_TYPE", 0);

                // The state name is parsed with valueOf, so a name that is not a PlaybackState
                // constant throws IllegalArgumentException.
                state = AudioService.PlaybackState.valueOf(label);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    // Pausing leaves the position where it is and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop a real track title is blanked, but the no-track placeholder is
                        // left as it is.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                }
                // Rows are redrawn after any state change so the row marks follow playback.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixmevan.suaraayamhutanringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    position = intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.ixmevan.suaraayamhutanringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                title = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.NOW_PLAYING_TEXT");
                if (title != null) {
                    if (title.length() != 0) {
                        if (audioService != null) {
                            // A stopped service may still send its last title. In that case a real
                            // status is blanked rather than replaced.
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        title = "";
                                    }
                                }
                            }
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTitleText(title);
            } else if ("com.ixmevan.suaraayamhutanringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixmevan.suaraayamhutanringtones.broadcast.ERROR".equals(action)) {
                title = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.ERROR_MESSAGE");

                if (title != null) {
                    setTitleText(title);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces this screen's
     * list, keeps the current shuffle and repeat modes, is reconciled with the service and
     * redrawn. A list that could not be loaded is rebuilt by expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String label;
            PlaylistStatus errorStatus;
            boolean playNewList;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;

            String action = intent.getAction();

            if ("com.ixmevan.suaraayamhutanringtones.Audio482069.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                playNewList = true;
                // Decided against the list held before the replacement below. The new list is
                // handed over only when a service exists and holds no list or the same playlist,
                // so it never cuts into another list's playback.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(Audio482069.this.playlist))) {
                    playNewList = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist playlist = Audio482069_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio482069.this.playlist = playlist;
                    Audio482069.this.playlist.repeatMode = repeatMode;
                    Audio482069.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio482069.this.playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // a track info fetch restored before the list came starts now
                    if (pendingItem != null && infoTask == null) {
                        showDialog(3);
                    }
                    // A loaded list is saved back straight away. The expanded path below does not
                    // save, since expandPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    if (playNewList) {
                        audioService.setPlaylist(Audio482069.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                    syncCache();
                }
            } else if ("com.ixmevan.suaraayamhutanringtones.Audio482069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The saved file was missing or too old, so the list is rebuilt from the resource
                // arrays and PLAYLIST_EXPANDED follows.
                expandPlaylist();
            } else if ("com.ixmevan.suaraayamhutanringtones.Audio482069.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                playNewList = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(Audio482069.this.playlist))) {
                    playNewList = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist playlist = Audio482069_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio482069.this.playlist = playlist;
                    Audio482069.this.playlist.repeatMode = repeatMode;
                    Audio482069.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio482069.this.playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // a track info fetch restored before the list came starts now
                    if (pendingItem != null && infoTask == null) {
                        showDialog(3);
                    }

                    if (playNewList) {
                        audioService.setPlaylist(Audio482069.this.playlist);
                        audioService.startPosition = 0;
                    }
                    syncCache();
                }
                stopRefreshAnimation();
            } else if ("com.ixmevan.suaraayamhutanringtones.Audio482069.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing.
            } else if ("com.ixmevan.suaraayamhutanringtones.Audio482069.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                label = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.STATUS");
                if (label != null) {
                    // The status name is parsed with valueOf, so an unknown name throws. Only
                    // ERROR_EXPANDING is acted on, by stopping the refresh animation.
                    errorStatus = PlaylistStatus.valueOf(label);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * On connection the cache service gets the shared cache file name and this screen's own cache
     * file name, and a reconciliation pass is started. A disconnect clears the bound flag and the
     * pending request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder;

            serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentItem("audio_cache.dat");
            cacheService.mergeAndDelete("Audio482069_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    private AudioCacheService cacheService;

    /**
     * The stored preference comes first. readRepeatPref returns OFF when nothing is stored, so the
     * list, service and OFF fallbacks are reached only when getPrefs yields null. getShuffleMode
     * follows the same order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A named preferences file shared by the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixmevan.suaraayamhutanringtones.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException. readShufflePref behaves the same for ShuffleMode.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the current list, then
     * restores the scroll position. A pending autoplay, or the play-first flag, starts playback
     * only when the service is stopped, or paused on a different list, so ongoing playback is
     * never interrupted.
     */
    private void refreshList() {
        boolean isPlayingMainList;

        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio482069));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                isPlayingMainList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingMainList)) {
                    playTrackAt(autoPlayIndex);
                }
                // The autoplay index is used up even when playback was not started, so it cannot
                // fire later by surprise.
                autoPlayIndex = -1;
            } else if (playFirstOnLoad) {
                isPlayingMainList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingMainList)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            playFirstOnLoad = false;
        }
    }

    private void saveListPosition() {
        SharedPreferences prefs;

        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example a list shorter than one row or none at
        // all, and row 0 is stored instead.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Seeds the manager's static holder with a list that has the screen's id, modes and owner, and
     * passes the resource array ids so the service can build the tracks. The expanded list is
     * saved to the file and returned through PLAYLIST_EXPANDED. The refresh animation runs until
     * that broadcast or an expansion error.
     */
    private void expandPlaylist() {
        Intent expandIntent;

        expandIntent = new Intent("com.ixmevan.suaraayamhutanringtones.Audio482069.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio482069_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Audio482069/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio482069_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio482069_track_files);
        expandIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio482069_track_titles);
        expandIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio482069_track_descriptions);
        expandIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio482069_track_types);

        expandIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME",
                "Audio482069_playlist.json");
        expandIntent.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

}
