package com.ixlerel.dev16586.app809315;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored in the app's assets, from the descriptor that the screen
 * opened for it; the descriptor is closed afterwards.
 */
public class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor> {
    private final Listener listener;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read and closed.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean opened;
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            opened = true;
        } catch (RuntimeException e) {
            // A file the retriever cannot read still ends the lookup, with no tags.
            opened = false;
        }
        // Called whether or not the source opened; opened tells reportTags which case it is.
        reportTags(listener, retriever, opened);
        // Closed after the tags are read, on both paths; a close failure is only logged.
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
