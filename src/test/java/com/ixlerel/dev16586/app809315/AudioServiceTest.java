/*
 * Drives the audio service under Robolectric the way a screen would. Each test starts the service
 * with a START intent, binds to it and gives it the first screen's playlist, built from its
 * resource arrays. It then sends play, pause, stop, next and previous commands as start intents.
 * Before each test, a local broadcast receiver is set up that turns every state, now-playing-text
 * and error broadcast into one string in the events list, so a test can assert the exact order of
 * what the service announced. After each command the main looper is idled, so queued preparation
 * and completion callbacks run before the assertions.
 */
package com.ixlerel.dev16586.app809315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Full class name of the screen that the notification's tap intent must open; the playlist is
     * built with it as its receiver class.
     */
    private static final String SCREEN = "com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea";
    private static final String TRACK_INDEX = "com.ixlerel.dev16586.app809315.extra.TRACK_INDEX";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in startService, in arrival order, and compared as a whole
     * list by the tests.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void startService() {
        // The host's part: every data source plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app809315.broadcast.STATE_CHANGED");
        filter.addAction("com.ixlerel.dev16586.app809315.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.ixlerel.dev16586.app809315.broadcast.ERROR");
        // Every category an intent carries must appear in the filter, so adding the default
        // category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.STATE");
                String text = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.NOW_PLAYING_TEXT");
                String error = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.ERROR_MESSAGE");
                // A state extra wins, then a now-playing text logged with a "text " prefix;
                // anything else is logged as an error, so an error broadcast without its message
                // shows as "error null".
                events.add(state != null ? state : text != null ? "text " + text : "error " + error);
            }
        }, filter);

        // as the screen builds its playlist and binds the service
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        // The handle becomes the playlist's folder, which the playlist manager round trip checks
        // after a load.
        builder.handle = "Audioplayer_1593480623_d45dd204ea/playlist_0";
        Playlist.PlaylistExpander tracks = builder.addTracks(context,
                R.array.Audioplayer_1593480623_d45dd204ea_track_files,
                R.array.Audioplayer_1593480623_d45dd204ea_track_titles,
                R.array.Audioplayer_1593480623_d45dd204ea_track_descriptions,
                R.array.Audioplayer_1593480623_d45dd204ea_track_types);
        tracks.receiverClassName = SCREEN;
        playlist = tracks.build();
        Intent start = new Intent("com.ixlerel.dev16586.app809315.audio.action.START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // onBind gives a LocalBinder whose serviceRef leads back to the service instance, so the
        // test can call its getters and setPlaylist directly.
        service = (AudioService) ((LocalBinder<?>) controller.get().onBind(start)).serviceRef.get();
        // The playlist must be in place before any command, since play picks its track from it by
        // index.
        service.setPlaylist(playlist);
    }

    private void send(String action) {
        // -1 means no track index extra is put on the intent.
        send(action, -1);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) intent.putExtra(TRACK_INDEX, trackIndex);
        // Each command uses flags 0 and start id 1; idling the main looper afterwards lets
        // preparation and the broadcasts run before the test looks.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playOfATrackIndexPlaysThatTrack() {
        send(service.getPlayAction(), 1);

        // The now-playing text comes first, then Preparing and Playing.
        assertEquals(List.of("text Silence, half a second", "Preparing", "Playing"), events);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent is a pending intent; its saved intent names the screen
        // and carries the played index under AutoPlayTrack.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("AutoPlayTrack", -1));
    }

    @Test
    public void pauseAndStop() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction());
        assertTrue(service.isPaused());

        // Playing the same index after a pause resumes it: the events show only Playing here, with
        // no new text and no Preparing.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        send(service.getStopAction());

        assertEquals(List.of("text Silence, one second", "Preparing", "Playing", "Paused", "Playing", "Stopped"),
                events);
        // Stop clears the current item and takes the service out of the foreground.
        assertNull(service.getCurrentItem());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackMoveOn() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service.getPreviousAction());
        assertSame(playlist.getItem(0), service.getCurrentItem());

        send(service.getPlayAction(), 3);
        // Track 3 plays for 1000 ms, so idling that long runs its completion, which moves on to
        // track 4 and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertSame(playlist.getItem(4), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // past the last track, with repeat off
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
    }

    @Test
    public void aFailingDataSourceReportsAnErrorAndStops() {
        // addException makes setting this data source throw; this URL is the one the now-playing
        // text "Remote silence" at index 2 plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8080/audio/silence_3.ogg"),
                new IOException("unreachable"));

        send(service.getPlayAction(), 2);

        // The error broadcast comes after Stopped, not before it.
        assertEquals(List.of("text Remote silence", "Preparing", "Stopped", "error Unable to play Remote silence"),
                events);
    }
}
