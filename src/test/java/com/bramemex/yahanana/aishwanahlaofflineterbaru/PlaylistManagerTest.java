/*
 * Exercises PlaylistManager's save, load, expand and cancel actions by calling onHandleIntent
 * directly on a service that is created but never started. The test then idles so the local
 * broadcasts reach a Host.Heard. The current playlist is static state shared across tests, so
 * setUp installs a known two-track playlist and tearDown clears it. Results are checked through
 * the broadcast extras, the status returned by readStatus, and the files written under the app's
 * files directory.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import static com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = getActionPrefix();
    /**
     * Extra keys are this prefix plus a name such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.";

    private Application app;
    private ServiceController<PlaylistManager> controller;
    private PlaylistManager service;
    private Host.Heard heard;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(PlaylistManager.class).create();
        service = controller.get();
        heard = new Host.Heard(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        // Builds playlist p1 from parallel arrays: entry i of files, titles, descriptions and
        // types becomes track i, so b.mp3, B, second and audio form the second track.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Mine");
        expander.author = "Ann";
        expander.coverArt = "cover.png";
        expander.description = "Songs";
        expander.metadata = "{\"year\":1999}";
        setCurrentPlaylist(expander
                .expand(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                        new String[] {"first", "second"}, new String[] {"audio", "audio"})
                .build());
    }

    @After
    public void tearDown() {
        controller.destroy();
        heard.stop();
        // Clears the static playlist so the next test starts from its own setUp value.
        setCurrentPlaylist(null);
    }

    /** Runs the intent as the service's worker thread does, and delivers the broadcasts. */
    private void handle(Intent intent) {
        // Runs synchronously on the test thread. Idling afterwards delivers the local broadcasts
        // the handler sent, which heard would not have recorded otherwise.
        service.onHandleIntent(intent);
        Host.idle();
    }

    private Intent action(String action, String fileName) {
        // A null fileName is still put as an extra, and the save and expand tests use this to
        // provoke errors.
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    private String lastStatus(String broadcast) {
        // Fails through Heard.last when no such broadcast was heard, instead of returning null.
        return heard.last(PREFIX + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        handle(action("SAVE", "lists/mine.json"));
        assertEquals("lists/mine.json", heard.last(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(LoadStatus.SAVED, readStatus(app));
        // The name is resolved under the app's files directory, including the lists subdirectory.
        assertTrue(new File(app.getFilesDir(), "lists/mine.json").exists());

        // With no file name, saving fails with an ERROR broadcast whose status is ERROR_SAVING.
        handle(action("SAVE", null));
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() {
        handle(action("SAVE", "lists/mine.json"));
        // Clearing first proves that the fields checked below came back from the file, not from
        // memory.
        setCurrentPlaylist(null);
        handle(createLoadIntent(app, "lists/mine.json"));

        assertEquals("p1", heard.last(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.FRESH, readStatus(app));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Mine Ann cover.png Songs {\"year\":1999}",
                loaded.name + " " + loaded.author + " " + loaded.coverArt + " " + loaded.description + " " + loaded.metadata);
        assertEquals(2, loaded.tracks.size());
        Playlist.Track second = loaded.tracks.get(1);
        assertEquals("b.mp3 B second audio", second.file + " " + second.title + " " + second.description + " " + second.type);
    }

    @Test
    public void loadTellsWhyAPlaylistWasNotLoaded() throws Exception {
        handle(action("SAVE", "lists/mine.json"));
        // Waiting 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS allowed next,
        // so the load reports STALE.
        Thread.sleep(20);
        handle(action("LOAD", "lists/mine.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));

        handle(action("LOAD", "lists/none.json"));
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));

        // A file that exists but holds no playlist reports ERROR_LOADING in a not-loaded
        // broadcast, unlike the missing file above.
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.json"))) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(action("LOAD", "bad.json"));
        assertEquals("ERROR_LOADING", lastStatus("PLAYLIST_NOT_LOADED"));

        // An empty name is reported through an ERROR broadcast instead, and none of these failed
        // loads replaced the current playlist.
        handle(action("LOAD", ""));
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));
        assertEquals("p1", getCurrentPlaylist().id);
    }

    @Test
    public void expandBuildsOneTrackPerEntryAndSavesIt() {
        Resources resources = app.getResources();
        // Framework string arrays serve as inputs. The test needs only two arrays of equal length,
        // which the next assertion checks.
        String[] types = resources.getStringArray(android.R.array.emailAddressTypes);
        String[] titles = resources.getStringArray(android.R.array.postalAddressTypes);
        assertEquals(types.length, titles.length);
        handle(action("EXPAND", "lists/expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("p1", heard.last(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = getCurrentPlaylist();
        // Expansion keeps the current playlist's id and header fields and replaces only its
        // tracks.
        assertEquals("p1 Mine Ann cover.png Songs {\"year\":1999}", expanded.id + " " + expanded.name + " "
                + expanded.author + " " + expanded.coverArt + " " + expanded.description + " " + expanded.metadata);
        assertEquals(types.length, expanded.tracks.size());
        // Index 1 checks that entry i of each array lands in track i.
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals(types[1], expanded.tracks.get(1).file);
        assertEquals("lists/expanded.json", heard.last(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Titles from a different array, together with no file name, make expansion fail with
        // ERROR_EXPANDING.
        handle(action("EXPAND", null)
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes));
        assertEquals("ERROR_EXPANDING", lastStatus("ERROR"));
    }

    @Test
    public void cancelEndsQueuedLoadsAndExpands() {
        handle(action("SAVE", "lists/mine.json"));
        // CANCEL is sent through onStartCommand rather than onHandleIntent, and it then ends both
        // the expand and the later load handled after it.
        service.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        handle(action("EXPAND", null));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, readStatus(app));
        assertEquals("CANCELLED_EXPANDING", lastStatus("ERROR"));

        setCurrentPlaylist(null);
        handle(createLoadIntent(app, "lists/mine.json"));

        assertEquals("CANCELLED_LOADING", lastStatus("ERROR"));
        assertEquals(LoadStatus.CANCELLED_LOADING, readStatus(app));
        // The cancelled load leaves the cleared playlist null.
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void busyQueriesAnswerFromTheStoredStatus() {
        for (LoadStatus status : LoadStatus.values()) {
            // Writes each status name under STATUS in the preferences named by the prefix minus
            // its last character. commit writes synchronously, so the queries below read the new
            // value.
            app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", status.name()).commit();
            String busy = isLoading(app) + " " + isSaving(app) + " " + isExpanding(app);
            // EXPANDING counts as loading, saving and expanding at once. LOADING and SAVING each
            // count only for themselves, and every other status is idle.
            String expected = status == LoadStatus.EXPANDING ? "true true true"
                    : status == LoadStatus.LOADING ? "true false false"
                    : status == LoadStatus.SAVING ? "false true false" : "false false false";
            assertEquals(status.name(), expected, busy);
        }
    }
}
