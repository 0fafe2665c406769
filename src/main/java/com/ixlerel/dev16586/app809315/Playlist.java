package com.ixlerel.dev16586.app809315;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of one screen, the current track, and how to move on from it. Indexes are positions
 * in the list as the screen shows it; in shuffle mode the tracks are played in a shuffled order
 * of those indexes, so the list itself never moves.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** What moves the playlist on: the user, or the end of the current track. */
    public enum ExpandTrigger { MANUAL, COMPLETION }

    public final String id;
    /** Asset tracks are files in this folder of the app's assets. */
    public String folder;
    /** The screen that shows this playlist. */
    public String receiverClassName;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String copyright;
    public String subtitle;
    public String category;
    public String artist;
    public String genre;
    public String album;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * Maps play positions to indexes into items; it always holds each index once, so it is as long
     * as items.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        // A copy, so changes to the caller's list do not reach the playlist; the play order starts
        // as 0, 1, 2 and so on.
        this.items = new ArrayList<>(items);
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** Whether the screen's tracks name a feed, which the playlist manager has to expand. */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArray);
        String[] files = resources.getStringArray(filesArray);
        for (int i = 0; i < types.length; i++) {
            // valueOf throws IllegalArgumentException on an unknown type name; files needs as many
            // rows as types. A podcast row with an empty file name is no feed.
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Playlists keep no shared state, so there is nothing to bring in step before comparing them. */
    public static void sync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // The first track with this url; a track without a url never matches.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked: an invalid index leaves no current item, and next() then starts at
        // the first position of the play order.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same playlist, whatever its tracks now are. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks. */
    public boolean matches(Playlist other) {
        // Checked first, so a playlist matches itself even when its id is null.
        if (other == this) {
            return true;
        }
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Plays the same tracks in the same order, so shuffling one need not shuffle the other. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Walks both play orders, not the lists, and ignores the ids; with equal sizes both orders
        // have one entry per track.
        for (int position = 0; position < order.size(); position++) {
            if (!items.get(order.get(position)).isSameAs(other.items.get(other.order.get(position)))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new play order: the current track first, then the others at random. */
    public void shuffle() {
        // With no valid current track every index goes in the shuffle. Example: four tracks with
        // current 2 might give order [2, 3, 0, 1].
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the track after the current one in the play order. At the end of a track repeating
     * one track stays on it; past the last track only repeating all tracks starts again. Returns
     * whether there is a track to play.
     */
    public boolean next(ExpandTrigger trigger) {
        // Repeating one track only holds at completion; a manual next moves on as usual.
        if (trigger == ExpandTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // An invalid current index gives position -1 + 1 = 0, the first track of the play order.
        int position = positionOf(currentIndex) + 1;
        // Example: three tracks, current at position 2: position 3 wraps to 0 only when repeating
        // all tracks; otherwise false, with the current index kept.
        if (position >= items.size()) {
            // The empty check keeps an empty playlist from getting index 0 as its current track.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the track before the current one in the play order, the same way as next. */
    public boolean previous() {
        // An invalid current index gives -2 here, which wraps to the last position when repeating
        // all tracks.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /** Builds a playlist from a screen's track resources, under the screen's handle. */
    public static class PlaylistExpander {
        public String handle;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String receiverClassName;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String copyright;
        public String subtitle;
        public String category;
        public String artist;
        public String genre;
        public String album;

        private final List<AudioItem> items = new ArrayList<>();
        private final AtomicReference<PlaylistFile.LoaderState> state =
                new AtomicReference<>(PlaylistFile.LoaderState.PENDING);

        /**
         * Leaves handle null until it is set, and build() uses it as the playlist id.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.handle = id;
            this.title = title;
        }

        /** Adds a track for each row of the four parallel string arrays, as they stand. */
        public PlaylistExpander addTracks(Context context, int filesArray, int titlesArray,
                                          int descriptionsArray, int typesArray) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArray);
            String[] titles = resources.getStringArray(titlesArray);
            String[] descriptions = resources.getStringArray(descriptionsArray);
            String[] types = resources.getStringArray(typesArray);
            // The other three arrays need as many rows as files; an unknown type name throws
            // IllegalArgumentException. The loader state is not checked here.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds a track for each row of the four parallel arrays, as addTracks does, except that a
         * podcast feed is fetched over HTTP and its episodes take its place. Runs on a playlist
         * manager's worker thread; cancel() stops it between rows and episodes. A feed that cannot
         * be read fails the expansion, and build() then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call runs; a later call, or one after cancel(), returns at once.
            if (!state.compareAndSet(PlaylistFile.LoaderState.PENDING, PlaylistFile.LoaderState.RUNNING)) {
                return this;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                        addEpisodes(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // Fails if cancel() came first, so a cancelled expansion stays CANCELLED rather
                // than DONE.
                state.compareAndSet(PlaylistFile.LoaderState.RUNNING, PlaylistFile.LoaderState.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                state.compareAndSet(PlaylistFile.LoaderState.RUNNING, PlaylistFile.LoaderState.FAILED);
            }
            return this;
        }

        /** Adds the episodes of an RSS 2.0 feed: each item's title, description and enclosure url. */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                String title = "", description = "", url = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    // Null for text events; the constant-first equals calls below handle that.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        // Reset at each item so nothing carries over, such as the channel's own
                        // title before the first item.
                        title = description = "";
                        url = null;
                    } else if (event == XmlPullParser.START_TAG && "title".equals(name)) {
                        // nextText leaves the parser on the closing tag, so the loop's next() goes
                        // on after it.
                        title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "description".equals(name)) {
                        description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name)) {
                        url = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name) && url != null) {
                        items.add(new AudioItem(url, title, description, AudioItem.TrackType.REMOTE));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Safe to call from any thread while expand runs. */
        public void cancel() {
            // Overwrites any state, even DONE or FAILED, so build() after a cancel never gives
            // null.
            state.set(PlaylistFile.LoaderState.CANCELLED);
        }

        public boolean isCancelled() {
            return state.get() == PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state.get() == PlaylistFile.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state.get() == PlaylistFile.LoaderState.PENDING;
        }

        public Playlist build() {
            // Only a failure gives null; a cancelled or unstarted expander builds from the tracks
            // added so far.
            if (state.get() == PlaylistFile.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(handle, items);
            // The handle names the playlist and also its folder of asset tracks.
            playlist.folder = handle;
            playlist.receiverClassName = receiverClassName;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.copyright = copyright;
            playlist.subtitle = subtitle;
            playlist.category = category;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.album = album;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // With no current track yet, every track goes into the shuffle.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON, with the time it was saved, in the app's private files:
     * {"timestamp": ms, "id", "folder", "receiverClassName", "title", "tracks": [{"url", "title",
     * "description", "type"}]}. Loads and saves run on a playlist manager's worker thread; the
     * manager may set state to CANCELLED from the main thread.
     */
    public static class PlaylistFile {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Compare-and-set on the public volatile field itself, so the manager can also write it
         * directly.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistFile, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, LoaderState.class, "state");

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the named file, unless cancelled first; a missing file throws FileNotFoundException. */
        public void load(Context context, String name) throws IOException {
            // Runs only from PENDING; a file cancelled first is not read, and its playlist stays
            // as it was.
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) {
                return;
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(name), "UTF-8"))) {
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Line breaks are dropped; JSON needs none between tokens, and its strings
                    // cannot hold raw ones.
                    text.append(line);
                }
                JSONObject json = new JSONObject(text.toString());
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Missing keys load as null. save() writes null fields as absent keys, since
                    // put with a null value removes the key.
                    items.add(new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type"))));
                }
                // Only these fields and the tracks are restored; the other metadata and the
                // shuffle and repeat modes come back as defaults.
                playlist = new Playlist(json.optString("id", null), items);
                playlist.folder = json.optString("folder", null);
                playlist.receiverClassName = json.optString("receiverClassName", null);
                playlist.title = json.optString("title", null);
                // A missing timestamp throws JSONException, which fails the load like a read
                // error.
                timestamp = json.getLong("timestamp");
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        /** Writes the playlist with the time now; a cancel does not stop a save. */
        public void save(Context context, String name) throws IOException {
            // The result is ignored: a cancelled file is still written and stays CANCELLED.
            STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                // Needs a playlist, from the constructor or an earlier load.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("folder", playlist.folder).put("receiverClassName", playlist.receiverClassName)
                        .put("title", playlist.title).put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        private IOException failed(Exception e) {
            // Only a running load or save becomes FAILED, so a cancel made meanwhile stays.
            STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
            // JSONException is wrapped so callers handle one exception type.
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        /** The loaded playlist. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }
}
