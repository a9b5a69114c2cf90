/*
 * Exercises AudioCacheService end to end under Robolectric against a local HTTP server. It checks
 * that downloads land in the cache and are announced by local broadcasts, and that refused
 * responses end in ERROR. A cached URI must be answered without a new request, a bound client must
 * share the same cache, cache files must survive a restart, and deletes must remove files. Each
 * test sends commands straight to onStartCommand, then lets Host run the started work before
 * checking the broadcasts recorded by heard, the item state and the files on disk.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The common prefix of every action, broadcast and extra name the service uses. The tests
     * append suffixes such as "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.bramemex.yahanana.aishwanahlaofflineterbaru.";
    private static final byte[] SONG = new byte[40000];

    static {
        // The fixed seed 7 makes the 40000 song bytes the same in every run, so the file read back
        // can be compared byte for byte.
        new Random(7).nextBytes(SONG);
    }

    /**
     * Counts only requests for /song.mp3, so a cache hit shows as the count staying at 1.
     */
    private final AtomicInteger songRequests = new AtomicInteger();
    private HttpServer server;
    private String songUri;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Host.Heard heard;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port. songUri is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every path except /song.mp3 gets this small HTML body with a text/html type.
            byte[] body = "<html></html>".getBytes("UTF-8");
            if (path.equals("/song.mp3")) {
                songRequests.incrementAndGet();
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                body = SONG;
            } else {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            }
            // Paths ending in missing.mp3 get status 404 with the HTML body. Every other path gets
            // 200.
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        songUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // Makes Environment report external storage as mounted, the one state
        // StorageState.isAvailable accepts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // heard records broadcasts with these eight actions. The tests look them up through last
        // and actions.
        heard = new Host.Heard(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
                P + "AudioCache.broadcast.STATUS_CHANGE", P + "AudioCache.broadcast.SAVED",
                P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.DELETED");
        startService();
    }

    private void startService() {
        // create runs onCreate but sends no start command. The tests call onStartCommand
        // themselves.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        heard.stop();
        server.stop(0);
        // Cache maps are registered by file name through static methods, so the names used here
        // are cleared to keep one test from seeing another test's maps.
        for (String name : new String[] {"a", "b"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    private void command(String action, String extra, String value) {
        // Every command uses startId 1. The extra key is P plus "extra." plus the given name.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    private void download(String uri) throws Exception {
        command("DOWNLOAD", "FROM_URI", uri);
        // Runs the started work, so the download has finished before the caller checks anything.
        Host.runStartedServices();
    }

    @Test
    public void downloadLandsInTheCacheAndTellsTheApp() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Notification[] progressNotification = new Notification[1];
        // Captures the download notification at the moment of a progress broadcast, because by the
        // end of the test the foreground notification has been stopped.
        BroadcastReceiver progressWatcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressNotification[0] = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        };
        IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(progressWatcher, progress);

        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", songUri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // Checked right after the command and before the work runs, so the foreground notification
        // must already be up once the download is accepted.
        assertEquals("Downloading", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        Host.runStartedServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressWatcher);

        String path = service.getFilePath(songUri);
        // DOWNLOADING must come before DOWNLOADED in the recorded order.
        assertTrue(heard.actions().indexOf(P + "AudioCache.broadcast.DOWNLOADING")
                < heard.actions().indexOf(P + "AudioCache.broadcast.DOWNLOADED"));
        assertEquals(path, heard.last(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals("DOWNLOADED", heard.last(P + "AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(songUri).state);
        assertTrue(service.hasFile(songUri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // The progress maximum must equal the 40000 bytes the server declared for the response.
        assertEquals(SONG.length, progressNotification[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The autoplay PendingIntent must have fired, as the first broadcast the application saw.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception {
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        // Two refusals are tried. missing.mp3 answers 404, and page.html answers 200 but with a
        // text/html type. Each error message must name its cause, "404" or "text/html".
        for (String uri : new String[] {root + "/missing.mp3", root + "/page.html"}) {
            download(uri);
            String message = heard.last(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(uri.endsWith("html") ? "text/html" : "404"));
            assertEquals(CacheItem.State.ERROR, service.getItem(uri).state);
            assertFalse(service.hasFile(uri));
        }
    }

    @Test
    public void savedUriIsAnsweredFromTheCache() throws Exception {
        download(songUri);
        // Clears the recorded broadcasts, so the lookup below can only find the answer to the
        // second request.
        heard.intents.clear();
        command("DOWNLOAD", "FROM_URI", songUri);
        // Only idles and runs no started services, and the next check shows that none was started.
        // The cached URI is answered straight from onStartCommand.
        Host.idle();
        assertEquals(service.getFilePath(songUri),
                heard.last(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        // The server saw one song request in total, from the first download.
        assertEquals(1, songRequests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientControlsTheSameCache() {
        // onBind returns a ServiceBinder whose getService gives a control object over the same
        // cache the service uses.
        AudioCacheControl control = ((ServiceBinder<AudioCacheControl>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        // queueDownload only queues the item. Its state is QUEUED, yet its file path is already
        // set under the cache directory.
        assertTrue(control.queueDownload(songUri));
        assertTrue(control.isCached(songUri));
        assertEquals(CacheItem.State.QUEUED, control.getItem(songUri).state);
        assertTrue(control.getFilePath(songUri).startsWith(control.getCacheDirectory()));
        assertEquals(service.getFilePath(songUri), control.getPartialPath(songUri));
        // A state set through the control is visible through the service, which shows that both
        // share one map.
        control.setItemState(songUri, CacheItem.State.CANCELLED);
        assertEquals(CacheItem.State.CANCELLED, service.getItem(songUri).state);
    }

    @Test
    public void cacheFileIsSavedAndLoadedBackAfterARestart() throws Exception {
        // Makes "a" the cache file that the download below is recorded in.
        service.switchToFile("a", false);
        download(songUri);
        String path = service.getFilePath(songUri);
        // SAVE_CACHE must write the map to the app file "a" and broadcast SAVED with that name.
        command("SAVE_CACHE", "FILENAME", "a");
        Host.runStartedServices();
        assertEquals("a", heard.last(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("a").exists());

        // Destroys the service and runs any pending work. The registration for "a" is then
        // cleared, so the new instance must read it back from the file.
        controller.destroy();
        Host.runStartedServices();
        AudioCacheService.registerCacheMap("a", null);
        startService();
        service.switchToFile("a", false);
        Host.runStartedServices();
        assertEquals("a", heard.last(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.hasFile(songUri));
        // The reloaded map still holds the song at the same path as before the restart.
        assertEquals(path, service.getFilePath(songUri));

        heard.intents.clear();
        // "b" does not exist yet, so loading it must broadcast ERROR.
        command("LOAD_CACHE", "FILENAME", "b");
        Host.runStartedServices();
        heard.last(P + "AudioCache.broadcast.ERROR");
        // "b" now holds text that is not a cache. Loading it again must also end in ERROR and
        // leave no map registered under "b".
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("b"))) {
            out.write("not a cache".getBytes("UTF-8"));
        }
        heard.intents.clear();
        command("LOAD_CACHE", "FILENAME", "b");
        Host.runStartedServices();
        heard.last(P + "AudioCache.broadcast.ERROR");
        assertNull(AudioCacheService.getCacheMap("b"));
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws Exception {
        service.switchToFile("a", false);
        Host.runStartedServices();
        // The download is queued while "a" is current, and "b" becomes current before the download
        // runs.
        command("DOWNLOAD", "FROM_URI", songUri);
        service.switchToFile("b", false);
        Host.runStartedServices();

        assertEquals(songUri, heard.last(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The finished download does not appear in the map for "b", which is now current.
        assertFalse(service.isCached(songUri));
        // A fresh map read from file "a" shows that the download was recorded there, with the full
        // song on disk.
        AudioCacheMap a = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        a.load(app.getFileStreamPath("a"));
        assertTrue(a.hasFile(songUri));
        assertEquals(CacheItem.State.DOWNLOADED, a.getItem(songUri).state);
        assertArrayEquals(SONG, Files.readAllBytes(new File(a.getFilePath(songUri)).toPath()));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        download(songUri);
        String path = service.getFilePath(songUri);
        command("DELETE", "FROM_URI", songUri);
        // DELETE completes asynchronously, so the test waits for the DELETED broadcast instead of
        // running started services.
        Host.awaitTrue(() -> heard.actions().contains(P + "AudioCache.broadcast.DELETED"));
        assertEquals(path, heard.last(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(songUri));
        // After the delete, the item stays in the map with state READY and no file.
        assertEquals(CacheItem.State.READY, service.getItem(songUri).state);

        download(songUri);
        heard.intents.clear();
        // Second round: the service is destroyed right after the DELETE command and a new one is
        // started, yet the DELETED broadcast must still arrive.
        command("DELETE", "FROM_URI", songUri);
        controller.destroy();
        startService();
        Host.awaitTrue(() -> heard.actions().contains(P + "AudioCache.broadcast.DELETED"));
    }
}
