package com.ixlerel.dev16586.app809315;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the screens' track-info lookups: a task that looks up one track on a worker thread and
 * reports to its listener there (the screens post their dialog changes to a handler). A cancelled
 * task reports nothing.
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, Void> {

    /**
     * Called on the worker thread. Any argument may be null, and all four are null when the source
     * did not open.
     */
    public interface Listener {
        void onTrackInfoLoaded(String title, String artist, String album, String year);
    }

    /**
     * Hands the listener the tags of the retriever's data source, or only nulls when the source
     * could not be opened, and releases the retriever.
     */
    void reportTags(Listener listener, MediaMetadataRetriever retriever, boolean opened) {
        String title = null;
        String artist = null;
        String album = null;
        String year = null;
        // Tags are read only from an opened source. extractMetadata gives null for an absent tag.
        if (opened) {
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
        // A failed release is only logged, so the listener is still called.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Checked after release, so a cancelled task still frees the retriever.
        if (!isCancelled()) {
            listener.onTrackInfoLoaded(title, artist, album, year);
        }
    }
}
