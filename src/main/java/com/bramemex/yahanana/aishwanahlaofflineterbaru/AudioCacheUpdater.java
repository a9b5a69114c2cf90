/*
 * Handles only the SET_DOWNLOADED action. It takes the map registered for the file name, or builds
 * one from the file, marks the key downloaded and saved at the path, and writes the map back. It
 * then broadcasts the outcome with the key, adding the path and autoplay extras only on success.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * IntentService, started in the foreground, that records a download which finished for a cache
 * file other than the current one: KEY becomes downloaded and saved at PATH in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else what the file holds), and the file is written.
 * It broadcasts SAVED with KEY, PATH and the autoplay extras, ERROR or, when destroyed before it
 * ended, CANCELLED.
 */
public class AudioCacheUpdater extends CancellableIntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no broadcast.
        if (intent == null || !"com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.KEY");
        String path = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        }
        else {
            try {
                File file = getFileStreamPath(fileName);
                // A registered map is used first, so entries held only in memory are written too.
                // Otherwise the file, when present, is loaded so its other entries are kept, and a
                // missing file starts an empty map.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    if (file.exists()) {
                        map.load(file);
                    }
                }
                // The path and saved flag go in before setState, so a status listener on a
                // registered map sees the finished item.
                map.setFilePath(key, path);
                map.setSaved(key, true);
                map.setState(key, CacheItem.State.DOWNLOADED);
                // A failed load or save leaves the result ERROR, but the change to a registered
                // map stays in memory even when writing fails.
                map.save(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.KEY", key);
        // Receivers of ERROR or CANCELLED get only the key.
        if ("SAVED".equals(result)) {
            broadcast.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.PATH", path);
            broadcast.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUTOPLAY", false));
            broadcast.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUTOPLAY_INTENT"));
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
