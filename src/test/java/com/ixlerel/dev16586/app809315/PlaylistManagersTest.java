/*
 * Runs each screen's playlist manager intent service under Robolectric against a local HTTP
 * server. It sends the managers SAVE, LOAD, EXPAND and CANCEL intents and waits for the local
 * broadcasts they answer with. Each manager is started through start, which registers a listener
 * for its five reply actions under the manager's prefix and records the controller so tearDown can
 * destroy it. Replies come from the service's worker thread, so await idles the main looper and
 * polls the broadcast list until the wanted reply arrives. setUp routes any URL on port 8080
 * through the test server as an HTTP proxy, and tearDown puts the earlier proxy selector back.
 */
package com.ixlerel.dev16586.app809315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String P = "com.ixlerel.dev16586.app809315.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String SCREEN = "Audioplayer_1593480623_d45dd204ea";
    /**
     * Action prefix of the first manager; the other managers give theirs through getActionPrefix.
     */
    private static final String M23 = P + SCREEN + ".PlaylistManager.";
    /**
     * File name sent with every command built by intent; the PLAYLIST_SAVED reply echoes it back.
     */
    private static final String FILE = SCREEN + "_playlist.json";
    /**
     * A feed of two items with enclosures; the second description is wrapped in CDATA, and the
     * expand test expects it read back as the plain text "Second".
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://localhost:8080/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description><![CDATA[Second]]></description>"
            + "<enclosure url=\"http://localhost:8080/e2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Taken when the test instance is created, before setUp replaces the default, so tearDown can
     * restore it.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();
    /**
     * Shared by all managers in a test and incremented before each command, so every startCommand
     * gets a new start id: 1, 2, 3 and so on.
     */
    private int startId;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; the proxy selector below sends port 8080
        // traffic to whatever port was chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/podcast.xml", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The host's part: the screen's feed URL, http://localhost:8080/podcast.xml, reaches this server.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only URIs on port 8080 go through the server as a proxy; every other URI
                // connects directly.
                return List.of(uri.getPort() == 8080 ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(proxies);
        server.stop(0);
        // Destroys the managers and the player built in the tests, so their worker loopers stop.
        for (ServiceController<?> service : services) service.destroy();
    }

    /** The first screen's playlist, as it builds it from its arrays. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.handle = SCREEN + "/playlist_0";
        // The round trip checks that this receiver class survives a save and a load.
        builder.receiverClassName = P + SCREEN;
        return builder.addTracks(app, R.array.Audioplayer_1593480623_d45dd204ea_track_files,
                R.array.Audioplayer_1593480623_d45dd204ea_track_titles,
                R.array.Audioplayer_1593480623_d45dd204ea_track_descriptions,
                R.array.Audioplayer_1593480623_d45dd204ea_track_types).build();
    }

    private <T extends IntentService> ServiceController<T> start(Class<T> type, String prefix) {
        IntentFilter filter = new IntentFilter();
        // All managers' listeners feed the same broadcasts list, which is why the round trip test
        // clears it between managers.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.listen(app, filter, broadcasts);
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.add(controller);
        return controller;
    }

    private void send(ServiceController<?> manager, Intent intent) {
        manager.withIntent(intent).startCommand(0, ++startId);
    }

    private static Intent intent(String prefix, String action) {
        // Each command carries the file name; the cancel test builds its CANCEL intent without it.
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Delivers broadcasts until the nth with this name arrives, and gives it. */
    private Intent await(String name, int n) throws InterruptedException {
        // Up to 500 rounds with a 10 ms sleep each, about five seconds, before failing.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            List<Intent> found = new ArrayList<>();
            // Matches by action suffix only, so one name serves any manager's prefix; earlier
            // replies stay in the list, so n counts from the first, e.g. n 2 finds the second
            // PLAYLIST_NOT_LOADED when an earlier one already arrived.
            for (Intent intent : broadcasts) if (intent.getAction().endsWith("broadcast." + name)) found.add(intent);
            if (found.size() >= n) return found.get(n - 1);
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name);
    }

    private <T extends IntentService> void roundTrip(Class<T> type, String prefix, Consumer<Playlist> setCurrent,
            Supplier<Playlist> getCurrent, Function<ContextWrapper, PlaylistStatus> status) throws Exception {
        ServiceController<T> manager = start(type, prefix);
        Playlist playlist = screenPlaylist();
        // setCurrent places the playlist where SAVE reads it; clearing it with null before the
        // LOAD makes the loaded playlist come only from the file.
        setCurrent.accept(playlist);
        send(manager, intent(prefix, "SAVE"));
        assertEquals(FILE, await("PLAYLIST_SAVED", 1).getStringExtra(EXTRA + "FILENAME"));
        setCurrent.accept(null);

        send(manager, intent(prefix, "LOAD"));
        // The loaded reply carries the id of the saved playlist.
        assertEquals(playlist.id, await("PLAYLIST_LOADED", 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getCurrent.get();
        assertTrue(loaded.matches(playlist));
        // Beyond matches, the fifth item's type, the folder and the receiver class are compared
        // one by one.
        assertEquals(playlist.getItem(4).type, loaded.getItem(4).type);
        assertEquals(playlist.folder, loaded.folder);
        assertEquals(P + SCREEN, loaded.receiverClassName);
        // After a load the status is FRESH.
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
    }

    @Test
    public void eachManagerSavesAndLoadsBackItsPlaylist() throws Exception {
        // The first manager uses the constant prefix M23 and reads its status with getStatus; the
        // last two managers give readStatus instead.
        roundTrip(Audioplayer_1593480623_d45dd204ea_PlaylistManager.class, M23,
                Audioplayer_1593480623_d45dd204ea_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1593480623_d45dd204ea_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1593480623_d45dd204ea_PlaylistManager::getStatus);
        // Without clearing, replies from the previous manager would satisfy await for the next
        // one, since await matches by suffix.
        broadcasts.clear();
        roundTrip(Audioplayer_1593480625_b4403a4d5f_PlaylistManager.class,
                Audioplayer_1593480625_b4403a4d5f_PlaylistManager.getActionPrefix(),
                Audioplayer_1593480625_b4403a4d5f_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1593480625_b4403a4d5f_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1593480625_b4403a4d5f_PlaylistManager::getStatus);
        broadcasts.clear();
        roundTrip(Audioplayer_1593480627_e22e62fafa_PlaylistManager.class,
                Audioplayer_1593480627_e22e62fafa_PlaylistManager.getActionPrefix(),
                Audioplayer_1593480627_e22e62fafa_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1593480627_e22e62fafa_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1593480627_e22e62fafa_PlaylistManager::readStatus);
        broadcasts.clear();
        roundTrip(Audioplayer_1593480629_0178b86bf5_PlaylistManager.class,
                Audioplayer_1593480629_0178b86bf5_PlaylistManager.getActionPrefix(),
                Audioplayer_1593480629_0178b86bf5_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1593480629_0178b86bf5_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1593480629_0178b86bf5_PlaylistManager::readStatus);
    }

    @Test
    public void aMissingOrTooOldFileIsNotLoaded() throws Exception {
        ServiceController<?> manager = start(Audioplayer_1593480623_d45dd204ea_PlaylistManager.class, M23);
        send(manager, intent(M23, "LOAD"));
        // No file has been saved yet, so LOAD answers NOT_FOUND.
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED", 1).getStringExtra(EXTRA + "STATUS"));

        Audioplayer_1593480623_d45dd204ea_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        send(manager, intent(M23, "SAVE"));
        await("PLAYLIST_SAVED", 1);
        // The 20 ms sleep makes the saved file older than the 10 ms maximum age sent next, so that
        // load answers STALE.
        Thread.sleep(20);
        send(manager, intent(M23, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        // n is 2 because the NOT_FOUND reply is still in the list.
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED", 2).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audioplayer_1593480623_d45dd204ea_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandReplacesTheFeedWithItsEpisodesSavesAndHandsThemToTheService() throws Exception {
        // the service plays the screen's second track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A running player with track 1 current, so the test can check that the expand hands the
        // new playlist over and keeps index 1.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        services.add(player);
        player.get().setPlaylist(screenPlaylist());
        player.withIntent(new Intent(player.get().getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1))
                .startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // as the screen's expandPlaylist sends it
        ServiceController<?> manager = start(Audioplayer_1593480623_d45dd204ea_PlaylistManager.class, M23);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.handle = SCREEN + "/playlist_0";
        builder.receiverClassName = P + SCREEN;
        // Built under the same handle and receiver but with no tracks added; the expand fills the
        // playlist from the resource arrays below and from the feed.
        Audioplayer_1593480623_d45dd204ea_PlaylistManager.setCurrentPlaylist(builder.build());
        // Passes the ids of the four arrays, plus the flag that makes a save and a PLAYLIST_SAVED
        // reply follow the expand.
        Intent expand = intent(M23, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1593480623_d45dd204ea_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1593480623_d45dd204ea_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1593480623_d45dd204ea_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1593480623_d45dd204ea_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        send(manager, expand);

        await("PLAYLIST_EXPANDED", 1);
        Playlist expanded = Audioplayer_1593480623_d45dd204ea_PlaylistManager.getCurrentPlaylist();
        // Six items, as in the test's name: of the screen's five tracks, the feed gives way to its
        // two episodes, so 5 - 1 + 2 = 6, with episode 2 at index 5.
        assertEquals(6, expanded.size());
        assertEquals("http://localhost:8080/stream", expanded.getItemUrl(3));
        AudioItem episode = expanded.getItem(5);
        assertEquals("http://localhost:8080/e2.mp3", episode.url);
        assertEquals("Episode 2", episode.title);
        assertEquals("Second", episode.description);
        assertEquals(AudioItem.TrackType.REMOTE, episode.type);
        assertEquals(SCREEN + "/playlist_0", expanded.folder);
        assertEquals(P + SCREEN, expanded.receiverClassName);
        // The player now holds the expanded playlist instance itself, with the current index kept
        // at 1.
        assertSame(expanded, player.get().getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());
        await("PLAYLIST_SAVED", 1);
        // After this save the status is SAVED, not FRESH as after a load.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1593480623_d45dd204ea_PlaylistManager.getStatus(app));

        // a feed that cannot be fetched
        server.removeContext("/podcast.xml");
        send(manager, expand);
        assertEquals("ERROR_EXPANDING", await("ERROR", 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringALoadGivesCancelledLoading() throws Exception {
        ServiceController<?> manager = start(Audioplayer_1593480623_d45dd204ea_PlaylistManager.class, M23);
        // mServiceLooper is the intent service's worker looper; pausing it holds LOAD there while
        // CANCEL is sent, so the cancel arrives during the load.
        Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
        shadowOf(worker).pause();
        send(manager, intent(M23, "LOAD"));
        send(manager, new Intent(M23 + "action.CANCEL"));
        shadowOf(worker).unPause();

        assertEquals("CANCELLED_LOADING", await("ERROR", 1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1593480623_d45dd204ea_PlaylistManager.getStatus(app));
        // Only the error reply arrives: the cancelled load sends neither PLAYLIST_LOADED nor
        // PLAYLIST_NOT_LOADED.
        assertEquals(1, broadcasts.size());
    }
}
