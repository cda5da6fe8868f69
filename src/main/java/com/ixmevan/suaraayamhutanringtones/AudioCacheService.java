/*
 * Keeps an in-memory audio cache map for one current cache key and drives the worker services that
 * download files, save and load cache files, and update caches that are not current. Clients call
 * the CacheBinding methods. download marks a key QUEUED, starts FileDownloader, adds the key to
 * the pending set and raises the foreground notification. FileDownloaderReceiver then moves the
 * item through DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. Every notification start increments
 * downloadCount and every finish decrements it; at zero the map is saved if its status changed
 * after the last save, and the foreground state ends. All replies arrive as local broadcasts and
 * are matched by key or file name.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Maps are shared by cache key between this service and the worker services through getCache.
     * The map is created on the first registerCache call. As a ConcurrentHashMap it needs no extra
     * lock for lookups or updates from other threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Empty until setCurrentItem first switches. While it is empty, the first switch keeps the
     * existing items instead of saving them under a name.
     */
    private String currentKey = "";
    /**
     * Holds a load deferred until the running save replies. The saver receiver starts it;
     * startLoader and the LOADED handler clear it once that key is loaded.
     */
    private String pendingLoadKey = "";
    /**
     * Keys whose downloads were started here or reported as DOWNLOADING and have not yet ended.
     * The set is null when empty and is only touched through the synchronized helpers. Finishing
     * replies check it, so each counted download calls finishDownload once.
     */
    private Set<String> pendingDownloads;
    /**
     * Given to every map this service makes current. It turns the map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast whose localized message names the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The field initializer runs before onCreate, so this map exists before the cache directory is
     * set. onCreate replaces it only when it is null or the EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name the running saver was started for; empty when no save runs. startSaver skips a second
     * request for the same name, and saver replies for other names are ignored.
     */
    private String saverFilename;
    /**
     * Set when the saver reports SAVED; hasUnsavedChanges compares it with lastStatusTime. Both
     * start at 0, so there is nothing unsaved before the first status change.
     */
    private long lastSaveTime;
    private long lastStatusTime;
    /**
     * Replies for other file names are ignored by comparing them with loaderFilename below.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the running normal load; empty when none runs. It blocks a repeat startLoader for
     * the same name until a matching reply clears it.
     */
    private String loaderFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Set in onCreate. Every broadcast sent or received here goes through this in-process manager,
     * so other apps do not see them.
     */
    LocalBroadcastManager broadcastManager;
    private CacheStatusListener listener;
    /**
     * Attached as the status listener of whichever map is current. It stamps lastStatusTime so
     * hasUnsavedChanges sees the change, broadcasts STATUS_CHANGE with the state's enum name and
     * the key, and then forwards to listener when one is set.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            // notify through broadcast
            lastStatusTime = System.currentTimeMillis();
            Intent notifyIntent = new Intent();
            notifyIntent.setAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.STATUS_CHANGE");
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.STATUS", state.name());
            notifyIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FILE", key);
            broadcastManager.sendBroadcast(notifyIntent);
            // notify through callback
            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };
    /**
     * Counts notification starts not yet matched by finishDownload, which clamps it at zero.
     */
    private int downloadCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each call adds one to the count, so finishDownload leaves the foreground state only after
     * all overlapping downloads end. Reusing the same notification id replaces the visible
     * notification instead of adding another.
     */
    private void startForegroundNotification(Notification notification) {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Asks AudioCacheUpdater with SET_DOWNLOADED to mark key as downloaded at path in the cache
     * named by cacheKey. If any of the three strings is null or empty, nothing is started, so no
     * updater reply will later clear the pending key.
     */
    private void updateDownloaded(String cacheKey, String key, String path, Intent intent) {
        if (cacheKey != null && !cacheKey.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent("com.ixmevan.suaraayamhutanringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // The downloader's extras are copied first so AUTOPLAY and AUTOPLAY_INTENT reach the
            // updater and return in its SAVED reply. The puts below then replace any extras of the
            // same names.
            if (intent != null) updaterIntent.putExtras(intent.getExtras());
            updaterIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUDIO_CACHE_FILENAME", cacheKey);
            updaterIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.KEY", key);
            updaterIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PATH", path);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * A null cache unregisters the key, and a null or empty key is ignored. A later call with the
     * same key replaces the earlier map.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (cache != null)
                cacheMaps.put(key, cache); else
                cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for a null or empty key, before the first registration, or when nothing is
     * registered under the key.
     */
    public static AudioCacheMap getCache(String key) {
        return key != null && key.length() > 0 && cacheMaps != null ? cacheMaps.get(key) : null;
    }

    /**
     * Records in private preferences, under "notfound_" plus the key, that a cache file was
     * missing or has already been merged. isNotFound then stops mergeAndDelete from asking the
     * loader for it again. apply writes the change in the background.
     */
    private static void setNotFoundFlag(Context context, String key) {
        if (key == null || key.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + key, true);
                editor.apply();
            }
        }
    }

    /**
     * Starts AudioCacheSaver for key unless a save of that same name is already running.
     * saverFilename is cleared by the saver's SAVED, CANCELLED or ERROR reply.
     */
    private void startSaver(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0 && cache != null && !key.equals(saverFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // register cache, so saver can get the cache from its key later
            registerCache(key, cache);
            intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME", key);
            saverFilename = key;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader for key unless a load of that name is running. A plain startService
     * is used here, while the saver and updater are started as foreground services.
     */
    final void startLoader(String key) {
        if (key != null && key.length() > 0 && !key.equals(loaderFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME", key);
            loaderFilename = key;
            startService(intent);
            // check if this is the pending load
            if (key.equals(pendingLoadKey))
                pendingLoadKey = "";
        }
    }

    /**
     * With no registered cache for the key, the current one (on the first switch, saveIfChanged
     * true) or else an empty one is registered at once and filled later by the loader. Its LOADED
     * reply calls back here with saveIfChanged true, so items added in the meantime are merged
     * into the loaded cache.
     */
    private void switchCache(String key, boolean saveIfChanged) {
        AudioCacheMap newCache = getCache(key);
        if (newCache == null) {
            // On a later switch the caller has already saved the old map, so a fresh map replaces
            // it. On the first switch (saveIfChanged true) the keyless items are kept and become
            // the new key's map.
            if (!saveIfChanged || cache == null)
                cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            registerCache(key, cache);
            startLoader(key);
        } else {
            // A registered map may have been built by the loader, so both listeners are attached
            // before it becomes current.
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusListener;
            // The identity check stops a map from being merged into itself when the registered map
            // is already the current one.
            if (saveIfChanged && cache != null && newCache != cache)
                newCache.merge(cache);
            cache = newCache;
        }
        currentKey = key;
    }

    /**
     * Reads the flag written by setNotFoundFlag. It gives false for a null or empty key or a key
     * never flagged.
     */
    private static boolean isNotFound(Context context, String key) {
        boolean ret = false;
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                ret = prefs.getBoolean("notfound_" + key, false);
        }
        return ret;
    }

    /**
     * Handles a MERGE_AND_DELETE load of another cache file. The loaded map registered under key
     * takes the current map's items and becomes current under currentKey, which stays unchanged.
     * The old file is then deleted in the background, flagged as not found, and unregistered.
     * Returns false when key is empty, equals currentKey, or has no registered map.
     */
    private boolean mergeCache(String key) {
        if (key != null && key.length() > 0 && !key.equals(currentKey)) {
            AudioCacheMap oldCache = getCache(key);
            if (oldCache != null) {
                if (oldCache != null) {
                    oldCache.deleteListener = deleteCallback;
                    oldCache.statusListener = statusListener;
                    if (oldCache != cache && cache != null)
                        oldCache.merge(cache);
                    cache = oldCache;
                    registerCache(currentKey, cache);
                }
                // getFileStreamPath resolves key as a file name in the app's private files
                // directory. The delete callback ignores the result.
                File file = getFileStreamPath(key);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                        @Override
                        public final void onComplete(final boolean success) {}
                    });
                    task.execute(path);
                }
                // Setting the flag stops a later mergeAndDelete for this key from merging the same
                // items twice.
                setNotFoundFlag(this, key);
                // un-register cache, since now it has been merged
                if (key != null && key.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Used before switching away, so the outgoing map is registered and saved under its own key.
     */
    private void saveCurrentCache() {
        registerCache(currentKey, cache);
        saveCache(currentKey);
    }

    /**
     * Saves only when a status change is newer than the last SAVED reply. For example, a status
     * change stamped at 5000 and a save at 4000 start a save; a save at 6000 does not.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            saveCache(currentKey);
        }
    }

    /**
     * Built once and reused, so progress updates change this same builder. The "audio_cache"
     * channel is created in onCreate on Android 8 and later. setOnlyAlertOnce keeps repeated
     * progress posts silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is allocated lazily, and adding a key that is already there changes nothing.
     */
    private synchronized void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * The set is dropped when it becomes empty, so the null check in isPending also covers the
     * empty case.
     */
    private synchronized void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    /**
     * Pairs with startForegroundNotification. When the last outstanding download ends, the map is
     * saved if changed and stopForeground(true) removes the notification. The clamp keeps an extra
     * call from driving the count below zero.
     */
    private synchronized void finishDownload() {
        downloadCount--;
        if (downloadCount <= 0) {
            downloadCount = 0;

            // save files (only if any is changed)
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * FROM_URI carries the cache key and TO_PATH the file path. The ALREADY_IN_CACHE and
     * DOWNLOADED broadcasts use the same extras, so receivers can read all three alike.
     */
    final void broadcastDeleted(String key, String path) {
        Intent bi = new Intent();
        bi.setAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DELETED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", key);
        bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bi);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent bi = new Intent();
        bi.setAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", key);
        bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bi);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent bi = new Intent();
        bi.setAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DOWNLOADED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", key);
        bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * FILENAME names the cache file that was loaded or merged into the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent bi = new Intent();
        bi.setAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.LOADED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, for failures that have no message to
     * pass on.
     */
    final void broadcastError() {
        Intent bi = new Intent();
        bi.setAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FILE", "");
        broadcastManager.sendBroadcast(bi);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent bi = new Intent();
        bi.setAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.ERROR_MESSAGE", message);
        bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FILE", file);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Sent when a save or load of filename was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent bi = new Intent();
        bi.setAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.CANCELLED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Load and merge replies also stamp lastStatusTime, so newly loaded content counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastStatusTime > lastSaveTime;
    }

    /**
     * Saves the current map under cacheKey, even when cacheKey is not currentKey, as with a
     * SAVE_CACHE request that names its own file.
     */
    private void saveCache(String cacheKey) {
        startSaver(cacheKey, cache);
    }

    /**
     * Examples: "/cache/audio/a.mp3" gives "a.mp3"; "x\\b.mp3" with no '/' gives "b.mp3"; "c.mp3"
     * is returned as is; null gives "".
     */
    private static String getFileName(String path) {
        if (path == null) return "";
        int i = path.lastIndexOf('/');
        if (i < 0) i = path.lastIndexOf('\\');
        if (i < 0) return path;
        return path.substring(i + 1);
    }

    /**
     * Synchronized with the other pending-set helpers, so a check here sees a consistent set.
     */
    final synchronized boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * This and the setters below forward to the current map and do nothing after onDestroy has
     * cleared it.
     */
    @Override
    public final void setState(String key, CacheItem.CacheState state) {
        if (cache != null)
            cache.setState(key, state);
    }

    @Override
    public final void setSize(String key, int size) {
        if (cache != null)
            cache.setSize(key, size);
    }

    @Override
    public final void setSize(String key, int size, CacheItem.CacheState state) {
        if (cache != null)
            cache.setSize(key, size, state);
    }

    @Override
    public final void setCached(String key, boolean cached) {
        if (cache != null)
            cache.setCached(key, cached);
    }

    /**
     * Example: the first call with "a" while currentKey is empty runs switchCache("a", true) and
     * keeps the items. A later call with "b" saves the map under "a" and then runs
     * switchCache("b", false). Repeating the current key returns at once. An empty key is ignored,
     * and the key must not be null.
     */
    @Override
    public final void setCurrentItem(String keyOfNewCache) {
        if (keyOfNewCache.length() > 0) {
            if (cache != null) {
                if (keyOfNewCache.equals(currentKey))
                    return;
                boolean hasSomeCache = (currentKey != null && currentKey.length() > 0);
                if (hasSomeCache) {
                    saveCurrentCache();
                    switchCache(keyOfNewCache, false);
                } else
                    switchCache(keyOfNewCache, true);
            } else
                switchCache(keyOfNewCache, false);
        }
    }

    /**
     * Synchronized with finishDownload and the pending set, because the screens' cache sync tasks
     * call it off the main thread.
     */
    @Override
    public final synchronized boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        // A key already pending returns true with no new notification and no count, so no
        // finishDownload is owed for it.
        if (isPending(key)) return true;

        // start a foreground notification immediately
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cache != null && key != null && key.length() > 0) {
            // is it in cache already?
            if (!overwrite && cache.isCached(key)) {
                String path = cache.getPath(key);
                boolean exists = (new File(path)).exists();
                if (exists) {
                    cache.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    finishDownload();
                    return true;
                }
            }

            // download it directly if permitted
            if (CachePrefs.isCacheEnabled()) {
                cache.setState(key, CacheItem.CacheState.QUEUED);
                // mkdirs creates the cache directory on first use; its result is not checked.
                File dirFile = new File(cache.getDirectory());
                dirFile.mkdirs();
                String targetPath = cache.createPath(key);
                cache.setPath(key, targetPath);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", key);
                downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TO_PATH", cache.getPath(key));
                downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY", autoPlay);
                // Tags the request with the cache key current now, so replies that arrive after a
                // switch reach the cache they belong to.
                downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUDIO_CACHE_FILENAME", currentKey);
                downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloadIntent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.OVERWRITE", overwrite);
                // Tells the downloader to refuse responses of type text/html.
                ArrayList<String> badTypes = new ArrayList<String>();
                badTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.ixmevan.suaraayamhutanringtones.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                startService(downloadIntent);
                // The key becomes pending only after the downloader is started, and the receiver's
                // finishing replies later remove it.
                addPending(key);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    @Override
    public final boolean download(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED reply then
     * updates the state and balances the count.
     */
    @Override
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cache.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ixmevan.suaraayamhutanringtones.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", key);
                intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached key with caching enabled, even when the path is empty or the
     * file is still being deleted in the background. The delete result arrives as a broadcast. A
     * file that is already gone is marked uncached at once with no broadcast. Returns false when
     * caching is disabled or the key is not cached.
     */
    @Override
    public final boolean delete(String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (CachePrefs.isCacheEnabled()) {
                if (cache.isCached(key)) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        {
                            boolean exists = (new File(path)).exists();
                            if (exists) {
                                // Runs after the background delete. It marks the item uncached and
                                // READY only when the delete succeeded.
                                DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                                    @Override
                                    public final void onComplete(boolean success) {
                                        if (success) {
                                            cache.setCached(key, false);
                                            cache.setState(key, CacheItem.CacheState.READY);
                                            broadcastDeleted(key, path);
                                        } else
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                });
                                task.execute(path);
                            } else {
                                cache.setCached(key, false);
                                cache.setState(key, CacheItem.CacheState.READY);
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        // After onDestroy, returns CacheItem.empty() instead of null.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean contains(String key) {
        return cache != null && cache.contains(key);
    }

    @Override
    public final boolean isCached(String key) {
        return cache != null && cache.isCached(key);
    }

    @Override
    public final String getPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    @Override
    public final String getName(String key) {
        return cache != null ? cache.getName(key) : "";
    }

    @Override
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Joins fileName to the cache directory. Gives "" when there is no current map.
     */
    @Override
    public final String getItemPath(String fileName) {
        return cache != null ? new File(cache.getDirectory(), fileName).getPath() : "";
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE; its LOADED reply goes to
     * mergeCache. Keys flagged as not found and the current key are skipped. loaderFilename is not
     * touched, so this can run alongside a normal load.
     */
    @Override
    public final void mergeAndDelete(String key) {
        if (key.length() > 0 && !isNotFound(this, key) && !key.equals(currentKey)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME", key);
            intent.putExtra("com.ixmevan.suaraayamhutanringtones.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Capacity given to every new map made here.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Applies downloader broadcasts to the current map. A reply counts as current when its
     * AUDIO_CACHE_FILENAME equals currentKey. Otherwise it is still applied when the current map
     * contains the key. Only DOWNLOADED replies for keys outside the current map are passed on, to
     * the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheKey = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.AUDIO_CACHE_FILENAME");
            // whether the broadcast belongs to the current cache
            boolean isCurrent = (cacheKey != null && cacheKey.equals(currentKey));
            if ("com.ixmevan.suaraayamhutanringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI");
                // Adding the key here lets later replies find it pending even if this service did
                // not start the download itself.
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    final String path = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.TO_PATH");
                    cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                    addPending(key);
                    // notify about this change
                    Intent bi = new Intent();
                    bi.setAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.DOWNLOADING");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI", key);
                    bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(bi);
                }
            }
            if ("com.ixmevan.suaraayamhutanringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.contains(key)) {
                        final String path = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.TO_PATH");
                        // flag the audio in cache
                        cache.setCached(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // A cancelled PendingIntent is ignored, so playback is simply skipped.
                            final PendingIntent pi = intent.getParcelableExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // notify is read before removePendingDownload, which would otherwise clear
                        // what isPending reports. Replies for the current cache call
                        // finishDownload even when the key is not pending.
                        boolean notify = isCurrent || isPending(key);
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        if (notify) finishDownload();
                    }
                    // update the downloaded info for a non-current cache directly here
                    else if (!isCurrent) {
                        final String path = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.TO_PATH");
                        // Only when the block above did not run: the updater's SAVED reply then
                        // starts the track and calls finishDownload once, as the key is still
                        // pending.
                        updateDownloaded(cacheKey, key, path, intent);
                    }
                }
            }
            // Shows the downloaded file's name and a determinate bar. The byte counts are cast to
            // int, so total 2000000 and progress 500000 draw a quarter-full bar.
            if ("com.ixmevan.suaraayamhutanringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    long progress = intent.getLongExtra("com.ixmevan.suaraayamhutanringtones.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ixmevan.suaraayamhutanringtones.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.TO_PATH");
                    String filename = "";
                    if (path != null)
                        filename = getFileName(path);
                    Notification notification = getNotificationBuilder().setContentText(filename)
                            .setProgress((int) total, (int) progress, false).build();
                    // Uses the foreground notification's id, so it updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.ixmevan.suaraayamhutanringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI");
                // Sets the state to CANCELLED and balances the count like the DOWNLOADED path,
                // without a broadcast.
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    cache.setState(key, CacheItem.CacheState.CANCELLED);
                    boolean notify = isCurrent || isPending(key);
                    removePendingDownload(key);
                    if (notify) finishDownload();
                }
            }
            if ("com.ixmevan.suaraayamhutanringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI");
                // The downloader's message is passed on with the key when present; otherwise a
                // generic ERROR is sent.
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    cache.setState(key, CacheItem.CacheState.ERROR);
                    boolean notify = isCurrent || isPending(key);
                    String error = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(key, error);
                    } else
                        broadcastError();
                    removePendingDownload(key);
                    if (notify) finishDownload();
                }
            }
        }
    }

    /**
     * Acts only on replies for the name in saverFilename. SAVED stamps lastSaveTime and
     * rebroadcasts SAVED. Each of the three outcomes clears saverFilename and starts any load that
     * was waiting on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixmevan.suaraayamhutanringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    lastSaveTime = System.currentTimeMillis();

                    // notify others through broadcast
                    Intent bi = new Intent();
                    bi.setAction("com.ixmevan.suaraayamhutanringtones.AudioCache.broadcast.SAVED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bi);

                    // Clearing the name lets the same cache file be saved again.
                    saverFilename = "";

                    // check loading
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        startLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            } else if ("com.ixmevan.suaraayamhutanringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastCancelled(filename);
                    saverFilename = "";

                    // check loading
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        startLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            } else if ("com.ixmevan.suaraayamhutanringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastError();
                    saverFilename = "";

                    // check loading
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        startLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
        }
    }

    /**
     * Routes loader replies. MERGE_AND_DELETE replies go to mergeCache or the not-found flag.
     * Normal replies act only when they match the current key or the running load's name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixmevan.suaraayamhutanringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.ixmevan.suaraayamhutanringtones.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean merged = mergeCache(filename);
                        if (merged) {
                            // Stamping the time makes the merged content count as unsaved, so the
                            // next saveIfChanged writes it.
                            lastStatusTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // ignore a loading result different from the current cache
                    if (filename.equals(currentKey)) {
                        // saveIfChanged true folds items gathered while loading into the map the
                        // loader registered.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadKey))
                            pendingLoadKey = "";
                        lastStatusTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loaderFilename = "";
                    }
                }
            } else if ("com.ixmevan.suaraayamhutanringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixmevan.suaraayamhutanringtones.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is only flagged, so mergeAndDelete does not ask for
                // it again; no error is broadcast.
                if (merge) {
                    setNotFoundFlag(AudioCacheService.this, key);
                } else if (key != null && key.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            } else if ("com.ixmevan.suaraayamhutanringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME");
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.ixmevan.suaraayamhutanringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixmevan.suaraayamhutanringtones.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are dropped without a broadcast.
                if (!merge) {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies to updateDownloaded. SAVED finishes the download the way the DOWNLOADED path
     * does: autoplay, clear pending, broadcast DOWNLOADED, then finishDownload if the key was
     * pending. CANCELLED and ERROR only clear the key and balance the count, and only for a
     * pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixmevan.suaraayamhutanringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        final PendingIntent pi = intent.getParcelableExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    boolean notify = isPending(key);
                    removePendingDownload(key);
                    broadcastDownloaded(key, path);
                    if (notify) finishDownload();
                }
            } else if ("com.ixmevan.suaraayamhutanringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            } else if ("com.ixmevan.suaraayamhutanringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that holds this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android 8 and later the channel must exist for the builder's channel id to post. It
        // is low importance, hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // downloads go to a folder of the app's cache directory
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
        // Keeps a map set up before onCreate and only replaces a missing or EMPTY one.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        cache.statusListener = statusListener;

        // register receivers for downloader, saver, loader and updater broadcasts
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the running-save name so no earlier value blocks the first save.
                saverFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Resets the running-load name in the same way for the first load.
                loaderFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixmevan.suaraayamhutanringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixmevan.suaraayamhutanringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so replies that arrive late do not touch the map being
        // torn down.
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is cleared, because startSaver skips a null map.
        saveIfChanged();

        // Detaching the listeners stops a map still registered in cacheMaps from calling back into
        // this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With the map gone, the binding methods return defaults and do nothing.
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent that carries an action. START and SET_ITEM do nothing beyond
        // starting the service.
        String action = intent.getAction();
        if (action.equals("com.ixmevan.suaraayamhutanringtones.AudioCache.action.START")) {
        } else if (action.equals("com.ixmevan.suaraayamhutanringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current key.
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0)
                filename = currentKey;
            // With ONLY_IF_CHANGED true the save runs only when there are unsaved changes;
            // otherwise it always runs.
            if (!intent.getBooleanExtra("com.ixmevan.suaraayamhutanringtones.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals("com.ixmevan.suaraayamhutanringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0)
                filename = currentKey;
            startLoader(filename);
        } else if (action.equals("com.ixmevan.suaraayamhutanringtones.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ixmevan.suaraayamhutanringtones.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixmevan.suaraayamhutanringtones.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY", false);
            final PendingIntent pi = intent.getParcelableExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY_INTENT");
            // Maps the intent extras onto download's parameters; an absent AUTOPLAY_INTENT gives
            // null.
            download(key, overwrite, autoPlay, pi);
        } else if (action.equals("com.ixmevan.suaraayamhutanringtones.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FROM_URI");
            delete(key);
        }
        // Android does not restart this service after killing it unless start intents are still
        // waiting.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
