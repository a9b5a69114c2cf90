/*
 * Holds playlist data and two helpers that produce it. PlaylistLoader reads the file into raw JSON
 * and its timestamp, and the public constructor then turns that JSON into fields and tracks; save
 * goes the other way through toJson. PlaylistExpander collects tracks from parallel arrays, and
 * build copies them, with the properties set on the expander, into a new Playlist. Both helpers
 * keep a volatile state that another thread may set to CANCELLED.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its properties and its tracks. PlaylistLoader reads one from, and writes one to, a
 * JSON file under the app's files folder, with the time it was saved; PlaylistExpander builds one
 * from string arrays.
 */
public class Playlist {

    /**
     * Immutable, so Track instances are shared between an expander and the playlists it builds.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public String author;
    public String coverArt;
    public String description;
    public String metadata;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Used only by PlaylistExpander.build.
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Reads the loader's private json, which is set once the content has parsed, even if the
        // timestamp then failed. Before a load sets it, it is null and this throws a
        // NullPointerException.
        JSONObject json = loader.json;
        // A missing key gives null. Because put drops a key whose value is null, null fields
        // written by toJson come back as null.
        id = json.optString("id", null);
        name = json.optString("name", null);
        author = json.optString("author", null);
        coverArt = json.optString("coverArt", null);
        description = json.optString("description", null);
        metadata = json.optString("metadata", null);
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            // Array elements that are not objects are skipped, so there can be fewer tracks than
            // array entries.
            if (track != null) {
                tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                        track.optString("description", null), track.optString("type", null)));
            }
        }
    }

    private JSONObject toJson(long timestamp) throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(new JSONObject()
                    .put("file", track.file)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("type", track.type));
        }
        // The timestamp is stored beside the fields; only PlaylistLoader.load reads it back, and
        // this class's constructor does not.
        return new JSONObject()
                .put("timestamp", timestamp)
                .put("id", id)
                .put("name", name)
                .put("author", author)
                .put("coverArt", coverArt)
                .put("description", description)
                .put("metadata", metadata)
                .put("tracks", array);
    }

    /**
     * Reads a playlist file (load) or writes one (save). The state may be set to CANCELLED from
     * another thread while it works; it then stays CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile, so a CANCELLED set from another thread is seen by the worker's start and
         * finish checks.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file; a missing one is a FileNotFoundException, content that is not a
         * playlist leaves the state FAILED.
         */
        public void load(Context context, String relativePath) throws IOException {
            // start and finish only move PENDING to RUNNING and RUNNING to the result. A CANCELLED
            // set meanwhile is never overwritten, and a second use of the same loader keeps the
            // state from its first run. Cancelling does not stop the reading itself.
            start();
            LoadState result = LoadState.FAILED;
            try {
                File file = new File(context.getFilesDir(), relativePath);
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                json = new JSONObject(new String(data, "UTF-8"));
                timestamp = json.getLong("timestamp");
                result = LoadState.FINISHED;
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                finish(result);
            }
        }

        /**
         * Writes the playlist given to the constructor, with the time now, to the file.
         */
        public void save(Context context, String relativePath) throws IOException {
            start();
            LoadState result = LoadState.FAILED;
            try {
                File file = new File(context.getFilesDir(), relativePath);
                file.getParentFile().mkdirs();
                timestamp = System.currentTimeMillis();
                // Needs the loader to be built with a playlist; the no-argument constructor leaves
                // it null.
                byte[] data = playlist.toJson(timestamp).toString().getBytes("UTF-8");
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                result = LoadState.FINISHED;
            } catch (JSONException e) {
                // Unlike in load, a JSON failure here is thrown, wrapped in an IOException.
                throw new IOException(e);
            } finally {
                finish(result);
            }
        }

        private void start() {
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
        }

        private void finish(LoadState result) {
            if (state == LoadState.RUNNING) {
                state = result;
            }
        }
    }

    /**
     * Builds a playlist with the given id, name and properties and one track per entry of the
     * arrays given to expand.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        }

        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * build copies these into the playlist, so set them before calling it.
         */
        public String author;
        public String coverArt;
        public String description;
        public String metadata;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index.
         * Arrays of different lengths leave the state FAILED.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            ExpandState result = ExpandState.FAILED;
            // The lengths must match: 3 files with 2 titles gives FAILED and adds no track. A null
            // array throws a NullPointerException.
            if (titles.length == files.length && descriptions.length == files.length
                    && trackTypes.length == files.length) {
                // Cancelling stops the loop between tracks. The tracks added so far stay, but
                // build returns null because the state is CANCELLED.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
                // Set even if the loop stopped on a cancel; the check below then keeps CANCELLED.
                result = ExpandState.FINISHED;
            }
            // A second expand on a FINISHED expander still appends tracks, and the state stays
            // FINISHED.
            if (state == ExpandState.RUNNING) {
                state = result;
            }
            return this;
        }

        public void cancel() {
            // Unconditional: cancelling after FINISHED still makes build return null.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * The expanded playlist, or null unless expand finished.
         */
        public Playlist build() {
            if (state != ExpandState.FINISHED) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.author = author;
            playlist.coverArt = coverArt;
            playlist.description = description;
            playlist.metadata = metadata;
            // The track list is copied into the new playlist, so later expands do not change a
            // playlist already built.
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
