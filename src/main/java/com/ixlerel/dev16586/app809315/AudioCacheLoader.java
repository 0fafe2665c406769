/*
 * Runs each load request on the IntentService worker thread, one at a time in arrival order. The
 * result intent is built before the load and gets its action from whichever branch runs, so
 * exactly one outcome is broadcast per request.
 */
package com.ixlerel.dev16586.app809315;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files, registers the map with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.ixlerel.dev16586.app809315.extra.FILENAME", fileName);
        // Only passed through to the receivers, and false when the request lacks it.
        result.putExtra("com.ixlerel.dev16586.app809315.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixlerel.dev16586.app809315.extra.MERGE_AND_DELETE", false));
        try {
            // The map is registered only after the whole file has been read, so a read that fails
            // partway registers nothing.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result.setAction("com.ixlerel.dev16586.app809315.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            result.setAction("com.ixlerel.dev16586.app809315.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.ixlerel.dev16586.app809315.AudioCacheLoader.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
