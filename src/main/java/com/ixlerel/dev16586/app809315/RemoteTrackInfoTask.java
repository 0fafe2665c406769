package com.ixlerel.dev16586.app809315;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoLoader<String> {
    private final Listener listener;

    public RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        // reportTags releases the retriever whether or not the source opened.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean opened;
        try {
            // The headers form is the one that takes a network URL rather than a file path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            opened = true;
        } catch (RuntimeException e) {
            // An unreachable or unreadable track still ends the lookup, with no tags.
            opened = false;
        }
        // This always runs, so the retriever is freed and the listener hears back unless the task
        // was cancelled.
        reportTags(listener, retriever, opened);
        return null;
    }
}
