/*
 * Keeps an AudioCacheMap for the currently selected file name and drives helper services by
 * intent: AudioCacheLoader loads a file, AudioCacheSaver writes one, FileDownloader fetches audio,
 * and AudioCacheUpdater gets downloads that finished for a file that is no longer current. Four
 * inner receivers take their local broadcasts, update item statuses and re-announce the results
 * under this service's AudioCache actions. A static registry maps file names to maps.
 * savingFileName and loadingFileName keep a save or load of a name already in flight from being
 * started again. A running-download count holds a foreground notification and, on reaching zero,
 * saves the map if a status changed since the last save.
 */
package com.ixlerel.dev16586.app809315;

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

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Created on the first registerCache call. Being static, it outlives any one service instance
     * and is shared by every instance in the process; until it exists, getCache returns null.
     * ConcurrentHashMap rejects null keys and values, and the empty-name and null-cache checks in
     * registerCache keep both away from it.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Every AudioCacheMap this class builds, here and in switchCache and onCreate, gets this value
     * as its first constructor argument; what the map does with it is up to AudioCacheMap.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Empty until a file is chosen. switchCurrentFile treats empty as no file yet and carries the
     * unnamed map's entries into the first file. queueDownload and cancelDownload stamp this name
     * on their intents, so FileDownloaderReceiver can tell whether a result belongs to the current
     * file.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty when none; it is null only before onCreate. startSaver
     * refuses a second save under the same name, and AudioCacheSaverReceiver ignores results for
     * any other name, so every outcome must clear it.
     */
    private String savingFileName;
    /**
     * Same rule for loads: startLoader skips a name equal to this one, and
     * AudioCacheLoaderReceiver acts on CANCELLED, ERROR and plain FILE_NOT_FOUND only for this
     * name before clearing it.
     */
    private String loadingFileName;
    /**
     * A load waiting for the running save to finish. Each saver outcome starts it and clears it,
     * and startLoader also clears it when that name is loaded directly.
     */
    private String pendingFileName = "";

    /**
     * Assigned in onCreate. Every broadcast helper below sends through it, so none of them may be
     * called before onCreate; local broadcasts reach only receivers in this process.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When set, receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheApi.StatusListener externalListener;

    /**
     * Given to every map this service builds or adopts. A deletion the map reports becomes a
     * DELETED broadcast, or an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (key, path, success) -> {
        if (success) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * deleteListener is declared above, so it is already assigned when this initializer runs.
     * statusListener is declared further down and is still null at this point, so onCreate and
     * switchCache attach it instead.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Wall-clock times in milliseconds. Status changes, loads and merges move lastChangeTime; a
     * SAVED result for the current file moves lastSaveTime; savingStartTime is taken when a save
     * is started. hasUnsavedChanges compares the first two.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;

    /**
     * Starts AudioCacheLoader for fileName unless the name is empty or already loading.
     * loadingFileName is set before startService, so a repeat call made before the result arrives
     * is dropped. The result comes back to AudioCacheLoaderReceiver.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev16586.app809315.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                // A direct load satisfies the one queued behind a save, so that load is not
                // started again when the save ends.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Writes cache under fileName through AudioCacheSaver, started as a foreground service. The
     * map is registered under the name first, so getCache(fileName) returns this map while the
     * save runs. A request for the name already being saved is dropped rather than queued, and a
     * null map or an empty name does nothing.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                intent.putExtra("com.ixlerel.dev16586.app809315.extra.FILENAME", fileName);
                savingFileName = fileName;
                // Taken before the start, so any change arriving while the save runs is stamped
                // later than this and still counts as unsaved when SAVED arrives.
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves the current map whatever name is given; a name other than currentFileName also
     * registers the current map under that other name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * A null cache removes the name's entry, and a null or empty name is ignored. The registry is
     * created here on first use.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(fileName, cache);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Records in the private AudioCacheService preferences, under the key notfound_ plus the name,
     * that fileName has no file to merge. mergeAndDelete reads the same key and skips such names
     * from then on. apply writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Makes the cache registered under fileName current. With no registered cache, a new map is
     * registered at once and a load is started to fill it; with merge true, entries from the old
     * current map are merged into the new or registered one.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        // With no map registered for this name, a fresh one is built rather than the current map
        // reused, because the current map may still be registered under the previous name.
        if (cache == null) {
            AudioCacheMap oldCache = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // A new map gets deleteListener through its constructor but gets the status listener
            // only here.
            currentCache.statusListener = statusListener;
            if (merge && oldCache != null) {
                currentCache.mergeFrom(oldCache);
            }
            // Registered before the load starts, so a later getCache or switchCache for this name
            // finds this map instead of building another.
            registerCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            // An adopted map may have been built elsewhere, so both listeners are attached again
            // before it becomes current.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // already is the current one.
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches, so from here on download results stamped with this name count as
        // current.
        currentFileName = fileName;
    }

    /**
     * fileName must not be null, because length() is called on it; an empty name and the current
     * name are ignored. With a named current file, its map is registered and saved under the old
     * name, then switchCache runs without merging, so the two files stay separate. With no name
     * yet, the unnamed map's entries go to the new file: three items cached before any file was
     * chosen, then a switch to "a" with nothing registered, gives a new map for "a" holding those
     * three and starts a load for it.
     */
    public final void switchCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            // After onDestroy currentCache is null, and the switch goes straight to switchCache
            // without merging or saving.
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCache(currentFileName, currentCache);
                    saveCache(currentFileName);
                } else {
                    switchCache(fileName, true);
                    return;
                }
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load fileName with MERGE_AND_DELETE set; AudioCacheLoaderReceiver
     * then folds the result into the current map and deletes the file. Names marked by
     * markNotFound and the current name are skipped, and a null name throws on length().
     * loadingFileName is left alone, so this neither blocks nor is blocked by an ordinary load of
     * the same name.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notfound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notfound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notfound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev16586.app809315.extra.FILENAME", fileName);
                intent.putExtra("com.ixlerel.dev16586.app809315.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * This setter and the three below forward to the current map and do nothing once onDestroy has
     * cleared it.
     */
    public final void setItemState(String path, int position, CacheItem.ItemStatus status) {
        if (currentCache != null) {
            currentCache.setState(path, position, status);
        }
    }

    public final void setItemPosition(String path, int position) {
        if (currentCache != null) {
            currentCache.setPosition(path, position);
        }
    }

    public final void setItemFlag(String path, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(path, flag);
        }
    }

    public final void setItemStatus(String path, CacheItem.ItemStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(path, status);
        }
    }

    /**
     * Returns an empty string when no map exists.
     */
    public final String getCachePath() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Download URIs started by queueDownload or reported as DOWNLOADING and not yet finished.
     * Every removal sets the field back to null once the set is empty, so null and empty both mean
     * nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Each reported status change stamps lastChangeTime, which makes hasUnsavedChanges true until
     * a later save, and then goes out as a STATUS_CHANGE broadcast carrying the status name and
     * the path.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * False for a null path or when nothing is pending. queueDownload uses it to turn a repeat
     * request into a no-op, and the receivers use it to decide whether a finished download lowers
     * the running count.
     */
    final boolean isPending(String path) {
        return pendingDownloads != null && path != null && pendingDownloads.contains(path);
    }

    /**
     * Adding a path twice leaves one entry, since a set holds each value once.
     */
    private void addPendingDownload(String path) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(path);
    }

    /**
     * Assigned in onCreate. PROGRESS updates are posted through it under the same id as the
     * foreground notification, which replaces that notification's content in place.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification; stopDownloadForeground keeps it
     * from going below zero.
     */
    private int activeDownloads;

    /**
     * Built once and reused, on the audio_cache channel that onCreate creates. Callers set the
     * content text before each build, and PROGRESS also sets the bar.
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

    private void startDownloadForeground(Notification notification) {
        // Every call to queueDownload that gets past the pending check increments this; calls that
        // then return early (already cached, no network, empty path) give it back at once, and
        // DOWNLOADED, CANCELLED and ERROR broadcasts, or an updater result, decrement it.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Gives back one count. Two queued downloads make the count 2. The first DOWNLOADED drops it
     * to 1 and the notification stays. The second drops it to 0, a save of the current file starts
     * if a status changed since the last save, and the notification is removed. Extra calls at
     * zero are clamped back to zero.
     */
    private void stopDownloadForeground() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Queues with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String path) {
        return queueDownload(path, false, false, null);
    }

    /**
     * Returns true when the path is already pending, is already cached with its file on disk, or
     * has been handed to FileDownloader. Returns false for no map, a null or empty path, or when
     * NetworkUtils.canQueue() is false. A cached entry whose file is gone falls through and is
     * downloaded again, and overwrite true skips the cached check.
     */
    public final boolean queueDownload(String path, boolean overwrite,
                                boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(path)) {
            return true;
        }

        // The foreground notification is posted before any check on the path or the cache; a call
        // that queues nothing takes it down again unless other downloads still run.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startDownloadForeground(notification);

        if (currentCache != null) {
            if (path != null && path.length() > 0) {
                // Being cached in the map is not enough; the file at its path must also exist
                // before the download is skipped.
                if (!overwrite && currentCache.isCached(path)) {
                    String toPath = currentCache.getFilePath(path);
                    if (new File(toPath).exists()) {
                        // READY and ALREADY_IN_CACHE tell listeners the file is usable. The count
                        // taken above is given back, because nothing was queued.
                        currentCache.setStatus(path, CacheItem.ItemStatus.READY);
                        broadcastAlreadyInCache(path, toPath);
                        stopDownloadForeground();
                        return true;
                    }
                }
                if (NetworkUtils.canQueue()) {
                    // QUEUED is set before the downloader starts, which also lets cancelDownload
                    // cancel the item while it waits.
                    currentCache.setStatus(path, CacheItem.ItemStatus.QUEUED);
                    //noinspection ResultOfMethodCallIgnored
                    new File(currentCache.getDirectory()).mkdirs();
                    // The temp path is stored in the map, so getTempPath can report it while the
                    // download runs.
                    String tempPath = currentCache.createTempPath(path);
                    currentCache.setTempPath(path, tempPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", path);
                    final String filePath = currentCache.getFilePath(path);
                    intent.putExtra("com.ixlerel.dev16586.app809315.extra.TO_PATH", filePath);
                    intent.putExtra("com.ixlerel.dev16586.app809315.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ixlerel.dev16586.app809315.extra.AUTOPLAY", autoplay);
                    // FileDownloaderReceiver compares this name with currentFileName. If the file
                    // was switched meanwhile, the result is passed on to AudioCacheUpdater for
                    // this name.
                    intent.putExtra("com.ixlerel.dev16586.app809315.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.ixlerel.dev16586.app809315.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.ixlerel.dev16586.app809315.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.ixlerel.dev16586.app809315.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimetypes = new ArrayList<>();
                    unacceptableMimetypes.add("text/html");
                    intent.putStringArrayListExtra("com.ixlerel.dev16586.app809315.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimetypes);
                    startService(intent);
                    // Marked pending only after the start. From then on, a repeat request for the
                    // same path returns true at the first check without raising the count again.
                    addPendingDownload(path);
                    return true;
                }
            }
        }
        // Reached for a missing map, an empty path or no network; the count taken above is given
        // back.
        stopDownloadForeground();
        return false;
    }

    /**
     * startSaver ignores an empty name, so nothing is saved before a file is chosen.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Example: a save starts at 1000, a status changes at 1500, SAVED arrives at 2000 and
     * lastSaveTime becomes 1000. Since 1500 is later, the map stays unsaved. With no change after
     * 1000 it counts as saved. Both fields start at zero, so nothing is unsaved until the first
     * change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns true whenever the path is cached and NetworkUtils.canQueue() holds, whether or not a
     * file was found or the deletion later succeeds; otherwise it returns false. An existing file
     * is deleted in the background by DeleteFileTask, and the entry is reset only on success. A
     * missing file resets the entry at once, without a broadcast.
     */
    public final boolean deleteItem(String path) {
        if (currentCache != null && path != null && path.length() > 0) {
            if (NetworkUtils.canQueue()) {
                if (currentCache.isCached(path)) {
                    final String fileToDelete = currentCache.getFilePath(path);
                    if (fileToDelete != null && fileToDelete.length() > 0) {
                        File file = new File(fileToDelete);
                        if (file.exists()) {
                            new DeleteFileTask(new DeleteFileTask.Listener() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // On success the entry goes back to READY with its flag
                                        // cleared, and DELETED carries both the key and the
                                        // removed file path.
                                        currentCache.setFlag(path, false);
                                        currentCache.setStatus(path, CacheItem.ItemStatus.READY);
                                        broadcastDeleted(path, fileToDelete);
                                    } else {
                                        broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, fileToDelete));
                                    }
                                }
                            }).execute(new String[]{fileToDelete});
                        } else {
                            currentCache.setFlag(path, false);
                            currentCache.setStatus(path, CacheItem.ItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Without a map, CacheItem.empty() is returned.
     */
    public final CacheItem getItem(String path) {
        if (currentCache != null) {
            return currentCache.getItem(path);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String path) {
        if (currentCache != null) {
            return currentCache.contains(path);
        } else {
            return false;
        }
    }

    public final boolean isCached(String path) {
        if (currentCache != null) {
            return currentCache.isCached(path);
        } else {
            return false;
        }
    }

    /**
     * Like getTempPath below, this returns an empty string rather than a path when no map exists.
     */
    public final String getFilePath(String path) {
        if (currentCache != null) {
            return currentCache.getFilePath(path);
        } else {
            return "";
        }
    }

    public final String getTempPath(String path) {
        if (currentCache != null) {
            return currentCache.getTempPath(path);
        } else {
            return "";
        }
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled, through a CANCEL intent to FileDownloader.
     * The pending set and the running count are not touched here; they are released when the
     * CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String path) {
        if (currentCache != null) {
            if (path != null && path.length() > 0) {
                CacheItem.ItemStatus status = currentCache.getStatus(path);
                if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.ixlerel.dev16586.app809315.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", path);
                    intent.putExtra("com.ixlerel.dev16586.app809315.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.ixlerel.dev16586.app809315.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * The broadcast helpers below all send under CATEGORY_DEFAULT through the local manager.
     * LOADED, CANCELLED and SAVED name the cache file, while the per-item ones carry the URI as
     * FROM_URI or FILE.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String path, CacheItem.ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.STATUS", status.name());
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.FILE", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A bare error with an empty FILE extra and no message, sent when a save or load fails.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An error tied to one path, carrying a readable message.
     */
    final void broadcastErrorMessage(String path, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.FILE", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Sets up what the rest of the class relies on: the broadcast manager, the notification
        // channel, a map with the status listener attached, and the four receivers. Each receiver
        // is registered only while its field is null, and onDestroy nulls the fields again.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. The id audio_cache must match the builder's, and
        // low importance, no lights, vibration or badge, and hiding on the lock screen keep the
        // progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // A map left by the field initializer is kept; only a missing map or the shared empty map
        // is replaced. The status listener is attached either way.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app809315.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev16586.app809315.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev16586.app809315.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev16586.app809315.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev16586.app809315.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app809315.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev16586.app809315.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev16586.app809315.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app809315.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev16586.app809315.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev16586.app809315.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev16586.app809315.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app809315.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev16586.app809315.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev16586.app809315.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches by action, so intent and its action must be non-null. START and SET_ITEM do
        // nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall back to the current
        // file name when none is given. DOWNLOAD and DELETE hand their extras to queueDownload and
        // deleteItem.
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev16586.app809315.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.ixlerel.dev16586.app809315.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev16586.app809315.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status changed after the start
            // time of the last completed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.ixlerel.dev16586.app809315.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.ixlerel.dev16586.app809315.AudioCache.action.SET_ITEM")) {
            // Do nothing
        } else if (action.equals("com.ixlerel.dev16586.app809315.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev16586.app809315.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev16586.app809315.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev16586.app809315.extra.AUTOPLAY_INTENT");
            queueDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev16586.app809315.AudioCache.action.DELETE")) {
            String path = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI");
            deleteItem(path);
        }
        // The system does not restart the service after killing it unless a new start command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no broadcast reaches the map after it is cleared below.
        // savingFileName is emptied before saveIfChanged, so a save of the current file still in
        // flight does not cause the final save to be dropped as a duplicate. Listeners are then
        // detached and currentCache is nulled, so public methods fall back to their no-map
        // results; if the map was registered, it stays in the static registry.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Acts only on results for savingFileName, so a late result from an earlier save under another
     * name is ignored. Every outcome clears savingFileName, which lets the next save of that name
     * start, and then starts any load queued in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev16586.app809315.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName) )  {
                    // Recording the time the save started makes hasUnsavedChanges false until a
                    // status change moves lastChangeTime past it; a change made while the save ran
                    // stays unsaved, and a save of another file leaves the current cache unsaved.
                    if (fileName.equals(currentFileName)) {
                        lastSaveTime = savingStartTime;
                    }

                    broadcastSaved(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev16586.app809315.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))  {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev16586.app809315.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))  {
                    // A failed save is reported as a bare ERROR broadcast without the file name.
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A plain LOADED for the current file adopts the loaded map through switchCache, merging in
     * what the map in use already held. It then stamps a change so the merged map is saved later.
     * A LOADED for a name that is no longer current only clears loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev16586.app809315.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev16586.app809315.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Merge the loaded cache with the current one, then drop its file and registry entry
                    boolean merged = false;
                    // Requires a name different from the current one and a map registered under
                    // it; otherwise nothing is merged and no LOADED goes out.
                    if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        AudioCacheMap cache = getCache(fileName);
                        if (cache != null) {
                            cache.deleteListener = AudioCacheService.this.deleteListener;
                            cache.statusListener = AudioCacheService.this.statusListener;
                            if (cache != AudioCacheService.this.currentCache) {
                                if (AudioCacheService.this.currentCache != null) {
                                    // The current map's entries go into the loaded map. That map
                                    // then replaces the current one and is registered under the
                                    // current file name, so the loaded file's contents become part
                                    // of the current file.
                                    cache.mergeFrom(currentCache);
                                }
                            }
                            currentCache = cache;
                            registerCache(currentFileName, currentCache);
                            // The source file lives in the app's private files directory. The
                            // deletion result is ignored, and markNotFound stops later
                            // mergeAndDelete calls from loading the file again.
                            File file = getFileStreamPath(fileName);
                            final String fileToDelete = file.getAbsolutePath();
                            if (file.exists()) {
                                new DeleteFileTask(new DeleteFileTask.Listener() {
                                    @Override
                                    public void onResult(boolean success) {
                                    }
                                }).execute(new String[]{fileToDelete});
                            }
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName.length() > 0) {
                                if (cacheRegistry != null) {
                                    // Its registry entry is dropped too, so getCache for the
                                    // merged-away name returns null.
                                    cacheRegistry.remove(fileName);
                                }
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Stamping a change makes the next saveIfChanged write the merged map
                        // under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else {
                    if (fileName.equals(currentFileName)) {
                        // currentFileName already equals fileName, so switchCache takes the
                        // registered map for this name and merges the map in use into it unless
                        // they are the same object.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFileName))  {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev16586.app809315.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev16586.app809315.extra.MERGE_AND_DELETE", false);
                // A merge source with no file is marked, so mergeAndDelete does not ask for it
                // again. A missing file for an ordinary load is reported as an error only if it is
                // the load in flight.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev16586.app809315.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))  {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev16586.app809315.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev16586.app809315.extra.MERGE_AND_DELETE", false);
                // Failures of a merge-and-delete load are not reported.
                if (!mergeAndDelete
                        && fileName != null && fileName.equals(loadingFileName))  {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * isCurrent is true when the download was queued for the current file. A result for another
     * file still updates the current map when that map holds the path, and a DOWNLOADED for
     * another file is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            if ("com.ixlerel.dev16586.app809315.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String path = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI");
                if (path != null && path.length() > 0 && (isCurrent || currentCache.contains(path))) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.TO_PATH");

                    currentCache.setStatus(path, CacheItem.ItemStatus.DOWNLOADING);

                    // DOWNLOADING marks the path pending even if it was not queued here, so a
                    // later request for the same path returns at once.
                    addPendingDownload(path);

                    broadcastDownloading(path, toPath);
                }

            }
            if ("com.ixlerel.dev16586.app809315.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String path = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI");

                if (path != null && path.length() > 0) {
                    if (isCurrent || currentCache.contains(path)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.TO_PATH");

                        currentCache.setFlag(path, true);
                        currentCache.setStatus(path, CacheItem.ItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev16586.app809315.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev16586.app809315.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // Playback is requested only for downloads queued with
                                    // autoplay; a PendingIntent that has been cancelled is
                                    // ignored.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        // Computed before the path leaves the pending set, because after removal
                        // isPending is false and the count would not be given back.
                        boolean countDownload = isCurrent || isPending(path);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(path, toPath);
                        if (countDownload) {
                            stopDownloadForeground();
                        }
                    }
                    // Can run after the block above for the same result: a non-current download
                    // whose path the current map also holds updates both. The pending entry was
                    // already removed above, so the updater's SAVED later finds the path not
                    // pending and does not lower the count a second time.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.TO_PATH");
                        if (!(fileName == null || fileName.isEmpty()
                                || path == null || path.isEmpty()
                                || toPath == null || toPath.isEmpty())) {
                            Intent updIntent = new Intent("com.ixlerel.dev16586.app809315.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including autoplay and its intent, are
                                // copied first, and then the updater's own keys are set on top.
                                updIntent.putExtras(intent.getExtras());
                            }
                            updIntent.putExtra("com.ixlerel.dev16586.app809315.extra.AUDIO_CACHE_FILENAME", fileName);
                            updIntent.putExtra("com.ixlerel.dev16586.app809315.extra.KEY", path);
                            updIntent.putExtra("com.ixlerel.dev16586.app809315.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updIntent);
                        }
                    }
                }
            } else if ("com.ixlerel.dev16586.app809315.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String path = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI");
                if (path != null && path.length() > 0 && (isCurrent || currentCache.contains(path))) {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev16586.app809315.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev16586.app809315.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.TO_PATH");
                    // The notification shows only the last path segment, so /music/a/song.mp3
                    // becomes song.mp3. A backslash is tried when there is no slash, and a name
                    // with neither is shown whole.
                    String fileTitle = "";
                    if (toPath != null) {
                        fileTitle = toPath;
                        int slashPos = fileTitle.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = fileTitle.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            int fileNameStart = slashPos + 1;
                            fileTitle = fileTitle.substring(fileNameStart);
                        }
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder.setContentText(fileTitle)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Posting under the foreground id updates the ongoing notification in place
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlerel.dev16586.app809315.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI");
                if (path != null && path.length() > 0 && (isCurrent || currentCache.contains(path))) {
                    currentCache.setStatus(path, CacheItem.ItemStatus.CANCELLED);
                    // CANCELLED releases the pending entry and one count only for downloads this
                    // service was tracking, the same rule that DOWNLOADED uses.
                    if (isCurrent || isPending(path)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        stopDownloadForeground();
                    }
                }
            } else if ("com.ixlerel.dev16586.app809315.FileDownloader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI");
                if (path != null && path.length() > 0 && (isCurrent || currentCache.contains(path))) {
                    currentCache.setStatus(path, CacheItem.ItemStatus.ERROR);
                    // A message from the downloader is passed on as its own ERROR broadcast
                    // without a FILE extra; with no message, the bare error goes out.
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixlerel.dev16586.app809315.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(path)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        stopDownloadForeground();
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded to another file. SAVED fires
     * autoplay and always broadcasts DOWNLOADED, lowering the count only if the path is still
     * pending. CANCELLED and ERROR only release a pending path and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev16586.app809315.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String path = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.KEY");

                if (path != null && path.length() > 0) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev16586.app809315.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev16586.app809315.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // A path already removed by FileDownloaderReceiver is no longer pending here,
                    // so its count is not given back twice.
                    if (isPending(path)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(path, toPath);
                        stopDownloadForeground();
                    } else {
                        broadcastDownloaded(path, toPath);
                    }
                }
            } else if ("com.ixlerel.dev16586.app809315.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.KEY");
                if (path != null && path.length() > 0 && isPending(path)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(path);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    stopDownloadForeground();
                }
            } else if ("com.ixlerel.dev16586.app809315.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.KEY");
                if (path != null && path.length() > 0 && isPending(path)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(path);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    stopDownloadForeground();
                }
            }
        }
    }
}
