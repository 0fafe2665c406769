package com.ixlerel.dev16586.app809315;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app's private file of
 * that name and broadcasts SAVED or ERROR with FILENAME. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground before the request is queued for the worker thread, as a service
        // started with startForegroundService must do promptly.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /** A cache service started with startForegroundService goes to the foreground at once. */
    static void startInForeground(Service service) {
        // The same notification id and "audio_cache" channel serve AudioCacheUpdater too.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FILENAME");
        // Stays ERROR unless the save succeeds.
        Intent result = new Intent("com.ixlerel.dev16586.app809315.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.ixlerel.dev16586.app809315.extra.FILENAME", fileName);
        // Null when no map is registered under this name; nothing is written then and ERROR is
        // sent.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result.setAction("com.ixlerel.dev16586.app809315.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
