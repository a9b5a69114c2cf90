/*
 * Looks up the map that AudioCacheService holds under the file name and writes it as JSON over the
 * app's private file of that name. The outcome becomes the last part of the broadcast action.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import android.content.Intent;

import java.io.IOException;

/**
 * IntentService, started in the foreground, that writes the cache map registered under FILENAME
 * with AudioCacheService to the app's private file of that name, and broadcasts SAVED, ERROR or,
 * when destroyed before it ended, CANCELLED.
 */
public class AudioCacheSaver extends CancellableIntentService {

    public AudioCacheSaver() {
        // True: the worker is started in the foreground, so onCreate shows the notification.
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR remains when no map is registered under the name or when writing fails.
        String result = "ERROR";
        // Cancellation is checked only once, before writing, so a save already under way runs to
        // its end.
        if (cancelled) {
            result = "CANCELLED";
        }
        else if (map != null) {
            try {
                map.save(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }
}
