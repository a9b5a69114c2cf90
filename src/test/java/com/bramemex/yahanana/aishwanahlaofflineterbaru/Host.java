/*
 * Drives Robolectric's main looper and its started-service queue by hand, so tests can run the
 * app's services end to end. Posted work and local broadcast delivery both wait on the main
 * looper, so runStartedServices, awaitTrue and Heard all depend on idle() to make progress. A
 * Heard must be created before the broadcasts it should see, and stopped after the test.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part in the tests: starts each service that the app asked for, as Android
 * would, waits until it stops itself, and records the local broadcasts the app sends.
 */
final class Host {

    private Host() {
    }

    static void runStartedServices() throws Exception {
        idle();
        // Idles after each service, so a service started while another one ran is picked up by the
        // same loop. The loop ends only when the queue is empty. Every service is started with
        // flags 0 and start id 1.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
            // Polls instead of moving on right after startCommand, because the service may finish
            // its work on another thread. destroy is called only once the service has stopped
            // itself.
            awaitTrue(() -> shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void awaitTrue(Condition condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        for (idle(); !condition.holds(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The short sleep gives worker threads time to progress between looper runs. The
            // deadline is checked first, so a condition that never holds fails after ten seconds
            // instead of hanging.
            Thread.sleep(5);
        }
    }

    /** The local broadcasts heard, of the given actions. */
    static final class Heard extends BroadcastReceiver {
        /**
         * Holds intents in the order they were delivered, and fills only while the main looper
         * runs.
         */
        final List<Intent> intents = new ArrayList<>();

        Heard(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // A filter matches only when it lists every category the intent names, so adding the
            // default category lets intents that carry it still arrive.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : intents) {
                actions.add(intent.getAction());
            }
            return actions;
        }

        /** The last broadcast heard of the action; fails when there is none. */
        Intent last(String action) {
            for (int i = intents.size() - 1; i >= 0; i--) {
                if (action.equals(intents.get(i).getAction())) {
                    return intents.get(i);
                }
            }
            throw new AssertionError("not heard: " + action + " in " + actions());
        }

        void stop() {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
        }
    }
}
