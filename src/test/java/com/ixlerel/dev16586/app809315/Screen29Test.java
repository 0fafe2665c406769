/*
 * Runs the shared ScreenTest checks against Audioplayer_1593480629_0178b86bf5. It also checks that
 * track info fetched across a screen recreation still reaches the new screen.
 */
package com.ixlerel.dev16586.app809315;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Screen29Test extends ScreenTest {
    @Override
    Class<? extends Activity> screenClass() {
        return Audioplayer_1593480629_0178b86bf5.class;
    }

    @Test
    public void trackInfoBeingFetchedIsShownAfterTheScreenIsRecreated() {
        assertTrackInfoBeingFetchedIsShownAfterTheScreenIsRecreated();
    }
}
