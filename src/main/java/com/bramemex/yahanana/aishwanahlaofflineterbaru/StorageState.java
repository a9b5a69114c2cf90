/*
 * Checks the external storage state on each call. Only MEDIA_MOUNTED counts, so a read-only mount
 * reports unavailable.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import android.os.Environment;

/**
 * Tells whether the external storage, where the audio cache keeps its files, can be written.
 */
public final class StorageState {

    private StorageState() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
