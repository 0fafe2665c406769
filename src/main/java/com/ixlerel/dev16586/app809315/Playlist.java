package com.ixlerel.dev16586.app809315;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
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
        for (int position = 0; position < order.size(); position++) {
            if (!items.get(order.get(position)).isSameAs(other.items.get(other.order.get(position)))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new play order: the current track first, then the others at random. */
    public void shuffle() {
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
        if (trigger == ExpandTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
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
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        public Playlist build() {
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
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
