/*
 * Runs on the IntentService worker thread, one request at a time. It builds an empty map with the
 * default size, fills it from the private file, and registers it only if the service was not
 * destroyed meanwhile. It then reports the outcome as a local broadcast whose action ends in the
 * result.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the app's private cache file FILENAME into a new AudioCacheMap,
 * registers it with AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND,
 * ERROR or, when destroyed before it ended, CANCELLED, with FILENAME and the MERGE_AND_DELETE
 * flag it was given.
 */
public class AudioCacheLoader extends CancellableIntentService {

    public AudioCacheLoader() {
        // The false keeps it out of the foreground, so onCreate posts no notification.
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME");
        String result;
        try {
            // There is no delete callback, so if the file holds more entries than the default
            // size, the eldest are dropped while loading and their saved files are deleted with no
            // one told.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.load(getFileStreamPath(fileName));
            if (cancelled) {
                result = "CANCELLED";
            }
            else {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.bramemex.yahanana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FILENAME", fileName);
        broadcast.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(broadcast);
    }
}
