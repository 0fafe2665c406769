/*
 * Checks Playlist's navigation and identity on the first screen's five tracks, built through
 * PlaylistExpander. The tests cover how next and previous move under each repeat mode, how a
 * shuffled order is walked forward and back, and when two playlists count as the same. next takes
 * a trigger, and the tests show the repeat mode can treat MANUAL and COMPLETION differently.
 */
package com.ixlerel.dev16586.app809315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final Playlist.ExpandTrigger MANUAL = Playlist.ExpandTrigger.MANUAL;
    private static final Playlist.ExpandTrigger COMPLETION = Playlist.ExpandTrigger.COMPLETION;

    /** The first screen's five tracks, under the given handle. */
    private static Playlist playlist(String handle, Playlist.RepeatMode repeatMode) {
        Application context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.handle = handle;
        builder.addTracks(context,
                R.array.Audioplayer_1593480623_d45dd204ea_track_files,
                R.array.Audioplayer_1593480623_d45dd204ea_track_titles,
                R.array.Audioplayer_1593480623_d45dd204ea_track_descriptions,
                R.array.Audioplayer_1593480623_d45dd204ea_track_types);
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void inOrderTheRepeatModeDecidesWhatComesAfterTheEnds() {
        Playlist off = playlist("a", Playlist.RepeatMode.OFF);
        // With no index set yet, the first next gives index 0 and returns true.
        assertTrue(off.next(MANUAL));
        assertEquals(0, off.getCurrentIndex());
        // At index 0 with repeat off there is no previous track.
        assertFalse(off.previous());
        off.setCurrentIndex(4);
        // At the last index, 4, neither trigger moves on, and the index stays at 4.
        assertFalse(off.next(COMPLETION));
        assertFalse(off.next(MANUAL));
        assertEquals(4, off.getCurrentIndex());

        Playlist one = playlist("a", Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // ONE_TRACK repeats on COMPLETION, staying at 2, while MANUAL still moves on to 3.
        assertTrue(one.next(COMPLETION));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.next(MANUAL));
        assertEquals(3, one.getCurrentIndex());

        Playlist all = playlist("a", Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(4);
        // ALL_TRACKS wraps both ways: from 4 to 0 on completion, and from 0 back to 4 on previous.
        assertTrue(all.next(COMPLETION));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(4, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOneThenBackTheSameWay() {
        Playlist playlist = playlist("a", Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // The index is set to 2 before shuffling, and the walk starts from track 2.
        playlist.shuffle();

        List<Integer> played = new ArrayList<>(List.of(2));
        while (playlist.next(COMPLETION)) played.add(playlist.getCurrentIndex());
        assertEquals(new HashSet<>(List.of(0, 1, 2, 3, 4)), new HashSet<>(played));
        assertEquals(5, played.size());

        // previous retraces the played order, from position 3 of the played list down to 0, then
        // returns false at the start.
        for (int i = 3; i >= 0; i--) {
            assertTrue(playlist.previous());
            assertEquals(played.get(i), (Integer) playlist.getCurrentIndex());
        }
        assertFalse(playlist.previous());
    }

    @Test
    public void theSamePlaylistMatchesOnlyWithTheSameTracks() {
        Playlist playlist = playlist("a", Playlist.RepeatMode.OFF);
        Playlist reloaded = playlist("a", Playlist.RepeatMode.OFF);

        // Two builds with the same handle and arrays count as the same, match and are in the same
        // order.
        assertTrue(playlist.isSameAs(reloaded) && playlist.matches(reloaded) && playlist.hasSameOrder(reloaded));
        // isSameAs is false for null and for another handle, even when the tracks are the same.
        assertFalse(playlist.isSameAs(null) || playlist.isSameAs(playlist("b", Playlist.RepeatMode.OFF)));
        // An expander made from "a" and null, with no tracks added, gives a playlist that does not
        // match.
        assertFalse(new Playlist.PlaylistExpander("a", null).build().matches(playlist));
    }
}
