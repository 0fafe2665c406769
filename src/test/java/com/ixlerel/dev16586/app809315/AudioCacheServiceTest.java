/*
 * Runs AudioCacheService against a local HTTP server under Robolectric. The service under test
 * gets its commands through startCommand. runUntil stands in for Android: it starts the helper
 * services the cache asks for, with one controller per class, idles the main looper and polls a
 * condition. The received method picks broadcasts out of the broadcasts list by the end of their
 * action. tearDown stops the server, destroys the helper services and clears both named cache
 * registrations, so no test sees another test's cache.
 */
package com.ixlerel.dev16586.app809315;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.ixlerel.dev16586.app809315.";
    /**
     * Only these started services are run; any other start, such as the autoplay intent, is kept
     * in otherStarts for the tests to inspect.
     */
    private static final List<String> SERVICES = Arrays.asList(P + "FileDownloader", P + "AudioCacheLoader",
            P + "AudioCacheSaver", P + "AudioCacheUpdater");

    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> cache;
    /**
     * One controller per service class, created on its first start and then reused, as Android
     * keeps one instance of a started service; all of them are destroyed in tearDown.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Shared by all services, so each startCommand gets a new, increasing id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; serve reads the real port back to build the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the blocked handler of the cancel test wait without holding up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A filter may carry categories that the intent lacks, so this still matches broadcasts
        // with no category and also those marked CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.listen(app, filter, broadcasts);
        // Only created here; each test sends its commands through start.
        cache = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (ServiceController<?> controller : running.values()) {
            controller.destroy();
        }
        // Registering null drops the static cache for that file name, so the next test starts
        // without one.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("old_cache.dat", null);
    }

    private String serve(String path, int status, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // For HttpServer a length of 0 means a chunked body of any length, so the empty 404
            // body is sent chunked with no bytes.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(Intent intent) {
        // Every command goes to the current service instance, which stays the same until a test
        // rebuilds it.
        cache.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
    }

    /** Runs the services the others start, as Android would, and delivers the broadcasts. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        int i = 0;
        do {
            Intent intent;
            // Drains every start queued since the last round, including the starts made by the
            // helper services themselves.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!SERVICES.contains(name)) {
                    otherStarts.add(intent);
                    continue;
                }
                ServiceController<?> controller = running.get(name);
                if (controller == null) {
                    // The first intent also goes to buildService; startCommand then delivers it as
                    // the first command.
                    controller = Robolectric.buildService(classOf(name), intent).create();
                    running.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            // Delivers the broadcasts and posted work of the main thread; the sleep gives the
            // worker threads and the HTTP server time to run.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        } while (!done.getAsBoolean() && ++i < 1000);
        assertTrue("timed out", done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Service> classOf(String name) {
        try {
            return (Class<? extends android.app.Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private List<Intent> received(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matching the suffix lets broadcast.PROGRESS find the downloader's action and
            // broadcast.SAVED find the cache's action.
            if (intent.getAction().endsWith(action)) {
                result.add(intent);
            }
        }
        return result;
    }

    @Test
    public void downloadFetchesTheUrlWithProgressMarksItDownloadedAndSendsTheAutoplayIntent() throws Exception {
        // 3 × 1024 × 1024 + 5 = 3,145,733 bytes from a seeded generator, so the stored file can be
        // compared byte for byte.
        byte[] body = new byte[3 * 1024 * 1024 + 5];
        new Random(1).nextBytes(body);
        String url = serve("/a.mp3", 200, "audio/mpeg", body);
        // Player is not one of SERVICES, so when the pending intent is sent its start lands in
        // otherStarts.
        PendingIntent autoplay = PendingIntent.getService(app, 1, new Intent("PLAY").setClassName(app, "Player"), 0);
        start(download(url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));

        runUntil(() -> received("broadcast.DOWNLOADED").size() == 1);
        AudioCacheService service = cache.get();
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        List<Intent> progress = received("broadcast.PROGRESS");
        // Exactly two PROGRESS broadcasts are expected, the last one reporting all 3,145,733
        // bytes.
        assertEquals(2, progress.size());
        assertEquals(body.length, progress.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        runUntil(() -> otherStarts.size() == 1);
        assertEquals("PLAY", otherStarts.get(0).getAction());
    }

    @Test
    public void deleteRemovesTheFileAndTheDownloadedMark() throws Exception {
        String url = serve("/b.mp3", 200, "audio/mpeg", new byte[100]);
        start(download(url));
        runUntil(() -> received("broadcast.DOWNLOADED").size() == 1);
        File file = new File(cache.get().getFilePath(url));
        assertTrue(file.exists());
        // a request for a file already in the cache takes the download notification down again
        start(download(url));
        // Checked right after start, with no runUntil, so the foreground stop must happen within
        // the command itself.
        assertTrue(shadowOf(cache.get()).isForegroundStopped());

        start(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url));
        runUntil(() -> received("broadcast.DELETED").size() == 1);
        assertFalse(file.exists());
        assertFalse(cache.get().getItem(url).downloaded);
    }

    @Test
    public void cacheIsSavedLoadedAndMergedFromAnotherFile() throws Exception {
        AudioCacheService service = cache.get();
        service.switchCurrentFile("old_cache.dat");
        service.setItemStatus("http://old", CacheItem.ItemStatus.DOWNLOADED);
        // leaving old_cache.dat saves it
        service.switchCurrentFile("audio_cache.dat");
        service.setItemStatus("http://new", CacheItem.ItemStatus.DOWNLOADED);
        service.setItemFlag("http://new", true);
        runUntil(() -> received("broadcast.SAVED").size() == 1);
        // the save of old_cache.dat leaves the changes to audio_cache.dat unsaved
        start(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // The second SAVED shows that the pending audio_cache.dat changes still counted as
        // changed.
        runUntil(() -> received("broadcast.SAVED").size() == 2);
        cache.destroy();
        // One round after destroy flushes any starts and broadcasts the teardown causes.
        runUntil(() -> true);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // With both registrations cleared, the new service must read audio_cache.dat from disk
        // instead of reusing the cache left in memory.
        AudioCacheService.registerCache("old_cache.dat", null);

        cache = Robolectric.buildService(AudioCacheService.class).create();
        service = cache.get();
        // what is gathered before the first file is chosen is kept in it
        service.setItemStatus("http://unnamed", CacheItem.ItemStatus.DOWNLOADED);
        service.switchCurrentFile("audio_cache.dat");
        runUntil(() -> received("broadcast.LOADED").size() == 1);
        assertTrue(service.getItem("http://new").downloaded);
        assertTrue(service.hasItem("http://unnamed"));
        assertFalse(service.hasItem("http://old"));

        // The cache files live in the app's private files folder, which is where getFileStreamPath
        // looks.
        File oldFile = app.getFileStreamPath("old_cache.dat");
        assertTrue(oldFile.exists());
        service.mergeAndDelete("old_cache.dat");
        // The merge loads old_cache.dat, which gives the second LOADED, and then deletes it; the
        // test waits for both.
        runUntil(() -> received("broadcast.LOADED").size() == 2 && !oldFile.exists());
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem("http://old").status);
        assertTrue(service.getItem("http://new").downloaded);
    }

    @Test
    public void downloaderRefusesHtmlAndHttpErrorsWithTheirMessage() throws Exception {
        String page = serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        String missing = serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);
        start(download(page));
        start(download(missing));

        // The test relies on the errors arriving in start order: the HTML page first, then the
        // 404.
        runUntil(() -> received("broadcast.ERROR").size() == 2);
        assertTrue(received("broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(received("broadcast.ERROR").get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        for (String url : new String[] {page, missing}) {
            assertEquals(CacheItem.ItemStatus.ERROR, cache.get().getItem(url).status);
            // A refused download leaves no file behind.
            assertFalse(new File(cache.get().getFilePath(url)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Holds the handler after the first 2 MiB, so the download is still running when it is
        // cancelled.
        CountDownLatch cancelled = new CountDownLatch(1);
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 sends the body chunked, with no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[2 * 1024 * 1024]);
            out.flush();
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            out.write(new byte[1024]);
            exchange.close();
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/long.mp3";
        start(download(url));
        // The first PROGRESS shows the download is under way before the cancel.
        runUntil(() -> received("broadcast.PROGRESS").size() == 1);

        cache.get().cancelDownload(url);
        runUntil(() -> received("broadcast.CANCELLED").size() == 1);
        // Releasing the handler sends the last 1024 bytes, which lets the download loop reach its
        // next read.
        cancelled.countDown();
        // the download loop ends at its next progress, with a second CANCELLED
        runUntil(() -> received("broadcast.CANCELLED").size() == 2);
        // Gives the worker thread time to finish before the final flush and the file checks.
        Thread.sleep(200);
        runUntil(() -> true);
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.get().getItem(url).status);
        assertFalse(new File(cache.get().getFilePath(url)).exists());
        // Neither the finished file nor the partial .tmp file may remain.
        assertFalse(new File(cache.get().getFilePath(url) + ".tmp").exists());

        // a cancel with no extras calls off whatever runs, and is reported too
        app.startService(new Intent(P + "FileDownloader.action.CANCEL").setClassName(app, P + "FileDownloader"));
        // The intent goes through startService, so runUntil hands it to the FileDownloader
        // controller that the download already created.
        runUntil(() -> received("broadcast.CANCELLED").size() == 3);
    }
}
