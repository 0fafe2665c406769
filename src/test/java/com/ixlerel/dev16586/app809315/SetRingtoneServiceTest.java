/*
 * Starts SetRingtoneService as the screens do and checks the broadcast it answers with. Before
 * each test, Host.listen collects RINGTONE_SET and ERROR broadcasts into received. setAsSound
 * starts the service with the item, folder and type extras, then polls until a broadcast arrives.
 * One test serves a four-byte track over local HTTP and, for each sound type, checks the
 * media-store row, the system default and the copied bytes. The other expects ERROR with a message
 * for an unreadable asset.
 */
package com.ixlerel.dev16586.app809315;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.net.Uri;
import android.database.Cursor;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setAsSound removes the first broadcast received, so each call consumes exactly one.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listenAsTheScreensDo() {
        IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app809315.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ixlerel.dev16586.app809315.SetRingtoneService.ERROR");
        Host.listen(app, filter, received);
    }

    // starts the service with the intent the screens send and waits for its broadcast
    private Intent setAsSound(AudioItem item, String folder, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.ixlerel.dev16586.app809315.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlerel.dev16586.app809315.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.ixlerel.dev16586.app809315.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The loop alternates a 10 ms sleep with idling the main looper so queued broadcasts are
        // delivered. It ends at the first broadcast or after 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (received.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // If nothing arrived in time, remove(0) on the empty list throws
        // IndexOutOfBoundsException, which fails the test.
        return received.remove(0);
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        byte[] track = {1, 2, 3, 4};
        // Port 0 lets the system choose a free port, which getAddress reads back for the item's
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ring.mp3", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        });
        server.start();
        AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/ring.mp3", "Ring", "", AudioItem.TrackType.REMOTE);
        ContentResolver resolver = app.getContentResolver();
        try {
            int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
            String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
            // Pass i expects the new media-store row to have id i + 1, so ringtone, notification
            // and alarm must create rows 1, 2 and 3 in that order.
            for (int i = 0; i < types.length; i++) {
                // the host's part: the copy into the media store's new entry is caught here, since this
                // JVM cannot close the file descriptors that Robolectric's media provider hands out
                Uri entry = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1);
                ByteArrayOutputStream copy = new ByteArrayOutputStream();
                shadowOf(resolver).registerOutputStream(entry, copy);

                assertEquals("com.ixlerel.dev16586.app809315.SetRingtoneService.RINGTONE_SET",
                        setAsSound(item, "", types[i]).getAction());
                assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
                assertArrayEquals(track, copy.toByteArray());
                // The title comes from the item's second constructor argument, and only the flag
                // column for this pass's type is checked for 1.
                try (Cursor row = resolver.query(entry, new String[] {MediaStore.MediaColumns.TITLE, flags[i]}, null, null, null)) {
                    assertTrue(row.moveToFirst());
                    assertEquals("Ring", row.getString(0));
                    assertEquals(1, row.getInt(1));
                }
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aTrackThatCannotBeReadGivesAnError() throws Exception {
        // The asset is under folder "music" and named "missing.mp3"; the test expects this item to
        // end in ERROR with a non-null message extra.
        Intent error = setAsSound(new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET), "music", RingtoneManager.TYPE_ALARM);
        assertEquals("com.ixlerel.dev16586.app809315.SetRingtoneService.ERROR", error.getAction());
        assertNotNull(error.getStringExtra("com.ixlerel.dev16586.app809315.extra.ERROR_MESSAGE"));
    }
}
