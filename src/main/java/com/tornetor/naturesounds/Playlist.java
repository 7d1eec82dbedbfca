/*
 * Holds an immutable playlist and two helpers that produce one. Builder turns parallel string
 * arrays into tracks. FileHandler reads or writes a playlist as JSON in the app's private files;
 * on load it fills a Builder and keeps the result privately, and the Playlist(FileHandler,
 * Context) constructor copies that result out. Both helpers keep a volatile state that another
 * thread may set to CANCELLED, and they check it only at fixed points.
 */
package com.tornetor.naturesounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its identity, its metadata and its tracks.
 */
public class Playlist {
    /**
     * One track: its sound file, title, description and type.
     */
    public static final class Track {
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

    public final String id;
    /**
     * When the playlist was made, in milliseconds since the epoch. The playlist manager measures a
     * loaded playlist's age from it.
     */
    public final long timestamp;
    public final String name;
    public final String category;
    public final String description;
    public final int version;
    public final List<Track> tracks;

    private Playlist(String id, long timestamp, String name, String category, String description,
                     int version, List<Track> tracks) {
        this.id = id;
        this.timestamp = timestamp;
        this.name = name;
        this.category = category;
        this.description = description;
        this.version = version;
        // The list passed in here is created in build and handed on to no other code, so the track
        // list cannot be changed through this playlist.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Makes the playlist that handler has loaded.
     */
    public Playlist(FileHandler handler, Context context) {
        // Requires a handler whose load completed; after a load that was skipped or failed,
        // handler.playlist is null and this throws NullPointerException.
        this(handler.playlist.id, handler.playlist.timestamp, handler.playlist.name, handler.playlist.category,
                handler.playlist.description, handler.playlist.version, handler.playlist.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, a file of the app's private files. The file is a
     * JSON object of the playlist's fields, with its tracks as an array.
     */
    public static final class FileHandler {
        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        /**
         * Volatile, so a CANCELLED set on another thread is seen by load.
         */
        public volatile State state = State.PENDING;
        /**
         * The playlist's timestamp, as read from the file.
         */
        public long timestamp;
        private Playlist playlist;

        /**
         * For loading.
         */
        public FileHandler() {
        }

        /**
         * For saving playlist.
         */
        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException, an unreadable one IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            // A handler cancelled before starting returns without reading or throwing, so its
            // playlist stays null and its state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject(StorageUtils.readPrivateFile(context, fileName));
                JSONArray array = json.getJSONArray("tracks");
                String[] files = new String[array.length()];
                String[] titles = new String[files.length];
                String[] descriptions = new String[files.length];
                String[] types = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    JSONObject track = array.getJSONObject(i);
                    files[i] = track.getString("file");
                    // Absent keys read back as null, matching save, where put with a null value
                    // leaves the key out.
                    titles[i] = track.optString("title", null);
                    descriptions[i] = track.optString("description", null);
                    types[i] = track.optString("type", null);
                }
                // id, timestamp and version are required, as are tracks and each track's file; a
                // missing one throws JSONException, which is reported as an IOException, not as
                // FileNotFoundException.
                Builder builder = new Builder(json.getString("id"), json.getLong("timestamp"));
                builder.name = json.optString("name", null);
                builder.category = json.optString("category", null);
                builder.description = json.optString("description", null);
                builder.version = json.getInt("version");
                playlist = builder.withTracks(files, titles, descriptions, types).build();
                timestamp = playlist.timestamp;
            } catch (IOException | JSONException e) {
                // FileNotFoundException is an IOException, so failed returns it unchanged and
                // callers can still tell a missing file from an unreadable one.
                throw failed(e);
            }
            // A cancel that arrives during the read leaves the state CANCELLED instead of
            // FINISHED, even though playlist and timestamp have already been set.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        private IOException failed(Exception e) {
            state = State.FAILED;
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        /**
         * Needs a handler made with the saving constructor, and does not check for cancellation.
         */
        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("timestamp", playlist.timestamp)
                        .put("name", playlist.name).put("category", playlist.category)
                        .put("description", playlist.description).put("version", playlist.version)
                        .put("tracks", array);
                StorageUtils.writePrivateFile(context, fileName, json.toString());
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
            state = State.FINISHED;
        }
    }

    /**
     * Makes a playlist from its id, timestamp, metadata and track arrays.
     */
    public static final class Builder {
        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public volatile State state = State.PENDING;
        public String name;
        public String category;
        public String description;
        public int version;
        private final String id;
        private final long timestamp;
        /**
         * Empty by default, so build before withTracks gives a playlist with no tracks and never
         * touches the null arrays.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public Builder(String id, long timestamp) {
            this.id = id;
            this.timestamp = timestamp;
        }

        /**
         * One track for each entry of files, with the entries of the same index in the others.
         */
        public Builder withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Every other array must be at least as long as files. With 3 files and 2 titles,
            // build throws ArrayIndexOutOfBoundsException at index 2. Entries beyond the length of
            // files are ignored.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            List<Track> tracks = new ArrayList<Track>();
            for (int i = 0; i < files.length; i++) {
                // Checked before each track, so a cancel from another thread stops the build
                // between tracks and build returns null.
                if (isCancelled()) {
                    return null;
                }
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = State.FINISHED;
            return new Playlist(id, timestamp, name, category, description, version, tracks);
        }
    }
}
