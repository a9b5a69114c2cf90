/*
 * Each worker gets the local broadcast manager in onCreate, before any request is handled, and a
 * foreground worker posts its notification there. onDestroy raises cancelled, which the workers
 * poll between steps.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import android.app.IntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The IntentService the audio cache's workers share: they answer through local broadcasts, and
 * work that is still running when the service is destroyed counts as cancelled.
 */
abstract class CancellableIntentService extends IntentService {

    LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    volatile boolean cancelled;
    /**
     * For a worker started with startForegroundService, which must show a notification while it
     * works.
     */
    private final boolean inForeground;

    CancellableIntentService(String name, boolean inForeground) {
        super(name);
        this.inForeground = inForeground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (inForeground) {
            // startForeground has to follow startForegroundService soon, so it runs at creation.
            // All foreground workers share one notification id and the audio_cache channel.
            startForeground(R.id.audio_cache_file_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setSmallIcon(android.R.drawable.ic_menu_save)
                            .build());
        }
    }

    @Override
    public void onDestroy() {
        // Raised before super.onDestroy, so a request still running on the worker thread sees it
        // at its next check.
        cancelled = true;
        super.onDestroy();
    }
}
