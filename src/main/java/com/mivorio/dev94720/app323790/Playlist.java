package com.mivorio.dev94720.app323790;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** An ordered list of {@link AudioItem}s with a current position, as shown by a podcast screen. */
public class Playlist {

    public enum Type {
        MANUAL
    }

    public enum Order {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** MANUAL for a user's next, AUTOMATIC when a track has finished. */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    public String id;
    public String title;
    public String name;
    /** Path of the file the playlist was loaded from, or null. */
    public String path;
    /** Asset folder of the items that are assets. */
    public String folder;
    public String sourceKey;
    public String category;
    public String group;
    public String artworkURL;
    public Type type = Type.MANUAL;
    public Order order = Order.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String detailActivityName;
    public String activityClassName;
    public String activityBaseName;
    public List<AudioItem> items = new ArrayList<>();
    /** The player's state for this playlist, copied from the player. */
    public AudioService.State state = AudioService.State.Stopped;

    private int currentIndex = -1;

    private Playlist() {
    }

    /** Creates the playlist read by {@link PlaylistStore#load}. */
    public Playlist(PlaylistStore store, Context context) {
        JSONObject json = store.json;
        id = optString(json, "id");
        title = optString(json, "title");
        name = optString(json, "name");
        path = store.path;
        folder = optString(json, "folder");
        sourceKey = optString(json, "sourceKey");
        category = optString(json, "category");
        group = optString(json, "group");
        artworkURL = optString(json, "artworkURL");
        type = Type.valueOf(json.optString("type", type.name()));
        order = Order.valueOf(json.optString("order", order.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        detailActivityName = optString(json, "detailActivityName");
        activityClassName = optString(json, "activityClassName");
        activityBaseName = optString(json, "activityBaseName");
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            JSONObject itemJson = array.optJSONObject(i);
            AudioItem item = new AudioItem(optString(itemJson, "uri"), optString(itemJson, "title"));
            item.description = optString(itemJson, "description");
            item.album = optString(itemJson, "album");
            item.artist = optString(itemJson, "artist");
            item.date = optString(itemJson, "date");
            item.duration = itemJson.optInt("duration");
            item.kind = AudioItem.Kind.valueOf(itemJson.optString("kind", item.kind.name()));
            items.add(item);
        }
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /** True when the app's playlist is built by expanding the track arrays (a "refresh" is offered). */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public static boolean isDebug() {
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** @return The index of the first item with the uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (ObjectUtils.equal(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return (index != -1) && (index == currentIndex);
    }

    /** True when both are the same playlist (same id), whatever their contents. */
    public boolean isSameAs(Playlist other) {
        return (other != null) && ObjectUtils.equal(id, other.id);
    }

    /**
     * Moves to the next item. A finished track repeats under ONE_TRACK; past the end the list
     * wraps only under ALL_TRACKS.
     *
     * @return The new current index, or -1 when there is no next item (the index is kept).
     */
    public int next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return -1;
        }
        int index;
        if ((advanceType == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            index = currentIndex;
        } else if (order == Order.SHUFFLE) {
            index = new Random().nextInt(items.size());
        } else {
            index = currentIndex + 1;
            if (index >= items.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                index = 0;
            }
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the previous item; before the first it wraps under ALL_TRACKS and stays on the
     * first otherwise.
     *
     * @return The new current index, or -1 for an empty playlist.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int index = currentIndex - 1;
        if (index < 0) {
            index = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = index;
        return index;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("title", title).put("name", name).put("folder", folder)
                .put("sourceKey", sourceKey).put("category", category).put("group", group)
                .put("artworkURL", artworkURL).put("type", type.name()).put("order", order.name())
                .put("repeatMode", repeatMode.name()).put("detailActivityName", detailActivityName)
                .put("activityClassName", activityClassName).put("activityBaseName", activityBaseName);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album)
                    .put("artist", item.artist).put("date", item.date)
                    .put("duration", item.duration).put("kind", item.kind.name()));
        }
        json.put("items", array);
        return json;
    }

    /** Reads and writes a playlist and its items as a JSON file in the app's files folder. */
    public static class PlaylistStore {

        public enum LoadState {
            NEW,
            READY,
            BUSY,
            CANCELLED
        }

        public volatile LoadState state = LoadState.NEW;
        /** Last-modified time of the file loaded or saved. */
        public long lastModified;

        private JSONObject json;
        private String path;
        private Playlist playlist;

        public PlaylistStore() {
        }

        /** A store for saving the playlist. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
            state = LoadState.READY;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file; a cancel while reading leaves the store CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                   when it cannot be read or is no playlist
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.BUSY;
            File file = context.getFileStreamPath(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject loaded = new JSONObject(bytes.toString("UTF-8"));
                loaded.getJSONArray("items");
                json = loaded;
            } catch (JSONException e) {
                throw new IOException("Not a playlist: " + fileName, e);
            }
            path = file.getAbsolutePath();
            lastModified = file.lastModified();
            if (!isCancelled()) {
                state = LoadState.READY;
            }
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.BUSY;
            byte[] data;
            try {
                data = playlist.toJson().toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            lastModified = context.getFileStreamPath(fileName).lastModified();
            if (!isCancelled()) {
                state = LoadState.READY;
            }
        }
    }

    /** Builds a playlist from the track arrays or from the files of an asset folder. */
    public static class PlaylistExpander {

        public enum ExpandState {
            WAITING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        public volatile ExpandState state = ExpandState.WAITING;

        public String id;
        public String title;
        public String sourceKey;
        public String category;
        public String group;
        public String artwork;
        /** Asset folder holding the tracks read by {@link #loadTracks}. */
        public String assetPath;
        public Type type = Type.MANUAL;
        public Order order = Order.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityName;

        private final List<AudioItem> items = new ArrayList<>();

        /** A playlist of the screen: its class name is the id, its title the title. */
        public PlaylistExpander(Context context) {
            this(context.getClass().getName(),
                    (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds one item per file (an https URL); titles, descriptions and types (AudioItem.Kind
         * names) are matched by position. The album of each item is the playlist title.
         */
        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            start();
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                AudioItem item = new AudioItem(files[i], (i < titles.length) ? titles[i] : null);
                item.description = (i < descriptions.length) ? descriptions[i] : null;
                item.album = title;
                if (i < types.length) {
                    item.kind = AudioItem.Kind.valueOf(types[i]);
                }
                items.add(item);
            }
            finish();
            return this;
        }

        /** Adds one item per file in the asset folder {@link #assetPath}, in name order. */
        public PlaylistExpander loadTracks(Context context) {
            start();
            try {
                String[] files = context.getAssets().list(assetPath);
                Arrays.sort(files);
                for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                    int dot = files[i].lastIndexOf('.');
                    AudioItem item = new AudioItem(files[i], (dot > 0) ? files[i].substring(0, dot) : files[i]);
                    item.album = title;
                    items.add(item);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            finish();
            return this;
        }

        private void start() {
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
        }

        private void finish() {
            if (!isCancelled()) {
                state = ExpandState.FINISHED;
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = assetPath;
            playlist.sourceKey = sourceKey;
            playlist.category = category;
            playlist.group = group;
            playlist.artworkURL = artwork;
            playlist.type = type;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.detailActivityName = detailActivityName;
            // The id is the class name of the screen the playlist belongs to.
            playlist.activityClassName = id;
            playlist.activityBaseName = (id != null) ? id.substring(id.lastIndexOf('.') + 1) : null;
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
