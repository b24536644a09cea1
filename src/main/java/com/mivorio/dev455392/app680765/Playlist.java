package com.mivorio.dev455392.app680765;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and its repeat and shuffle modes. In shuffle mode
 * next and previous follow a shuffled play order; the list itself keeps its order.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: MANUAL is a user's next; TRACK_ENDED follows the repeat mode. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Shuffles started after the same sync() give playlists of one size the same order. */
    private static volatile long shuffleSeed = System.nanoTime();

    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    /** Asset sub-folder of the asset tracks; empty for the assets folder itself. */
    public String folder = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** True once the play order has been shuffled. */
    public boolean shuffle;
    public int currentIndex = -1;
    public int currentPosition;

    private final List<AudioItem> items = new ArrayList<>();
    private final List<Integer> order = new ArrayList<>();

    public static void sync() {
        shuffleSeed = System.nanoTime();
    }

    /** True when the track arrays name tracks that are not assets, which the manager expands. */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        Resources resources = context.getResources();
        if (resources.getStringArray(filesArray).length == 0) {
            return false;
        }
        for (String type : resources.getStringArray(typesArray)) {
            if (AudioItem.TrackType.fromName(type) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    private void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isEqualTo(Object other) {
        return this == other;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    public void shuffle() {
        Collections.sort(order);
        Collections.shuffle(order, new Random(shuffleSeed));
        shuffle = true;
    }

    private int step(int index, int direction) {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return index + direction;
        }
        int position = order.indexOf(index) + direction;
        return position >= 0 && position < order.size() ? order.get(position) : -1;
    }

    private int first(boolean last) {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return last ? items.size() - 1 : 0;
        }
        return order.get(last ? order.size() - 1 : 0);
    }

    /**
     * Moves to the next track. At the end of the list a manual next wraps around, and a track
     * that ended wraps only with ALL_TRACKS, else the index becomes -1; ONE_TRACK keeps an ended
     * track current.
     */
    public void moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.ONE_TRACK || currentIndex == -1) {
            int next = currentIndex == -1 ? first(false) : step(currentIndex, 1);
            if (!isValidIndex(next)) {
                next = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? first(false) : -1;
            }
            currentIndex = next;
        }
    }

    /** Moves to the previous track, wrapping around to the last one. */
    public void moveToPrevious() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int previous = currentIndex == -1 ? -1 : step(currentIndex, -1);
        currentIndex = isValidIndex(previous) ? previous : first(true);
    }

    /** Builds a playlist from the four track arrays; another thread may cancel it. */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        public String storageKey;
        public String id;
        public String title;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public boolean shuffle;
        public int currentIndex = -1;
        public int currentPosition;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromName(at(types, i))));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            return i < values.length ? values[i] : null;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.repeatMode = repeatMode;
            playlist.playlistMode = playlistMode;
            playlist.currentPosition = currentPosition;
            for (AudioItem item : items) {
                playlist.add(item);
            }
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
            if (shuffle || playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }
    }

    /** Reads and writes a playlist as JSON in a file of the app's files folder. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private void end(LoaderState result) {
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        /** Reads the file; a missing file throws FileNotFoundException, an unreadable one IOException. */
        public void load(Context context, String fileName) throws IOException {
            if (!begin()) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                    bytes.write(buffer, 0, read);
                }
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                end(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                end(LoaderState.FAILED);
                throw new IOException("Unreadable playlist " + fileName, e);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist to the file with the current time as its timestamp. */
        public void save(Context context, String fileName) throws IOException {
            if (!begin()) {
                return;
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
                end(LoaderState.DONE);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.id).put("title", playlist.title).put("author", playlist.author)
                    .put("imageUrl", playlist.imageUrl).put("description", playlist.description)
                    .put("link", playlist.link).put("folder", playlist.folder)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("playlistMode", playlist.playlistMode.name())
                    .put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.trackType.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return json.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            PlaylistExpander expander = new PlaylistExpander(json.optString("id", null), json.optString("title", null));
            expander.author = json.optString("author", null);
            expander.imageUrl = json.optString("imageUrl", null);
            expander.description = json.optString("description", null);
            expander.link = json.optString("link", null);
            expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            expander.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            expander.currentIndex = json.optInt("currentIndex", -1);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                expander.items.add(item);
            }
            Playlist playlist = expander.build();
            playlist.folder = json.optString("folder", "");
            return playlist;
        }
    }
}
