package com.ixlerel.dev16586.app809315;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME, which is no longer
 * current, and saves that file. The SAVED or ERROR broadcast carries the request's extras, so
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back to AudioCacheService. It is started in the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground first, for the same reason as in AudioCacheSaver.
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.KEY");
        // Stays ERROR unless the save succeeds; a failed load also ends here.
        Intent result = new Intent("com.ixlerel.dev16586.app809315.AudioCacheUpdater.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT come back with
        // the result.
        result.putExtras(intent.getExtras());
        try {
            // The file's map is still registered when it was current in this process.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // With no file yet a new map is created, so the first marking also creates the
                // file.
                cache = getFileStreamPath(fileName).exists()
                        ? AudioCacheMap.load(this, fileName)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Status and flag are both set before the save, so the file holds both.
            cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            cache.setFlag(key, true);
            cache.save(this, fileName);
            result.setAction("com.ixlerel.dev16586.app809315.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
