/*
 * Keeps an in-memory map of audio download entries and drives the helper services that download
 * files and that load, save and update the map's backing file, coordinating them through local
 * broadcasts. Requests arrive as start commands or as bound calls through AudioCacheControl.
 * startDownload marks an entry queued, raises a foreground notification and starts FileDownloader,
 * and FileDownloaderReceiver turns that service's broadcasts into map state changes, re-broadcasts
 * and an active-download count. Every state change passes through broadcastStatusListener, which
 * stamps lastChangeTime so saveCurrentCache knows there is something to write. Loader and saver
 * replies are matched against loadingFileName and savingFileName, and a static registry maps
 * backing-file names to cache maps.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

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
 * Runs as both a started and a bound service; onCreate must run before any receiver or broadcast
 * helper is used, because it creates localBroadcastManager, the notification manager and the
 * notification channel they all rely on.
 */
public class AudioCacheService extends Service
        implements AudioCacheControl {

    /*package*/ LocalBroadcastManager localBroadcastManager;

    /**
     * Capacity handed to every AudioCacheMap created here: the field initialiser, onCreate's
     * replacement of a missing or EMPTY map, and switchToFile when a name has no registered map.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Translates FileDownloader broadcasts into map state. A download counts as this service's own
     * when its cache filename matches currentFileName (isMainCache); downloads for other files
     * still update this map if it already has the key, and finished ones are also handed to
     * AudioCacheUpdater so their own cache file records them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra makes isMainCache false, so such broadcasts only act on
            // keys the current map already holds.
            boolean isMainCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFileName));
            if ("com.bramemex.yahanana.aishwanahlaofflineterbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) { // download about to start
                String fromUri = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads for keys this map has never seen are ignored unless they were
                    // started for the current file.
                    if (isMainCache || audioCache.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.TO_PATH");
                        audioCache.setState(fromUri, CacheItem.State.DOWNLOADING);
                        if (isMainCache) {
                            // only downloads this cache requested count as active
                            trackPendingDownload(fromUri);
                        }
                        // Re-broadcast under the AudioCache action so listeners only need to watch
                        // this service and never FileDownloader directly.
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.bramemex.yahanana.aishwanahlaofflineterbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) { // download has finished
                // Decided before removePendingDownload runs, because that call erases the entry
                // isPendingDownload checks.
                boolean decrementActiveDownloads = false;
                String fromUri = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMainCache || audioCache.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.TO_PATH");
                        // The saved flag is set before the DOWNLOADED state, so anything reacting
                        // to that state change already finds the item flagged as saved.
                        audioCache.setSaved(fromUri, true);
                        audioCache.setState(fromUri, CacheItem.State.DOWNLOADED);
                        // The autoplay PendingIntent travels with the download request and comes
                        // back in this broadcast; a cancelled one is dropped, so playback simply
                        // does not start.
                        if (intent.getBooleanExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                            }
                        }
                        if (isMainCache || isPendingDownload(fromUri)) {
                            // if we requested this download, it no longer counts as active
                            decrementActiveDownloads = true;
                        }
                        // Removal happens for every handled download, including one counted only
                        // through isMainCache and never tracked.
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        // onDownloadFinished runs after the DOWNLOADED broadcast, so listeners
                        // hear about the file before a possible save and stopForeground.
                        if (decrementActiveDownloads) {
                            onDownloadFinished();
                        }
                    }
                    // Runs whether or not the current map also knew the key, so a file downloaded
                    // for another cache is reflected here when present and is always recorded in
                    // its own file.
                    if (!isMainCache) {
                        // the download belongs to another cache file, let the updater record it
                        String toPath = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.TO_PATH");
                        // All three strings are required because the updater records the entry by
                        // file name, key and path.
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                            // tell the updater service about the downloaded file
                            Intent updaterIntent = new Intent("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every original extra carries AUTOPLAY and
                                // AUTOPLAY_INTENT along with whatever else FileDownloader sent.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // These explicit extras overwrite any same-named values copied above.
                            updaterIntent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.PATH", toPath);
                            // Started as a foreground service, which on Android O and later
                            // obliges the updater to post its own foreground notification
                            // promptly.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.bramemex.yahanana.aishwanahlaofflineterbaru.FileDownloader.broadcast.PROGRESS".equals(action)) { // file download progress
                String fromUri = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMainCache || audioCache.isCached(fromUri)) {
                        // Both counts default to 0 when absent; with maximum and progress both 0
                        // the progress bar is removed instead of being shown empty.
                        long progress = intent.getLongExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.TO_PATH");
                        // Only the last path segment is shown; for example /cache/audio/a.mp3
                        // appears as a.mp3, and a missing path shows nothing.
                        String toFilename = toPath != null ? fileNameOf(toPath) : "";
                        // Reuses the shared builder, so the text and progress set here stay on it;
                        // startDownload resets the text to empty before the next download.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toFilename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Same id that startForeground uses, so this replaces the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.bramemex.yahanana.aishwanahlaofflineterbaru.FileDownloader.broadcast.CANCELLED".equals(action)) { // download was cancelled
                boolean decrementActiveDownloads = false;
                String fromUri = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMainCache || audioCache.isCached(fromUri)) {
                        // Unlike DOWNLOADED and ERROR, no AudioCache broadcast is sent here beyond
                        // whatever the state change itself produces.
                        audioCache.setState(fromUri, CacheItem.State.CANCELLED);
                        // Here the pending entry is removed only inside this branch, whereas the
                        // DOWNLOADED path always removes it.
                        if (isMainCache || isPendingDownload(fromUri)) {
                            // if we requested this download, it no longer counts as active
                            decrementActiveDownloads = true;
                            removePendingDownload(fromUri);
                        }
                        if (decrementActiveDownloads) {
                            onDownloadFinished();
                        }
                    }
                }
            }
            if ("com.bramemex.yahanana.aishwanahlaofflineterbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                boolean decrementActiveDownloads = false;
                String fromUri = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMainCache || audioCache.isCached(fromUri)) {
                        audioCache.setState(fromUri, CacheItem.State.ERROR);
                        String errorMessage = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.ERROR_MESSAGE");
                        // An empty message is treated like a missing one and produces the generic
                        // ERROR broadcast, whose FILE extra is empty.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        }
                        else {
                            broadcastError();
                        }
                        if (isMainCache || isPendingDownload(fromUri)) {
                            // if we requested this download, it no longer counts as active
                            decrementActiveDownloads = true;
                            removePendingDownload(fromUri);
                        }
                        if (decrementActiveDownloads) {
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Obtained in onCreate and used both to create the channel and to post progress updates.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys whose downloads this service started or accepted as its own; set to null when it
     * empties so isPendingDownload can return early.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per startDownload that posts the notification and decremented by
     * onDownloadFinished; the foreground notification is removed when it reaches zero.
     */
    private int activeDownloads;

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder wrapping this instance, so bound clients act on
        // this service's current map.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id here must match the one
        // getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no lights, vibration, badge or lock-screen content keeps
            // frequent progress updates quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces only a missing map or the shared EMPTY placeholder, never a real one.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Status changes must go through broadcastStatusListener so lastChangeTime advances; a map
        // without it never triggers a save.
        audioCache.statusListener = broadcastStatusListener;
        // Each receiver is registered once; the null checks stop a repeated onCreate from
        // registering it twice.
        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.bramemex.yahanana.aishwanahlaofflineterbaru.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, savedFilter);
                // Clearing the guard lets the first save for any file proceed.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadedFilter);
                // Clearing the guard lets the first load for any file proceed.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updatedFilter = new IntentFilter("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheUpdater.broadcast.SAVED");
            updatedFilter.addAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheUpdater.broadcast.CANCELLED");
            updatedFilter.addAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheUpdater.broadcast.ERROR");
            updatedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updatedFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance never sees the reply
        // from the saver it starts below.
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
        // startSaver registers the map in the static registry, so it stays reachable by name after
        // audioCache is cleared below.
        saveCurrentCache();
        if (audioCache != null) {
            // break any links we may have
            audioCache.statusListener = null;
            audioCache.deleteCallback = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command must carry an action; unknown actions do nothing and just return
        // START_NOT_STICKY.
        String action = intent.getAction();
        if (action.equals("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FROM_URI");
            // OVERWRITE only bypasses the already-on-disk shortcut in startDownload.
            boolean forceDownload = intent.getBooleanExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, forceDownload, autoplay, autoplayIntent);
        }
        else if (action.equals("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file; if both are empty,
            // saveCache ignores the request.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change happened after the
            // last confirmed save.
            if (!intent.getBooleanExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // loadCache ignores the request if that same file is already loading, and also when
            // both names are empty.
            loadCache(fileName);
        }
        else if (action.equals("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FROM_URI");
            // The boolean result is discarded; the outcome reaches listeners as a DELETED or ERROR
            // broadcast.
            deleteCachedFile(fromUri);
        }

        // Not sticky, so the system does not recreate the service with a null intent after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // allow service rebinding
        return true;
    }

    /**
     * Registry of cache maps keyed by backing-file name, shared by every instance and created
     * lazily as a ConcurrentHashMap.
     */
    static private Map<String, AudioCacheMap> cacheMaps;
    /**
     * Passing a null map unregisters the name, registering an existing name replaces its map, and
     * an empty or null name is ignored.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                }
                else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Records in private preferences that a cache file should be treated as absent, under a key of
     * notfound_ plus the file name, for example notfound_songs for a file named songs; apply
     * writes in the background.
     */
    static private void markNotFound(Context context, String audioCacheFilename) {
        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
            SharedPreferences cachePrefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (cachePrefs != null) {
                SharedPreferences.Editor editor = cachePrefs.edit();
                if (editor != null) {
                    String notFoundKey = "notfound_" + audioCacheFilename;
                    editor.putBoolean(notFoundKey, true);
                    editor.apply();
                }
            }
        }
    }

    /*package*/ final void broadcastDownloaded(String fromUri, String toPath) {
        // Announces a finished download; it is also sent when the updater reports that another
        // cache file recorded the key.
        Intent intent = new Intent();
        intent.setAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when a non-overwrite request finds the file already on
     * disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastError() {
        // The FILE extra is empty, so receivers cannot tell which entry failed; used for load,
        // save and message-less download errors.
        Intent intent = new Intent();
        intent.setAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastErrorMessage(String fromUri, String message) {
        // Shares the ERROR action with broadcastError; receivers tell them apart by the
        // ERROR_MESSAGE extra and a non-empty FILE.
        Intent intent = new Intent();
        intent.setAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastDeleted(String fromUri, String toPath) {
        // Reports a removed file with both its key and the path it occupied.
        Intent intent = new Intent();
        intent.setAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ void broadcastDownloading(String fromUri, String toPath) {
        // Fired when FileDownloader reports a download starting, not when startDownload queues it.
        Intent intent = new Intent();
        intent.setAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void switchToFile(String fileName, boolean mergeIfNull) {
        // Makes fileName's map current. An unregistered name gets a new empty map that is
        // registered at once and filled later by loadCache; a registered one is rewired to this
        // service's listeners and, with mergeIfNull, absorbs the entries of the map it replaces.
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            audioCache.statusListener = broadcastStatusListener;
            // Registered before loading, so a second switch to the same name finds this map
            // instead of creating another.
            registerCacheMap(fileName, audioCache);
            loadCache(fileName);
        }
        else {
            map.deleteCallback = deleteListener;
            map.statusListener = broadcastStatusListener;
            // Skipped when the registered map is already current, so a map is never merged into
            // itself.
            if (mergeIfNull && audioCache != null && map != audioCache) {
                map.mergeFrom(audioCache);
            }
            audioCache = map;
        }
        // Set in both branches, so later download requests carry this name as their
        // AUDIO_CACHE_FILENAME.
        currentFileName = fileName;
    }

    // callback from cache map when a file is deleted from the cache
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            // Called by the map when it deletes a file itself; a failure becomes an ERROR
            // broadcast naming the path.
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /*package*/ AudioCacheMap audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /*package*/ String currentFileName = "";
    /**
     * When non-null, it is called after every status broadcast.
     */
    private CacheStatusListener externalListener;
    /**
     * Installed on every map that becomes current; stamping lastChangeTime here is what makes
     * hasUnsavedChanges true.
     */
    private CacheStatusListener broadcastStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, state);
            }
        }
    };
    /**
     * Wall-clock times: changes count as unsaved while lastChangeTime is newer, e.g. a change at
     * 1000 and a confirmed save at 1500 leave nothing unsaved, and a further change at 1600 makes
     * it unsaved again.
     */
    private long lastChangeTime;
    /**
     * Advanced only by a SAVED reply, never when a save merely starts.
     */
    private long lastSaveTime;
    /**
     * Name of the file whose save is in flight, empty when none; it blocks a second save of the
     * same name and is matched against saver replies.
     */
    private String savingFileName;
    /**
     * Name of the file whose load is in flight, empty when none; it blocks a repeat load and is
     * matched against loader replies.
     */
    private String loadingFileName;
    /**
     * Name of a load deferred until the running save ends; cleared once that load starts.
     */
    private String queuedFileName = "";

    public final void setItemSaved(String path, boolean isSaved) {
        // mark an item as saved in the cache map
        if (audioCache != null) {
            audioCache.setSaved(path, isSaved);
        }
    }

    public final void setItemProgress(String path, int progress) {
        // set the progress of an item in the cache map
        if (audioCache != null) {
            audioCache.setProgress(path, progress);
        }
    }

    public final void setItemProgressState(String path, int progress, CacheItem.State state) {
        // set the progress and cache state of an item in the cache map
        if (audioCache != null) {
            audioCache.setProgressState(path, progress, state);
        }
    }

    public final void setItemState(String path, CacheItem.State state) {
        // set the state of an item in the cache map
        if (audioCache != null) {
            audioCache.setState(path, state);
        }
    }

    /**
     * A plain download with no overwrite or autoplay; true also when the file is already on disk
     * or the download is already pending.
     */
    public final boolean queueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    public final CacheItem getItem(String fromUri) {
        // get the current entry in the cache map
        return audioCache != null ?
                audioCache.getItem(fromUri) :
                CacheItem.empty();
    }

    public final boolean isCached(String fromUri) {
        // returns whether or not an entry is in the cache map
        return audioCache != null && audioCache.isCached(fromUri);
    }

    public final boolean hasFile(String fromUri) {
        // returns if the cache has data for the specified entry
        return audioCache != null && audioCache.hasFile(fromUri);
    }

    /**
     * Empty string when no map is current, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        return audioCache != null ?
                audioCache.getDirectory() :
                "";
    }

    /**
     * Returns an empty path, not null, when no map is current.
     */
    public final String getPartialPath(String fromUri) {
        return audioCache != null ?
                audioCache.getPartialPath(fromUri) :
                "";
    }

    public final String getFilePath(String fromUri) {
        // returns the file system path used to store an entry
        return audioCache != null ?
                audioCache.getFilePath(fromUri) :
                "";
    }

    public final boolean deleteCachedFile(String fromUri) {
        // deletes a cached file
        if (audioCache != null && fromUri != null && fromUri.length() > 0 &&
                StorageState.isAvailable() && audioCache.hasFile(fromUri)) {
            // Once the entry qualifies the method returns true, though the file removal itself
            // finishes later through DeleteTask; false means nothing was attempted (no map, empty
            // key, storage unavailable or no file recorded).
            String oldPath = audioCache.getFilePath(fromUri);
            if (oldPath != null && oldPath.length() > 0) {
                File oldFile = new File(oldPath);
                // A file already missing from disk is not an error: the entry is reset as if
                // deleted, without a DELETED broadcast.
                if (oldFile.exists()) {
                    // the map the file belongs to, as onDestroy clears audioCache
                    final AudioCacheMap cache = audioCache;
                    DeleteTask deleteTask = new DeleteTask(
                            new DeleteTask.DeleteCallback() {
                                @Override
                                public void onFileDeleted(boolean deleted) {
                                    if (deleted) {
                                        // Resetting to READY lets the entry be downloaded again.
                                        cache.setSaved(fromUri, false);
                                        cache.setState(fromUri, CacheItem.State.READY);
                                        broadcastDeleted(fromUri, oldPath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(
                                                R.string.unable_to_delete_file, oldPath));
                                    }
                                }
                            }
                    );
                    deleteTask.execute(oldPath);
                } else {
                    audioCache.setSaved(fromUri, false);
                    audioCache.setState(fromUri, CacheItem.State.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Takes the text after the last forward slash, or after the last backslash when there is none;
     * a/b/c.ogg gives c.ogg, and a path with neither separator is returned whole.
     */
    static private String fileNameOf(String path) {
        if (path == null) {
            return "";
        }

        int slash = path.lastIndexOf('/');
        if (slash < 0) slash = path.lastIndexOf('\\');
        if (slash >= 0) {
            path = path.substring(slash + 1);
        }

        return path;
    }

    /**
     * Built once; the channel id must match the one created in onCreate, and ongoing plus
     * alert-once keeps frequent progress updates from being dismissed or re-alerting.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * Every call counts one more active download; repeating startForeground with the same id just
     * replaces the notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A set, so a key tracked twice (by startDownload and again by the DOWNLOADING broadcast) is
     * held once; the active count is kept separately.
     */
    private void trackPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Drops the set when it empties so isPendingDownload can short-circuit on null.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /*package*/ final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null &&
                fromUri != null &&
                pendingDownloads.contains(fromUri));
    }

    /**
     * Clamped at zero so extra finish events cannot push the count negative: with a count of 1 and
     * two finish events, the first reaches 0 and saves, the second reaches -1 and is reset to 0.
     * At zero the cache is saved if changed and the notification removed.
     */
    private void onDownloadFinished() {
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    public final boolean startDownload(String fromUri,
                                 boolean overwrite,
                                 boolean autoplay,
                                 PendingIntent autoplayIntent) {
        // displays a notification while any downloads are active
        if (isPendingDownload(fromUri)) {
            // Checked first, so a second request for a pending key neither re-queues it nor
            // increments activeDownloads.
            return true; // download is already in progress
        }
        // A null map or an empty key returns false without any broadcast.
        if (audioCache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an entry flagged as having a file short-circuits only if that
            // file really exists on disk; otherwise the download proceeds and replaces it.
            if (!overwrite && audioCache.hasFile(fromUri)) {
                String toPath = audioCache.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    audioCache.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // With storage unavailable nothing is queued and false is returned.
            if (StorageState.isAvailable()) {
                // mark as queued for download immediately
                audioCache.setState(fromUri, CacheItem.State.QUEUED);
                // set up output directory and path
                File audioCacheDir = new File(audioCache.getDirectory());
                audioCacheDir.mkdirs();
                // The temporary path is recorded as the entry's file path at once, so getFilePath
                // returns it while the download runs.
                String partialPath = audioCache.createTempPath(fromUri);
                audioCache.setFilePath(fromUri, partialPath);
                // build the download request
                final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FROM_URI", fromUri);
                intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.TO_PATH", audioCache.getFilePath(fromUri));
                intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUTOPLAY", autoplay);
                // Stamps the current file name so the receiver can tell whether this download
                // belongs to the current map even if the service has switched files by the time it
                // finishes.
                intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only bypasses
                // the already-on-disk check above.
                intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.OVERWRITE", false);
                // mime types the downloader must reject
                final ArrayList<String> mimeBlacklist = new ArrayList<>();
                mimeBlacklist.add("text/html");
                intent.putStringArrayListExtra(
                        "com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeBlacklist);
                // The notification is posted and the counter incremented before the downloader
                // starts, so the service is already in the foreground when its broadcasts arrive.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);
                // Tracked after startService; the DOWNLOADING broadcast tracks it again, which the
                // set absorbs.
                trackPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Null for an empty name or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            return cacheMaps != null ? cacheMaps.get(fileName) : null;
        }
        return null;
    }

    /*package*/ final void loadCache(String audioCacheFilename) {
        // Skips a load already in flight for the same name; the guard clears when the loader
        // replies.
        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                !audioCacheFilename.equals(loadingFileName)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME", audioCacheFilename);
            loadingFileName = audioCacheFilename;
            startService(loadIntent);
            // A load started directly also satisfies a deferred request for the same file.
            if (audioCacheFilename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /*package*/ final void saveCache(String audioCacheFilename) {
        // Saves the current map under the given name whether or not it has unsaved changes.
        startSaver(audioCacheFilename, this.audioCache);
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Used when the loader reports a file loaded with MERGE_AND_DELETE: the loaded map, found in
     * the registry, absorbs the current map's entries, becomes current and is registered under
     * currentFileName; the loaded file is then deleted, marked not found and dropped from the
     * registry. Returns false for the current file's own name or an unregistered one.
     */
    private boolean mergeCache(String toFilename) {
        if (toFilename != null && toFilename.length() > 0 &&
                !toFilename.equals(currentFileName)) {
            // merge the registered cache map with our current one
            AudioCacheMap cacheMap = getCacheMap(toFilename);
            if (cacheMap != null) {
                cacheMap.deleteCallback = deleteListener;
                cacheMap.statusListener = broadcastStatusListener;
                if (cacheMap != audioCache && audioCache != null) {
                    cacheMap.mergeFrom(audioCache);
                }
                audioCache = cacheMap;
                registerCacheMap(currentFileName, audioCache);
                // getFileStreamPath resolves the name inside the app's private files directory.
                File oldFile = getFileStreamPath(toFilename);
                String oldPath = oldFile.getAbsolutePath();
                if (oldFile.exists()) {
                    DeleteTask deleteTask = new DeleteTask(
                            new DeleteTask.DeleteCallback() {
                                // The delete outcome is ignored; the not-found flag below is
                                // written either way.
                                @Override
                                public void onFileDeleted(boolean deleted) {
                                }
                            }
                    );
                    deleteTask.execute(oldPath);
                }

                markNotFound(this, toFilename);
                if (toFilename != null && toFilename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(toFilename);
                }
                return true;
            }
        }
        return false;
    }

    private void saveCurrentCache() {
        // save the contents of the current cache
        if (hasUnsavedChanges()) {
            // Saves under currentFileName; nothing happens when it is empty or a save of it is
            // already running.
            startSaver(currentFileName, audioCache);
        }
    }

    /**
     * Registers the map under the name before starting the saver, so getCacheMap finds it while
     * the save runs; a request for a name already being saved is dropped, not queued.
     */
    private void startSaver(String audioCacheFilename, AudioCacheMap cacheMap) {
        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                cacheMap != null && !audioCacheFilename.equals(savingFileName)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCacheMap(audioCacheFilename, cacheMap);
            saveIntent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME", audioCacheFilename);
            savingFileName = audioCacheFilename;
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    private void broadcastStatusChange(String fromUri, CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the state's enum name, such as DOWNLOADED, so receivers compare strings.
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.STATUS", state.name());
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    // receive loaded cache data from service
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Loader replies take effect only when they match the in-flight load, the current file
            // or a merge request.
            String action = intent.getAction();
            if ("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String toFilename = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME");
                if (toFilename != null && toFilename.length() > 0) {
                    // Merge loads bypass the loadingFileName check and leave that guard unchanged.
                    if (intent.getBooleanExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(toFilename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(toFilename);
                        }
                    }
                    else if (toFilename.equals(currentFileName)) {
                        // Only the current file's load is applied, so a reply for a file switched
                        // away from is ignored; switchToFile merges entries gathered while loading
                        // into the loaded map.
                        switchToFile(toFilename, true);
                        if (toFilename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Stamping a change makes the next saveCurrentCache write the merged
                        // result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(toFilename);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.equals(loadingFileName)) {
                    broadcastCancelled(audioCacheFilename);
                    loadingFileName = "";
                }
            }
            if ("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String toFilename = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME");
                if (intent.getBooleanExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.MERGE_AND_DELETE", false)) {
                    // For merges a missing file is only recorded as not found; no error is
                    // broadcast.
                    markNotFound(AudioCacheService.this, toFilename);
                }
                else if (toFilename != null && toFilename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String toFilename = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME");
                // Errors during merge loads are ignored entirely.
                if (!intent.getBooleanExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.MERGE_AND_DELETE", false)) {
                    if (toFilename != null && toFilename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

        }
    }

    /*package*/ final void broadcastLoaded(String audioCacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME", audioCacheFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastCancelled(String audioCacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME", audioCacheFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // receive saved cache data from service
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each saver outcome clears savingFileName and then starts any deferred load.
            String action = intent.getAction();
            if ("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String toFilename = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME");
                if (toFilename != null && toFilename.equals(savingFileName)) {
                    // Only a confirmed SAVED reply advances lastSaveTime; cancelled and failed
                    // saves leave the changes counted as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(toFilename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadCache clears queuedFileName only when it starts a load; clearing
                        // here also covers a load it skipped as already in flight.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.equals(savingFileName)) {
                    broadcastCancelled(audioCacheFilename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String toFilename = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME");
                if (toFilename != null && toFilename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /*package*/ void broadcastSaved(String audioCacheFilename) {
        // Echoes the saved file name so listeners can tell which file was written.
        Intent intent = new Intent();
        intent.setAction("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME", audioCacheFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // receive updated cache data from service
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Updater replies carry the key as KEY and the path as PATH rather than FROM_URI and
            // TO_PATH.
            String action = intent.getAction();
            if ("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.PATH");
                    // Autoplay fires here for downloads handed to the updater, after their own
                    // cache file has recorded them.
                    if (intent.getBooleanExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                                // ignore
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED; only a download this service tracked
                    // also releases its active slot.
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            if ("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancel and error replies only release the active slot of a tracked download;
                    // no broadcast is sent.
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
            if ("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Created and registered in onCreate, unregistered and nulled in onDestroy; null means not
     * registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
}
