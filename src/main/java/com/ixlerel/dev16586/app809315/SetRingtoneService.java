package com.ixlerel.dev16586.app809315;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset from
 * the playlist's asset folder, or a remote track from its URL) into the media store's folder for
 * that type and sets it as the type's default. Broadcasts RINGTONE_SET, or ERROR with the reason
 * for a track it cannot read.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ixlerel.dev16586.app809315.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ixlerel.dev16586.app809315.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra, the track becomes the ringtone.
        int type = intent.getIntExtra("com.ixlerel.dev16586.app809315.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        // Any type other than notification or alarm goes to the ringtones folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        ContentValues values = new ContentValues();
        // The file name is the URL's last path segment.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.url).getLastPathSegment());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // Only the flag matching the requested type is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri uri;
        // The track is opened first, so one that cannot be read leaves no media store entry.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream()) {
            // Insert only runs once the input is open, so a track that cannot be read adds no
            // entry.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                // Copies in 8 KiB chunks until read returns -1.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            // On failure the default sound is left unchanged and only the reason is broadcast.
            broadcastError(e.getMessage());
            return;
        }
        // Reached only after the copy has finished and both streams are closed.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.ixlerel.dev16586.app809315.SetRingtoneService.RINGTONE_SET"));
    }

    private void broadcastError(String message) {
        Intent errorIntent = new Intent("com.ixlerel.dev16586.app809315.SetRingtoneService.ERROR");
        errorIntent.putExtra("com.ixlerel.dev16586.app809315.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }
}
