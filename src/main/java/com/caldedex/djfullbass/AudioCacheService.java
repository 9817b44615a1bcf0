package com.caldedex.djfullbass;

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

/**
 * Service that keeps a map of cached audio files, downloads files into the cache and
 * loads and saves the map through helper services. Changes are reported with local broadcasts.
 */
public class AudioCacheService extends Service implements CacheEventListener {
    /**
     * Returns the default capacity of the cache map.
     *
     * @return the default capacity of the cache map
     */
    static int getDefaultCapacity() {
        // Capacity passed to every AudioCacheMap created by this service.
        return 1024;
    }

    /**
     * Stores the filename of the currently active cache map.
     */
    private String currentFilename = "";

    /**
     * Stores the broadcast manager
     */
    LocalBroadcastManager broadcastManager;

    private CacheEventListener.CacheStatusListener listener;
    private String loadingFilename;
    private String queuedFilename = "";
    private String savingFilename;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Set<String> pendingDownloads;
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private int activeOperations;

    /**
     * Starts the service as a foreground service by posting a new notification.
     *
     * @param notification the notification object to post
     */
    private void startForegroundNotification(Notification notification) {
        // Counts foreground requests. Every download that this service starts or tracks raises it
        // here, and the DOWNLOADED, CANCELLED and ERROR handlers lower it. stopForeground is
        // called only when it falls back to zero, so several overlapping downloads share one
        // notification.
        activeOperations++;
        // Reusing the same notification id means a second call replaces the posted notification
        // instead of adding another one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Shared by every instance and keyed by cache filename. startSaving registers a map here and
     * passes only its filename in the intent, so a map must be stored under a filename before any
     * code works with it by that name. The ConcurrentHashMap is created lazily on the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty filename is ignored. A null map removes the entry for that filename instead
     * of storing null.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        }
        else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty filename, and also before any map has ever been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ?
                cacheMaps.get(filename) : null;
    }

    /**
     * Turns the result of each file deletion in a map into a DELETED or an ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, filePath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Starts with an empty map so the accessors work before any cache file is set or loaded.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);

    /**
     * Writes the "notfound_<filename>" flag that requestMergeAndDelete checks, so a missing or
     * already merged file is not requested again. apply writes asynchronously.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * A second request for a filename that is already being saved is ignored. savingFilename is
     * cleared when the saver reports SAVED, CANCELLED or ERROR. The map is registered before the
     * saver starts, because the intent carries only its filename.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFilename)) return;
        Intent iSave = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        iSave.putExtra("com.caldedex.djfullbass.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, iSave);
    }

    /**
     * If no map is registered under the filename, a new one is created, registered and made
     * current right away while the file loads in the background; with attemptLoad set it takes in
     * the entries of the previous current map. If a map is registered, it is reused. Its
     * listeners are reattached because a map registered elsewhere may not point at this service.
     */
    private void switchCache(String filename, boolean attemptLoad) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            AudioCacheMap previousMap = currentMap;
            currentMap = new AudioCacheMap(getDefaultCapacity(),
                    mapDeleteListener);
            if (attemptLoad && previousMap != null) {
                currentMap.mergeFrom(previousMap);
            }
            currentMap.cacheStatusListener = statusListener;
            putCacheMap(filename, currentMap);
            loadFile(filename);
        }
        else {
            map.deleteListener = mapDeleteListener;
            map.cacheStatusListener = statusListener;
            // Entries of the previous current map are merged into the registered map only when
            // attemptLoad is set and the two maps are different objects. Merging a map into itself
            // is avoided.
            if (attemptLoad && (currentMap != null && map != currentMap)) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        // Set last, so that both branches above still see the previous filename while they run.
        currentFilename = filename;
    }

    /**
     * Saves only when a change was recorded after the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentMap);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, currentMap);
    }

    /**
     * Tells interested objects that the requested file is already in the cache at the
     * specified path.
     *
     * @param fromUri the URL that the file was downloaded from
     * @param toPath the path of the cached file
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction("com.caldedex.djfullbass.AudioCache.broadcast.ALREADY_IN_CACHE");
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra("com.caldedex.djfullbass.extra.FROM_URI", fromUri);
        iBroadcast.putExtra("com.caldedex.djfullbass.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(iBroadcast);
    }

    /**
     * Both values are millisecond timestamps. For example, a change at 1000 followed by a
     * confirmed save at 1500 gives false, and another change at 1600 gives true again. Equal
     * values count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates change the same builder. The channel id must
     * match the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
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
     * The set is created lazily. Every removal path sets it back to null once it is empty, so null
     * means no downloads are pending.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Starts loading the cache map stored in the given file, unless that file is already
     * being loaded.
     *
     * @param filename the filename of the cache map
     */
    final void loadFile(String filename) {
        // Does nothing for a null or empty filename or for the file already being loaded.
        // loadingFilename is cleared when the loader reports LOADED, CANCELLED, FILE_NOT_FOUND or
        // ERROR for it.
        if (!(filename != null && filename.length() > 0)
                || filename.equals(loadingFilename)) {
            return;
        }
        Intent iLoad = new Intent(this, AudioCacheLoader.class);
        iLoad.putExtra("com.caldedex.djfullbass.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(iLoad);
        // A load that has started satisfies any queued request for the same file.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }

    }

    /**
     * Updates the "in progress" amount for an item in the cache map.
     *
     * @param id the id of the file record
     * @param progress the new progress amount
     */
    public final void setItemProgress(String id, int progress) {
        if (currentMap != null) {
            currentMap.setItemProgress(id, progress);
        }
    }

    /**
     * Updates the "in progress" amount and the status for an item in the cache map.
     *
     * @param id the id of the file record
     * @param progress the new progress amount
     * @param status the new status
     */
    public final void updateItem(String id, int progress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.updateItem(id, progress, status);
        }
    }

    /**
     * Updates the status of an individual item in the cache map.
     *
     * @param id the id of the file record
     * @param status the new status
     */
    public final void setItemStatus(String id, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setItemStatus(id, status);
        }
    }

    /**
     * Tells interested objects that the caller has just finished downloading a file from an URL
     * to the specified path.
     *
     * @param fromUri the URL that the file was downloaded from
     * @param toPath the path that the file was downloaded to
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction("com.caldedex.djfullbass.AudioCache.broadcast.DOWNLOADED");
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra("com.caldedex.djfullbass.extra.FROM_URI", fromUri);
        iBroadcast.putExtra("com.caldedex.djfullbass.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(iBroadcast);
    }

    /**
     * Updates the boolean flag for an item in the cache map.
     *
     * @param id the id of the file record
     * @param flag the new flag value
     */
    public final void setItemFlag(String id, boolean flag) {
        if (currentMap != null) {
            currentMap.setItemFlag(id, flag);
        }
    }

    /**
     * Records the time of each change in the cache map and broadcasts the new status of the item.
     */
    private CacheEventListener.CacheStatusListener statusListener =
            new CacheEventListener.CacheStatusListener() {
                /**
                 * This method is called by the cache map when it has changed the status of one
                 * of its items.
                 *
                 * @param key the item's key
                 * @param newStatus the item's new status
                 */
                @Override
                public void onStatusChanged(String key, CacheItem.Status newStatus) {
                    // Every status change counts as an unsaved change for hasUnsavedChanges.
                    lastChangeTime = System.currentTimeMillis();
                    Intent iBroadcast = new Intent();
                    iBroadcast.setAction("com.caldedex.djfullbass.AudioCache.broadcast.STATUS_CHANGE");
                    iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    iBroadcast.putExtra("com.caldedex.djfullbass.extra.STATUS", newStatus.name());
                    iBroadcast.putExtra("com.caldedex.djfullbass.extra.FILE", key);
                    broadcastManager.sendBroadcast(iBroadcast);
                    if (listener != null) {
                        listener.onStatusChanged(key, newStatus);
                    }
                }
            };

    /**
     * Starts downloading an audio file to the cache folder in the background, unless it is
     * already pending or already cached.
     *
     * @param id the URL of the resource to download
     * @param overwrite true to download again even if the file is already cached
     * @param autoplay true if the autoplay intent should be sent once the download is finished
     * @param autoplayIntent the intent to send once the download is finished, may be null
     * @return true if the download is pending, was queued or the file is already cached
     */
    public final boolean download(String id, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        // A download already in progress is reported as accepted. The notification and the
        // operation counter are left as they are.
        if (isPendingDownload(id)) {
            return true;
        }
        if (currentMap != null && id != null && id.length() > 0) {
            // A download is skipped only when the map says the file is downloaded and the file
            // still exists on disk. A missing file falls through and is downloaded again.
            if (!overwrite && currentMap.isDownloaded(id)) {
                @SuppressWarnings("ConstantConditions")
                String existingFilePath = currentMap.getFilePath(id);
                File existingFile = new File(existingFilePath);
                if (existingFile.exists()) {
                    currentMap.setItemStatus(id, CacheItem.Status.READY);
                    broadcastAlreadyInCache(id, existingFilePath);
                    return true;
                }
            }
            // Without network, nothing is queued and the method returns false.
            if (NetworkUtils.isNetworkAvailable()) {
                currentMap.setItemStatus(id, CacheItem.Status.QUEUED);
                File dir = new File(currentMap.getCacheDirectory());

                // Create the cache directory
                dir.mkdirs();
                // The path is generated and stored in the map before the downloader starts, so
                // TO_PATH below reads back the stored path.
                String entryFilePath = currentMap.generateFilePath(id);
                currentMap.setItemPath(id, entryFilePath);
                Intent iDownload = new Intent(this, FileDownloader.class);
                iDownload.putExtra("com.caldedex.djfullbass.extra.FROM_URI", id);
                iDownload.putExtra("com.caldedex.djfullbass.extra.TO_PATH", currentMap.getFilePath(id));
                iDownload.putExtra("com.caldedex.djfullbass.extra.ACCEPT_HEADER", "audio/*");
                iDownload.putExtra("com.caldedex.djfullbass.extra.AUTOPLAY", autoplay);
                // The downloader echoes this filename in its broadcasts. The receivers use it to
                // tell whether a result belongs to the current cache map.
                iDownload.putExtra("com.caldedex.djfullbass.extra.AUDIO_CACHE_FILENAME", currentFilename);
                iDownload.putExtra("com.caldedex.djfullbass.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    iDownload.putExtra("com.caldedex.djfullbass.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                iDownload.putExtra("com.caldedex.djfullbass.extra.OVERWRITE", false);
                ArrayList<String> unacceptables = new ArrayList<String>();
                unacceptables.add("text/html");
                iDownload.putStringArrayListExtra("com.caldedex.djfullbass.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptables);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                startForegroundNotification(notification);
                startService(iDownload);
                // Added after the downloader is started. Later broadcasts for this id use the set
                // to decide whether to lower the operation counter.
                addPendingDownload(id);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the cache directory of the current cache map, or an empty string if there is none.
     */
    public final String getCacheDirectory() {
        return (currentMap != null) ? currentMap.getCacheDirectory() : "";
    }

    /**
     * Tells interested objects that the caller has just finished deleting a file
     * from the specified path.
     *
     * @param fromUri the URL that the file was downloaded from
     * @param toPath the path that the file was downloaded to
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction("com.caldedex.djfullbass.AudioCache.broadcast.DELETED");
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra("com.caldedex.djfullbass.extra.FROM_URI", fromUri);
        iBroadcast.putExtra("com.caldedex.djfullbass.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(iBroadcast);
    }

    /**
     * Tells interested objects that an error occurred, without naming a file.
     */
    final void broadcastError() {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction("com.caldedex.djfullbass.AudioCache.broadcast.ERROR");
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra("com.caldedex.djfullbass.extra.FILE", "");
        broadcastManager.sendBroadcast(iBroadcast);
    }

    /**
     * Asks the loader to load the given cache file so that it can be merged into the current
     * cache map and deleted afterwards. Files that were marked as not found and the current
     * cache file are skipped.
     *
     * @param filename the filename of the cache map to merge
     */
    public final void requestMergeAndDelete(String filename) {
        // Filenames marked as not found by markFileNotFound are skipped, and so is the current
        // cache file, which would otherwise be merged into itself and deleted.
        if (filename.length() <= 0) return;
        boolean skipMerge = false;
        if (filename.length() > 0) {
            SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                skipMerge = settings.getBoolean("notfound_" + filename, false);
            }
        }
        // If already a 'not found' marker, do not try to load it
        if (skipMerge || filename.equals(currentFilename)) {
            return;
        }
        Intent iLoad = new Intent(this, AudioCacheLoader.class);
        iLoad.putExtra("com.caldedex.djfullbass.extra.FILENAME", filename);
        iLoad.putExtra("com.caldedex.djfullbass.extra.MERGE_AND_DELETE", true);
        startService(iLoad);
    }

    /**
     * Tells interested objects that an error occurred for the given file.
     *
     * @param fromUri the URL that the file was downloaded from
     * @param errorMessage the error message that describes what went wrong
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction("com.caldedex.djfullbass.AudioCache.broadcast.ERROR");
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra("com.caldedex.djfullbass.extra.ERROR_MESSAGE", errorMessage);
        iBroadcast.putExtra("com.caldedex.djfullbass.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(iBroadcast);
    }

    /**
     * Switches to the cache map stored in the given file. The current cache map is saved
     * first if it has a filename. If the given filename is already current, nothing happens.
     *
     * @param filename the filename of the cache map
     */
    public final void setCurrentFilename(String filename) {
        // An empty filename is ignored, and so is the filename that is already current. If no
        // filename was set before, the switch merges the unnamed map into the target. Otherwise
        // the current map is registered and saved under its old name first, and the switch then
        // happens without merging.
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                putCacheMap(currentFilename, currentMap);
                saveCache(currentFilename);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Returns true if the file is currently downloading, or false otherwise.
     *
     * @param fromUri the URL of the file to download
     * @return true if the file is currently downloading, or false otherwise
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Starts downloading an audio file to the cache folder in the background without
     * overwriting and without autoplay.
     *
     * @param id the URL of the resource to download
     */
    public final boolean downloadFile(String id) {
        return download(id, false, false, null);
    }

    /**
     * Cancels a download that is queued or currently downloading. This method will not stop
     * downloads that are already completed or are currently in the error state.
     */
    public final void cancelDownload(String id) {
        // Only QUEUED or DOWNLOADING items can be cancelled. The downloader's CANCELLED broadcast
        // then updates the item and the counter.
        if (currentMap != null && id != null && id.length() > 0) {
            CacheItem.Status status = currentMap.getItemStatus(id);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent iCancel = new Intent("com.caldedex.djfullbass.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                iCancel.putExtra("com.caldedex.djfullbass.extra.FROM_URI", id);
                iCancel.putExtra("com.caldedex.djfullbass.extra.TIMESTAMP", System.currentTimeMillis());
                iCancel.putExtra("com.caldedex.djfullbass.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(iCancel);
            }
        }
    }

    /**
     * Deletes a downloaded file from the filesystem.
     * @param id the URL of the downloaded resource
     * @return true if the item was downloaded and its deletion was handled, false otherwise
     */
    public final boolean deleteCachedFile(String id) {
        // Returns false without network, without a current map, for an empty id, or for an item
        // that is not downloaded. Otherwise it returns true, even if the stored path is empty.
        if (currentMap == null || id == null || id.length() <= 0
                || !NetworkUtils.isNetworkAvailable() || !currentMap.isDownloaded(id))
            return false;

        @SuppressWarnings("ConstantConditions")
        final String path = currentMap.getFilePath(id);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            // An existing file is deleted asynchronously and the map is updated in the callback. A
            // file already missing from disk only has its flag and status reset.
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    /**
                     * This method is invoked when the deletion of the file has completed.
                     *
                     * @param result true if the file was deleted, false otherwise
                     */
                    @Override
                    public void onResult(boolean result) {
                        // On success the downloaded flag is cleared and the item returns to READY,
                        // the same state that is used when the file was already gone.
                        if (result) {
                            currentMap.setItemFlag(id, false);
                            currentMap.setItemStatus(id, CacheItem.Status.READY);
                            broadcastDeleted(id, path);
                        }
                        else {
                            broadcastErrorMessage(id,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            }
            else {
                currentMap.setItemFlag(id, false);
                currentMap.setItemStatus(id, CacheItem.Status.READY);
            }
        }
        return true;
    }

    public final CacheItem getCacheItem(String id) {
        return (currentMap != null) ? currentMap.getCacheItem(id) : CacheItem.empty();
    }

    /**
     * Returns true if the cache map contains the item, false otherwise.
     *
     * @param fromUri the file's URL
     * @return true if the cache map contains the item, false otherwise
     */
    public final boolean containsItem(String fromUri) {
        return (currentMap != null) && currentMap.containsItem(fromUri);
    }

    /**
     * Returns true if the item has been previously downloaded, false otherwise.
     *
     * @param fromUri the file's URL
     * @return true if the item has been previously downloaded, false otherwise
     */
    public final boolean isDownloaded(String fromUri) {
        return (currentMap != null) && currentMap.isDownloaded(fromUri);
    }

    /**
     * Returns the local file path of the specified item.
     *
     * @param fromUri the item's URL
     * @return the local file path, or an empty string if there is no cache map
     */
    public final String getFilePath(String fromUri) {
        return (currentMap != null) ? currentMap.getFilePath(fromUri) : "";
    }

    /**
     * Returns the item's title, or an empty string if there is no cache map.
     *
     * @param fromUri the item's URL
     */
    public final String getItemTitle(String fromUri) {
        return (currentMap != null) ? currentMap.getItemTitle(fromUri) : "";
    }

    /**
     * Tells interested objects that a cache map has been loaded.
     *
     * @param filename the filename of the cache map
     */
    final void broadcastLoaded(String filename) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction("com.caldedex.djfullbass.AudioCache.broadcast.LOADED");
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra("com.caldedex.djfullbass.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(iBroadcast);
    }

    /**
     * Tells interested objects that loading or saving a cache map was cancelled.
     *
     * @param filename the filename of the cache map
     */
    final void broadcastCancelled(String filename) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction("com.caldedex.djfullbass.AudioCache.broadcast.CANCELLED");
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra("com.caldedex.djfullbass.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(iBroadcast);
    }

    /**
     * Called when a client binds to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that gives the client this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before anything sends a broadcast. All broadcast helpers use it without a
        // null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create notification channels on API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Make sure a usable cache map exists
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
        }
        // Status changes of the map now record lastChangeTime and broadcast STATUS_CHANGE.
        currentMap.cacheStatusListener = statusListener;


        /* Register broadcasts from the downloader so this service can update
         * the items in the current cache map.
         */
        if (downloaderReceiver == null) {
            IntentFilter iFilterDownload = new IntentFilter("com.caldedex.djfullbass.FileDownloader.broadcast.DOWNLOADED");
            iFilterDownload.addAction("com.caldedex.djfullbass.FileDownloader.broadcast.DOWNLOADING");
            iFilterDownload.addAction("com.caldedex.djfullbass.FileDownloader.broadcast.PROGRESS");
            iFilterDownload.addAction("com.caldedex.djfullbass.FileDownloader.broadcast.CANCELLED");
            iFilterDownload.addAction("com.caldedex.djfullbass.FileDownloader.broadcast.ERROR");
            iFilterDownload.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, iFilterDownload);
        }

        if (saverReceiver == null) {
            IntentFilter iFilterSaver = new IntentFilter("com.caldedex.djfullbass.AudioCacheSaver.broadcast.SAVED");
            iFilterSaver.addAction("com.caldedex.djfullbass.AudioCacheSaver.broadcast.CANCELLED");
            iFilterSaver.addAction("com.caldedex.djfullbass.AudioCacheSaver.broadcast.ERROR");
            iFilterSaver.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, iFilterSaver);
            // A new registration starts with no save in progress, so the first save request is
            // not rejected as a duplicate.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter iFilterLoader = new IntentFilter("com.caldedex.djfullbass.AudioCacheLoader.broadcast.LOADED");
            iFilterLoader.addAction("com.caldedex.djfullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            iFilterLoader.addAction("com.caldedex.djfullbass.AudioCacheLoader.broadcast.CANCELLED");
            iFilterLoader.addAction("com.caldedex.djfullbass.AudioCacheLoader.broadcast.ERROR");
            iFilterLoader.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, iFilterLoader);
            // A new registration starts with no load in progress, so the first load request is
            // not rejected as a duplicate.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter iFilterUpdater = new IntentFilter("com.caldedex.djfullbass.AudioCacheUpdater.broadcast.SAVED");
            iFilterUpdater.addAction("com.caldedex.djfullbass.AudioCacheUpdater.broadcast.CANCELLED");
            iFilterUpdater.addAction("com.caldedex.djfullbass.AudioCacheUpdater.broadcast.ERROR");
            iFilterUpdater.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, iFilterUpdater);
        }
    }

    /**
     * Receives broadcasts from the downloader so this service can update
     * the items in the current cache map.
     */
    @SuppressWarnings("CanBeFinal")
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Receives broadcast messages from the downloader and updates the status of the item.
         * Downloads that belong to another cache file are handed to the AudioCacheUpdater.
         *
         * @param context the Context that most recently received the broadcast
         * @param intent the Intent containing the broadcast information
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.caldedex.djfullbass.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started for the cache file that is current now.
            // Downloads tagged with another cache file are still applied to the current map if it
            // already contains the id.
            boolean forCurrentFile = (filename != null && filename.equals(currentFilename));

            if ("com.caldedex.djfullbass.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String id = intent.getStringExtra("com.caldedex.djfullbass.extra.FROM_URI");
                // Registering the id as pending here lets the later DOWNLOADED, CANCELLED or ERROR
                // broadcast lower the operation counter for it.
                if (id != null && id.length() > 0
                        && (forCurrentFile || currentMap.containsItem(id))) {
                    String toPath = intent.getStringExtra("com.caldedex.djfullbass.extra.TO_PATH");
                    currentMap.setItemStatus(id, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(id);
                    Intent iBroadcast = new Intent();
                    iBroadcast.setAction("com.caldedex.djfullbass.AudioCache.broadcast.DOWNLOADING");
                    iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    iBroadcast.putExtra("com.caldedex.djfullbass.extra.FROM_URI", id);
                    iBroadcast.putExtra("com.caldedex.djfullbass.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(iBroadcast);
                }
            }

            if ("com.caldedex.djfullbass.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String id = intent.getStringExtra("com.caldedex.djfullbass.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    if (forCurrentFile || currentMap.containsItem(id)) {
                        String toPath = intent.getStringExtra("com.caldedex.djfullbass.extra.TO_PATH");
                        currentMap.setItemFlag(id, true);
                        currentMap.setItemStatus(id, CacheItem.Status.DOWNLOADED);
                        // This must be computed before the id is removed from pendingDownloads a
                        // few lines below, because after that removal isPendingDownload would
                        // always return false.
                        boolean downloadFinished = forCurrentFile || isPendingDownload(id);
                        // The autoplay intent is sent only when the AUTOPLAY extra is true. A
                        // PendingIntent whose target is gone throws CanceledException, which is
                        // ignored.
                        if (intent.getBooleanExtra("com.caldedex.djfullbass.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.djfullbass.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Ignore; this indicates the handler is no longer available
                                }
                            }
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(id, toPath);
                        // Each finished, cancelled or failed download that belongs to this service
                        // lowers the counter raised by startForegroundNotification. The
                        // notification is removed only when the counter reaches zero. The counter
                        // is clamped at zero so extra completions cannot drive it negative, and
                        // any unsaved change is saved at that point.
                        if (downloadFinished) {
                            activeOperations--;
                            if (activeOperations <= 0) {
                                activeOperations = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was started for a different cache file. It is forwarded to
                    // AudioCacheUpdater with all original extras plus KEY and PATH. This also runs
                    // when the current map contains the id, so such a download updates both maps.
                    if (!forCurrentFile) {
                        String toPath = intent.getStringExtra("com.caldedex.djfullbass.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent iUpdate = new Intent("com.caldedex.djfullbass.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            iUpdate.putExtras(intent.getExtras());
                            iUpdate.putExtra("com.caldedex.djfullbass.extra.AUDIO_CACHE_FILENAME", filename);
                            iUpdate.putExtra("com.caldedex.djfullbass.extra.KEY", id);
                            iUpdate.putExtra("com.caldedex.djfullbass.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, iUpdate);
                        }
                    }
                }
            }
            else if ("com.caldedex.djfullbass.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String id = intent.getStringExtra("com.caldedex.djfullbass.extra.FROM_URI");
                if (id != null && id.length() > 0
                        && (forCurrentFile || currentMap.containsItem(id))) {
                    // Byte counts arrive as longs and are narrowed to int for setProgress. Counts
                    // above 2,147,483,647 do not fit in an int.
                    long progress = intent.getLongExtra("com.caldedex.djfullbass.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.caldedex.djfullbass.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.caldedex.djfullbass.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        // Keeps the last path segment for display. For example, "/cache/song.mp3"
                        // gives "song.mp3" and "C:\cache\song.mp3" gives "song.mp3". A path
                        // without any separator is shown whole.
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) { // fall back to a backslash separator
                            slash = toPath.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            fileName = toPath.substring(slash + 1);
                        }
                        else {
                            fileName = toPath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the id passed to startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.caldedex.djfullbass.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String id = intent.getStringExtra("com.caldedex.djfullbass.extra.FROM_URI");
                if (id != null && id.length() > 0
                        && (forCurrentFile || currentMap.containsItem(id))) {
                    currentMap.setItemStatus(id, CacheItem.Status.CANCELLED);
                    // The counter is lowered only for downloads of the current file or ones still
                    // pending. Broadcasts for downloads this service is not tracking leave it
                    // unchanged.
                    if (forCurrentFile || isPendingDownload(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeOperations--;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.caldedex.djfullbass.FileDownloader.broadcast.ERROR".equals(action)) {
                final String id = intent.getStringExtra("com.caldedex.djfullbass.extra.FROM_URI");
                if (id != null && id.length() > 0
                        && (forCurrentFile || currentMap.containsItem(id))) {
                    currentMap.setItemStatus(id, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra(
                            "com.caldedex.djfullbass.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent iBroadcast = new Intent();
                        iBroadcast.setAction("com.caldedex.djfullbass.AudioCache.broadcast.ERROR");
                        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        iBroadcast.putExtra("com.caldedex.djfullbass.extra.ERROR_MESSAGE", errorMessage);
                        iBroadcast.putExtra("com.caldedex.djfullbass.extra.FILE", id);
                        broadcastManager.sendBroadcast(iBroadcast);
                    }
                    else {
                        broadcastError();
                    }
                    // Same rule as for cancellation: only tracked downloads lower the counter.
                    if (forCurrentFile || isPendingDownload(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeOperations--;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio cache saver.
     */
    @SuppressWarnings("CanBeFinal")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Receives a notification that the audio cache saver has finished saving, was
         * cancelled or failed. In each case a queued cache file, if any, is loaded next.
         *
         * @param context the Context that most recently received the broadcast
         * @param intent the Intent containing the broadcast information
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the result for the filename being saved is honoured. Results for any other
            // filename are ignored. lastSaveTime is set only here, to the time the save started,
            // so a cancelled or failed save, or a change made while it ran, stays unsaved.
            if ("com.caldedex.djfullbass.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.djfullbass.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    Intent iBroadcast = new Intent();
                    iBroadcast.setAction("com.caldedex.djfullbass.AudioCache.broadcast.SAVED");
                    iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    iBroadcast.putExtra("com.caldedex.djfullbass.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(iBroadcast);
                    savingFilename = "";
                    // A queued cache file is loaded once the running save ends, whether it
                    // succeeded, was cancelled or failed.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.caldedex.djfullbass.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.djfullbass.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.caldedex.djfullbass.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.djfullbass.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives broadcast messages from the audio cache loader. Switches to a loaded cache map
     * or merges a loaded cache map into the current one.
     */
    @SuppressWarnings("CanBeFinal")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Receives a notification message from the audio cache loader and processes it accordingly.
         *
         * @param context the Context that most recently received the broadcast
         * @param intent the Intent containing the broadcast information
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.caldedex.djfullbass.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.djfullbass.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In a merge-and-delete load, the map registered under the loaded filename
                    // takes in the entries of the current map. It then becomes the current map
                    // under the current filename. After that the loaded file is deleted, marked as
                    // not found and dropped from cacheMaps, so it is never requested again.
                    if (intent.getBooleanExtra("com.caldedex.djfullbass.extra.MERGE_AND_DELETE", false)) {
                        boolean changed = false;
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = mapDeleteListener;
                                map.cacheStatusListener = statusListener;
                                if (map != currentMap && currentMap != null) {
                                    map.mergeFrom(currentMap);
                                }
                                currentMap = map;
                                putCacheMap(currentFilename, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. This is where the loaded cache file is expected
                                // to be.
                                File fileToDelete = getFileStreamPath(filename);
                                String fileToDeletePath = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // Nothing to do once the merged file is deleted
                                        }
                                    });
                                    task.execute(fileToDeletePath);
                                }
                                markFileNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                changed = true;
                            }
                        }
                        if (changed) {
                            // Marks the merged map as changed so that the next saveIfChanged
                            // writes it under the current filename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain load is applied only if its filename is still the current one. A
                        // load that completes after the user switched to another file is dropped,
                        // but it has still ended.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                        else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.caldedex.djfullbass.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.djfullbass.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.caldedex.djfullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.djfullbass.extra.FILENAME");
                // A missing file for a merge is marked so it is skipped next time. A missing file
                // for a plain load is reported as an error.
                if (intent.getBooleanExtra("com.caldedex.djfullbass.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.caldedex.djfullbass.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.djfullbass.extra.FILENAME");
                // Errors while loading a file for merging are not reported. Only errors for the
                // file being loaded plainly are broadcast.
                if (!intent.getBooleanExtra("com.caldedex.djfullbass.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests sent for downloads that belong to another
     * cache file. KEY holds the download URL and PATH the local path. The operation counter is
     * lowered only for ids that are still pending.
     */
    @SuppressWarnings("CanBeFinal")
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.caldedex.djfullbass.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldedex.djfullbass.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.caldedex.djfullbass.extra.PATH");
                if (intent.getBooleanExtra("com.caldedex.djfullbass.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(
                            "com.caldedex.djfullbass.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                            // Ignore; indicates the handler is no longer available
                        }
                    }
                }
                // Checked before the id is removed from pendingDownloads, because removal would
                // make the check false.
                boolean downloadFinished = isPendingDownload(fromUri);
                if (downloadFinished) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    activeOperations--;
                    if (activeOperations <= 0) {
                        activeOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.caldedex.djfullbass.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldedex.djfullbass.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeOperations--;
                    if (activeOperations <= 0) {
                        activeOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.caldedex.djfullbass.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldedex.djfullbass.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeOperations--;
                    if (activeOperations <= 0) {
                        activeOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was reset above, so this final save is not skipped by the duplicate check
        // in startSaving. Its SAVED broadcast no longer reaches this instance.
        saveIfChanged();
        // Detaches the listeners so a map that stays in the static cacheMaps no longer calls back
        // into this destroyed service.
        if (currentMap != null) {
            currentMap.cacheStatusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Called when low memory is present.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the commands sent to the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is a new Intent. Process it accordingly.
        String action = intent.getAction();
        // START has no work of its own. Delivering it creates the service and runs onCreate.
        if (action.equals("com.caldedex.djfullbass.AudioCache.action.START")) {
            ;
        }
        else if (action.equals("com.caldedex.djfullbass.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.caldedex.djfullbass.extra.FILENAME");
            // An empty filename falls back to the current filename. If both are empty, saveCache
            // ignores the request.
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save happens only if a change was recorded after the
            // last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.caldedex.djfullbass.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.caldedex.djfullbass.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.caldedex.djfullbass.extra.FILENAME");
            // An empty filename falls back to the current filename. If both are empty, loadFile
            // ignores the request.
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("com.caldedex.djfullbass.AudioCache.action.SET_ITEM")) {
            ;
        }
        else if (action.equals("com.caldedex.djfullbass.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.caldedex.djfullbass.extra.FROM_URI"),
                    intent.getBooleanExtra("com.caldedex.djfullbass.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.caldedex.djfullbass.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.caldedex.djfullbass.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.caldedex.djfullbass.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.caldedex.djfullbass.extra.FROM_URI"));
        }

        // The service is not restarted after the system kills it unless new intents are delivered.
        return START_NOT_STICKY;
    }

    /**
     * Called when the task that started the service is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when the service is unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }
}
