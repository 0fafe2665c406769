/*
 * Tests the background tasks behind track info. RemoteTrackInfoTask and AssetTrackInfoTask read
 * title, artist, album and year through MediaMetadataRetriever, whose Robolectric shadow is primed
 * per data source. ShoutcastInfoTask reads a stream's statistics from a status page served by a
 * local HTTP server. Each task is started with execute(...).get(), and the test then reads what
 * its callback stored in tags or info.
 */
package com.ixlerel.dev16586.app809315;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * tags is replaced as a whole array in title, artist, album, year order by each listener call.
     */
    private String[] tags;
    private ShoutcastInfo info;

    private final TrackInfoLoader.Listener listener = (title, artist, album, year) ->
            tags = new String[] {title, artist, album, year};

    // the host's part: the retriever's shadow learns the tags of the test's data source
    private static void addTags(DataSource source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    }

    @Test
    public void remoteAndAssetTagsReachTheListener() throws Exception {
        String url = "http://127.0.0.1:8080/remote.mp3";
        // The shadow matches by data source, so this URL must equal the one the task hands to the
        // retriever.
        addTags(DataSource.toDataSource(url), "Remote");
        new RemoteTrackInfoTask(listener).execute(url).get();
        assertArrayEquals(new String[] {"Remote", "Artist", "Album", "2020"}, tags);

        File file = File.createTempFile("asset", ".mp3");
        // this JVM cannot close the descriptors that Robolectric opens, so closing is left out here
        ParcelFileDescriptor descriptor = new ParcelFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            @Override
            public void close() {
            }
        };
        // Offset 0 and the full file length make the asset cover the whole temp file. The data
        // source built from the same descriptor, offset and length is the key the shadow matches.
        AssetFileDescriptor asset = new AssetFileDescriptor(descriptor, 0, file.length());
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()), "Asset");
        new AssetTrackInfoTask(listener).execute(asset).get();
        assertArrayEquals(new String[] {"Asset", "Artist", "Album", "2020"}, tags);
    }

    @Test
    public void anUnreadableTrackStillEndsTheLookupWithoutTags() throws Exception {
        String url = "http://127.0.0.1:8080/broken.mp3";
        // The shadow throws when this source is set. The test still expects the listener to be
        // called, with four nulls.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        new RemoteTrackInfoTask(listener).execute(url).get();
        assertArrayEquals(new String[4], tags);
    }

    private ShoutcastInfo load(String streamUrl) throws Exception {
        // info starts as ShoutcastInfo.empty(), so a null afterwards can only come from the task's
        // callback.
        info = ShoutcastInfo.empty();
        new ShoutcastInfoTask(loaded -> info = loaded).execute(streamUrl).get();
        return info;
    }

    private HttpServer serve(String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html answers, while the task is given /stream on the same port, so the task has
        // to reach the page from the stream URL.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String streamUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void streamStatisticsAreReadFromTheStatusPage() throws Exception {
        // The first six comma-separated numbers map in order to current listeners, status, peak,
        // max, unique listeners and bitrate. Everything after the sixth comma, commas included, is
        // the song.
        HttpServer server = serve("<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>");
        try {
            ShoutcastInfo stats = load(streamUrl(server));
            assertEquals(12, stats.currentListeners);
            assertEquals(1, stats.streamStatus);
            assertEquals(30, stats.peakListeners);
            assertEquals(100, stats.maxListeners);
            assertEquals(9, stats.uniqueListeners);
            assertEquals(128, stats.bitrate);
            assertEquals("Artist - Song, live", stats.getCurrentSong());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aMalformedPageOrAnUnreachableServerGivesNull() throws Exception {
        // "thirty" is not a number and is expected to give null. After server.stop the same URL is
        // unreachable and must also give null.
        HttpServer server = serve("<html><body>12,1,thirty,100,9,128,Song</body></html>");
        String url = streamUrl(server);
        try {
            assertNull(load(url));
        } finally {
            server.stop(0);
        }
        assertNull(load(url));
    }
}
