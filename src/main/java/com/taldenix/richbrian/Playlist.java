/*
 * Holds a playlist's tracks, current index and modes; playOrder picks either the shuffle order or
 * the plain item order, and advance and previous walk that order. Builder and Expander create
 * playlists and give each a fresh shuffle order. PlaylistFile reads JSON that the
 * Playlist(PlaylistFile, Context) constructor turns into a playlist, and it writes a playlist back
 * under the same keys. Expander and PlaylistFile keep volatile states that their loops check, so a
 * cancel from another thread stops them at the next track or chunk. validate repairs the shuffle
 * order of the manager's current playlist.
 */
package com.taldenix.richbrian;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and shuffle and repeat modes. Two playlists are
 * the same list when they share a key, whatever their order or current index.
 */
public class Playlist {

    /**
     * TRACK_ENDED makes advance apply the repeat mode; MANUAL moves on whenever there are tracks.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum LoadMode { AUTOMATIC }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    String id;
    String name;
    String key;
    String folder;
    String fileName;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The modes as loaded from a file; only the file constructor sets these two fields.
     */
    ShuffleMode savedShuffleMode;
    RepeatMode savedRepeatMode;
    List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A permutation of the item indexes that gives the order of play while shuffling; playOrder
     * ignores it when its size differs from the item count.
     */
    List<Integer> shuffleOrder = new ArrayList<Integer>();
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Held here without being read; Expander copies its own four objects into the playlist it
     * builds.
     */
    Object infrastructure;
    Object motionSensor;
    Object positionSensor;
    Object statistics;
    /**
     * -1 means no current track; setCurrentIndex keeps it at -1 or a valid index, but the file
     * constructor stores the saved value as it is.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** Builds the playlist that a PlaylistFile has read. */
    Playlist(PlaylistFile file, Context context) throws IOException {
        // A missing required key or an unknown enum name is rethrown as an IOException that keeps
        // the cause.
        try {
            JSONObject json = file.json;
            // optString with a null fallback leaves absent keys null, which matches write, where
            // putting a null value removes the key.
            id = json.optString("id", null);
            name = json.optString("name", null);
            key = json.optString("key", null);
            folder = json.optString("folder", null);
            fileName = json.optString("fileName", null);
            // loadMode, shuffleMode, repeatMode, items, shuffleOrder and currentIndex are
            // required; getString, getJSONArray or getInt throws JSONException when one is
            // missing.
            loadMode = LoadMode.valueOf(json.getString("loadMode"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            savedShuffleMode = shuffleMode;
            savedRepeatMode = repeatMode;
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject item = array.getJSONObject(i);
                AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
                        item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                items.add(audioItem);
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); ++i) {
                shuffleOrder.add(order.getInt(i));
            }
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file: " + e.getMessage(), e);
        }
    }

    public int size() {
        // A null item list counts as empty.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, so every row compares false while there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 in a 3-item list, clears the current track to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isSameAs(Playlist other) {
        // A playlist without a key matches no playlist, not even itself.
        return other != null && key != null && key.equals(other.key);
    }

    /** The order of play: the shuffle order while shuffling (when it fits), else the item order. */
    private List<Integer> playOrder() {
        // For 3 items with shuffle order [2,0,1], play goes 2, 0, 1; with a 2-entry shuffle order,
        // play goes 0, 1, 2.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
            return shuffleOrder;
        }
        return itemOrder();
    }

    /** The item indexes in the order of the items. */
    private List<Integer> itemOrder() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); ++i) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track. A manual move wraps; at a track's end ONE_TRACK stays on it,
     * ALL_TRACKS wraps and OFF stops after the last track.
     * @return false when there is no next track to play
     */
    public boolean advance(AdvanceReason reason) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // This is -1 when the current index is not in the order; the repeat checks are then
        // skipped and (-1 + 1) % size starts from the first entry.
        int position = order.indexOf(currentIndex);
        if (reason == AdvanceReason.TRACK_ENDED && position != -1) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            }
            // With order [2,0,1] and current index 1 (position 2), OFF returns false at the
            // track's end, while ALL_TRACKS wraps to position 0, that is item 2.
            if (repeatMode == RepeatMode.OFF && position == order.size() - 1) {
                return false;
            }
        }
        currentIndex = order.get((position + 1) % order.size());
        return true;
    }

    /** Moves to the previous track in the order of play, wrapping from the first to the last. */
    public boolean previous() {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        int position = order.indexOf(currentIndex);
        // A current index that is first or missing wraps to the last entry; with order [2,0,1] and
        // current index 2, the move goes to item 1.
        currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
        return true;
    }

    /** Makes a new shuffle order, a permutation of the item indexes. */
    public void shuffle() {
        List<Integer> order = itemOrder();
        // currentIndex is untouched, so it still names the same item within the new order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** True when the device is online, so that the list is expanded by the playlist manager. */
    public static boolean isExpandable(Context context) {
        // Stores the application context in NetworkUtils on every call, because isConnected
        // answers false until a context is set.
        NetworkUtils.setContext(context);
        return NetworkUtils.isConnected();
    }

    /**
     * Repairs the manager's current playlist before it is compared: a shuffle order that is not
     * a permutation of its item indexes is made anew.
     */
    public static void validate() {
        Playlist playlist = Audio270843_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            // Sorting a copy and comparing it with 0..n-1 catches duplicates, gaps and a wrong
            // length; for 3 items, [0,0,2] differs from [0,1,2], so a new order is made.
            List<Integer> sorted = new ArrayList<Integer>(playlist.shuffleOrder);
            Collections.sort(sorted);
            if (!sorted.equals(playlist.itemOrder())) {
                playlist.shuffle();
            }
        }
    }

    private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types,
                                          Expander expander) {
        List<AudioItem> result = new ArrayList<AudioItem>();
        // Titles, descriptions and types may be null or shorter than files: 3 files with 2 titles
        // give the third track a null title. The cancel check before each track means a cancelled
        // Expander keeps only the tracks made so far.
        for (int i = 0; files != null && i < files.length; ++i) {
            if (expander != null && expander.isCancelled()) {
                break;
            }
            result.add(new AudioItem(files[i], titles != null && i < titles.length ? titles[i] : null,
                    descriptions != null && i < descriptions.length ? descriptions[i] : null,
                    AudioItem.Type.fromName(types != null && i < types.length ? types[i] : null)));
        }
        return result;
    }

    public static class Builder {
        public enum ExpandState { COLLAPSED, EXPANDED }

        String key;
        ExpandState expandState = ExpandState.COLLAPSED;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any tracks set before instead of adding to them.
            tracks = tracks(files, titles, descriptions, types, null);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // id and key both come from key and the name from ownerClassName; the current index
            // stays -1 and the shuffle order is new.
            playlist.id = key;
            playlist.key = key;
            playlist.name = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<AudioItem>(tracks);
            playlist.shuffle();
            return playlist;
        }
    }

    /** Fills a copy of a template playlist with tracks; it stops early once cancelled. */
    public static class Expander {
        public enum State { QUEUED, RUNNING, DONE, CANCELLED }

        /**
         * Volatile, so a cancel from another thread is seen by the track loop and by build.
         */
        volatile State state = State.QUEUED;
        Object infrastructure;
        Object motionSensor;
        Object positionSensor;
        Object statistics;
        private final String id;
        private final String name;
        private List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once cancelled, no more tracks are taken and the state is not set back to RUNNING.
            if (!isCancelled()) {
                state = State.RUNNING;
                tracks.addAll(tracks(files, titles, descriptions, types, this));
            }
            return this;
        }

        /** @return the expanded playlist, or null once cancelled */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.key = id;
            playlist.name = name;
            playlist.items = new ArrayList<AudioItem>(tracks);
            playlist.infrastructure = infrastructure;
            playlist.motionSensor = motionSensor;
            playlist.positionSensor = positionSensor;
            playlist.statistics = statistics;
            playlist.shuffle();
            // DONE is set only when a playlist was actually built.
            state = State.DONE;
            return playlist;
        }
    }

    /** A playlist saved as JSON in an app file. */
    public static class PlaylistFile {
        public enum State { READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Starts as DONE; read sets READING and then DONE or FAILED, or returns early while the
         * state is CANCELLED if that was set during the read.
         */
        volatile State state = State.DONE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        long lastModified;
        JSONObject json;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void read(Context context, String filename) throws FileNotFoundException, IOException {
            state = State.READING;
            // openFileInput throws FileNotFoundException when the app file does not exist, and the
            // state is then left at READING.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancellation is checked before each 8192-byte read.
                for (int count; !isCancelled() && (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                // A cancelled read returns without error and leaves json and lastModified as they
                // were before.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // "saved" is required; write stores the save time under that key.
                lastModified = json.getLong("saved");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file: " + e.getMessage(), e);
            } finally {
                in.close();
            }
        }

        /**
         * Needs the playlist given to the constructor; null fields are left out of the JSON, and
         * the keys match those the file constructor reads.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("saved", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("key", playlist.key);
                json.put("folder", playlist.folder);
                json.put("fileName", playlist.fileName);
                json.put("loadMode", playlist.loadMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("type", item.type.name()));
                }
                json.put("items", array);
                // Written as UTF-8 bytes, the encoding that read decodes.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
