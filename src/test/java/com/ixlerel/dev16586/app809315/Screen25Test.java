/*
 * Runs the shared ScreenTest checks against Audioplayer_1593480625_b4403a4d5f and adds a check of
 * its playlist file. The first start saved the playlist, the stop writes the file again, and the
 * next start must load that file rather than expand the feed. A local broadcast receiver records
 * the PLAYLIST_LOADED and PLAYLIST_EXPANDED actions, which shows which path the start took.
 */
package com.ixlerel.dev16586.app809315;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Screen25Test extends ScreenTest {
    private static final String BROADCAST =
            Audioplayer_1593480625_b4403a4d5f_PlaylistManager.getActionPrefix() + "broadcast.";

    @Override
    Class<? extends Activity> screenClass() {
        return Audioplayer_1593480625_b4403a4d5f.class;
    }

    @Test
    public void thePlaylistSavedWhenTheScreenStopsIsLoadedOnTheNextStart() {
        // the first start found no file, expanded the feed and saved the playlist
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1593480625_b4403a4d5f_PlaylistManager.getStatus(screen));
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
        // An intent filter must list every category an intent carries, so broadcasts sent with the
        // default category still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        // only the save in onStop writes the file again
        host.app.deleteFile("Audioplayer_1593480625_b4403a4d5f_playlist.json");
        controller.pause().stop();
        host.settle();
        start();
        // A recorded PLAYLIST_EXPANDED here would mean the start missed the saved file and
        // expanded the feed again.
        assertEquals(List.of(BROADCAST + "PLAYLIST_LOADED"), broadcasts);
        assertEquals(6, rows().getChildCount());
    }
}
