package com.caldedex.djfullbass;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A playlist: its descriptive fields and its tracks, kept as four parallel arrays (file names,
 * titles, descriptions and track types). A {@link PlaylistLoader} reads and writes it as JSON in the
 * app's private files; a {@link PlaylistExpander} builds a new playlist with more tracks.
 */
public class Playlist {

    final String id;
    final String title;
    String description;
    String section;
    String category;
    String artist;
    String artwork;
    String author;
    String link;
    String metadata;
    String settings;
    String[] files = new String[0];
    String[] titles = new String[0];
    String[] descriptions = new String[0];
    String[] trackTypes = new String[0];

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Copies every field but the tracks onto the given playlist.
     */
    void copyFieldsTo(Playlist other) {
        other.description = description;
        other.section = section;
        other.category = category;
        other.artist = artist;
        other.artwork = artwork;
        other.author = author;
        other.link = link;
        other.metadata = metadata;
        other.settings = settings;
    }

    private static String[] concat(String[] first, String[] second) {
        if (first == null) first = new String[0];
        if (second == null) second = new String[0];
        final String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    private static JSONArray toJson(String[] values) {
        final JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        return array;
    }

    private static String[] fromJson(JSONArray array) throws JSONException {
        final String[] values = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private files. It can be
     * cancelled from another thread by setting {@link #command} to CANCEL or {@link #state} to
     * CANCELLED; a load that is cancelled gives no playlist.
     */
    static class PlaylistLoader {

        enum LoaderCommand { NONE, CANCEL }

        enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile LoaderCommand command = LoaderCommand.NONE;
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * The time the loaded file was last written, in milliseconds since the epoch.
         */
        long lastModified;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING && !isCancelled();
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING && !isCancelled();
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED || command == LoaderCommand.CANCEL;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Ends the current step: cancelled when asked to, else in the given state.
         */
        private void finish(LoaderState end) {
            state = isCancelled() ? LoaderState.CANCELLED : end;
        }

        /**
         * Reads the named file. A missing file throws FileNotFoundException and a malformed one
         * IOException; a cancelled load reads nothing more and keeps no playlist.
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                finish(LoaderState.CANCELLED);
                return;
            }
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    finish(LoaderState.CANCELLED);
                    return;
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
                loaded.description = json.optString("description", null);
                loaded.section = json.optString("section", null);
                loaded.category = json.optString("category", null);
                loaded.artist = json.optString("artist", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.author = json.optString("author", null);
                loaded.link = json.optString("link", null);
                loaded.metadata = json.optString("metadata", null);
                loaded.settings = json.optString("settings", null);
                loaded.files = fromJson(json.optJSONArray("files"));
                loaded.titles = fromJson(json.optJSONArray("titles"));
                loaded.descriptions = fromJson(json.optJSONArray("descriptions"));
                loaded.trackTypes = fromJson(json.optJSONArray("trackTypes"));
                playlist = loaded;
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist to the named file, replacing it.
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("section", playlist.section);
                json.put("category", playlist.category);
                json.put("artist", playlist.artist);
                json.put("artwork", playlist.artwork);
                json.put("author", playlist.author);
                json.put("link", playlist.link);
                json.put("metadata", playlist.metadata);
                json.put("settings", playlist.settings);
                json.put("files", toJson(playlist.files));
                json.put("titles", toJson(playlist.titles));
                json.put("descriptions", toJson(playlist.descriptions));
                json.put("trackTypes", toJson(playlist.trackTypes));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Returns the loaded (or given) playlist, or null when none was loaded.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Builds a playlist with the given id and title from the fields and tracks set on it.
     * {@link #addTracks} appends tracks; once cancelled, {@link #build()} gives null.
     */
    static class PlaylistExpander extends Playlist {

        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean built;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] trackTypes) {
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
            return this;
        }

        Playlist build() {
            running = true;
            try {
                if (cancelled) {
                    return null;
                }
                final Playlist playlist = new Playlist(id, title);
                copyFieldsTo(playlist);
                playlist.files = concat(files, null);
                playlist.titles = concat(titles, null);
                playlist.descriptions = concat(descriptions, null);
                playlist.trackTypes = concat(trackTypes, null);
                return cancelled ? null : playlist;
            } finally {
                running = false;
                built = true;
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !built && !running && !cancelled;
        }

        boolean isRunning() {
            return running && !cancelled;
        }
    }
}
