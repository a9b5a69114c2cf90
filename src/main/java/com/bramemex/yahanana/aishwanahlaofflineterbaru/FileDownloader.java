/*
 * Each request follows one path: announce DOWNLOADING, refuse an existing file unless OVERWRITE is
 * set, connect, check status and content type, and copy the body while broadcasting progress. It
 * ends with DOWNLOADED and the autoplay extras. Every early exit sends ERROR or CANCELLED instead,
 * and finally closes the connection on every exit. copy polls the shared cancelled flag so that
 * onDestroy can stop a transfer.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that downloads FROM_URI over HTTP to TO_PATH, one download at a time, and tells
 * how it goes through the local broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED,
 * each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. A response whose type is in
 * UNACCEPTABLE_MIME_TYPES is an error. A download still running when the service is destroyed
 * is cancelled and its file deleted.
 */
public class FileDownloader extends CancellableIntentService {

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.TO_PATH");
        // Sent before any check, so every request past the null check gets DOWNLOADING and then
        // one of ERROR, CANCELLED or DOWNLOADED.
        broadcastManager.sendBroadcast(createBroadcast("DOWNLOADING", intent));
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            // This refusal returns from the try without reaching the catch, so the existing file
            // is left in place.
            if (file.exists() && !intent.getBooleanExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.OVERWRITE", false)) {
                broadcastError(intent, "File already exists: " + toPath);
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // The request is made here; any code other than 200, including other 2xx codes, is
            // treated as an error.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(
                    "com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
            // list entries must be lower case and carry no parameters to match.
            if (contentType != null && unacceptableTypes != null &&
                    unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type: " + contentType);
                return;
            }
            // A cancelled copy deletes the partial file before CANCELLED is sent.
            if (!copy(connection, file, intent)) {
                file.delete();
                broadcastManager.sendBroadcast(createBroadcast("CANCELLED", intent));
                return;
            }
        } catch (IOException | RuntimeException e) {
            // Any IOException or RuntimeException, a malformed URL among them, deletes the file at
            // TO_PATH. With OVERWRITE set, an earlier file there is gone even when the failure
            // came before copying.
            file.delete();
            broadcastError(intent, e.toString());
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The autoplay extras ride only on DOWNLOADED; no other broadcast carries them.
        Intent downloaded = createBroadcast("DOWNLOADED", intent);
        downloaded.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUTOPLAY",
                intent.getBooleanExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUTOPLAY", false));
        downloaded.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.AUTOPLAY_INTENT"));
        broadcastManager.sendBroadcast(downloaded);
    }

    /**
     * Copies the response body to the file, broadcasting PROGRESS at most every quarter second.
     *
     * @return false when the download was cancelled before it ended.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent request) throws IOException {
        // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
        long total = connection.getContentLengthLong();
        long progress = 0;
        // Starting at 0 makes the first chunk always broadcast. If the first chunk arrives at time
        // t and later ones at t+100 and t+260 ms, only t and t+260 broadcast. The last chunk may
        // go unreported, so DOWNLOADED, not PROGRESS reaching the total, marks the end.
        long lastProgressTime = 0;
        // A path with no parent makes getParentFile return null, and the NullPointerException ends
        // as ERROR.
        file.getParentFile().mkdirs();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked after each read and before writing, so a chunk read after cancellation
                // is dropped.
                if (cancelled) {
                    return false;
                }
                out.write(buffer, 0, count);
                progress += count;
                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= 250) {
                    lastProgressTime = now;
                    Intent progressIntent = createBroadcast("PROGRESS", request);
                    progressIntent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progressIntent);
                }
            }
        } finally {
            out.close();
            in.close();
        }
        // Checked again because a cancellation during the final read ends the loop without passing
        // the check inside it.
        return !cancelled;
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast("ERROR", request);
        intent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Copies the three string extras from the request; an extra the request lacks is put as null.
     */
    private Intent createBroadcast(String name, Intent request) {
        Intent intent = new Intent("com.bramemex.yahanana.aishwanahlaofflineterbaru.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            extra = "com.bramemex.yahanana.aishwanahlaofflineterbaru.extra." + extra;
            intent.putExtra(extra, request.getStringExtra(extra));
        }
        return intent;
    }
}
