/*
 * Lays out the app's list views inside a plain activity under Robolectric, with chosen screen
 * qualifiers and pixel widths. It checks how the column grid layout manager sets its span count
 * and how the detaching recycler view drops its adapter. The show helper attaches a view in a
 * frame of the given width and idles the main looper, so layout has run before the assertions.
 */
package com.ixlerel.dev16586.app809315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ListViewsTest {

    /**
     * Width is in pixels and height fills the parent; each call builds and sets up a new activity
     * to host the frame.
     */
    private RecyclerView show(RecyclerView view, int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        ShadowLooper.idleMainLooper();
        return view;
    }

    private RecyclerView gridAtWidth(int width) {
        // Only the context of this unstarted activity is used; the view is shown in the activity
        // that show builds.
        RecyclerView view = new RecyclerView(Robolectric.buildActivity(Activity.class).get());
        // 3 is the default span count that the grid starts from.
        view.setLayoutManager(new ColumnGridLayoutManager(view.getContext(), 3));
        return show(view, width);
    }

    private static int spanCount(RecyclerView view) {
        return ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void largeScreenFitsColumnsOfTheScreenWidthSplitByDefault() {
        // cell 1200 / 3 = 400 px; a 2000 px list holds five columns of 400 px
        RecyclerView view = gridAtWidth(2000);
        assertEquals(5, spanCount(view));

        // attached again, the list still counts from the default of three
        ViewGroup frame = (ViewGroup) view.getParent();
        frame.removeView(view);
        frame.addView(view, new FrameLayout.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
        ShadowLooper.idleMainLooper();
        assertEquals(5, spanCount(view));
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-normal-mdpi")
    public void smallScreenKeepsTheDefaultSpanCount() {
        // Under the small-screen qualifiers the count stays at the default 3, even though a 2000
        // px list is wide.
        assertEquals(3, spanCount(gridAtWidth(2000)));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        DetachingRecyclerView view = new DetachingRecyclerView(Robolectric.buildActivity(Activity.class).get());
        // Two items with empty views and no binding, just enough for the view to hold an adapter.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        };
        view.setAdapter(adapter);
        show(view, 100);
        // While the view is attached, it keeps the adapter it was given.
        assertSame(adapter, view.getAdapter());
        ((ViewGroup) view.getParent()).removeView(view);
        // Removing the view from its parent takes it out of the window, and that is when its
        // adapter is cleared.
        assertNull(view.getAdapter());
    }
}
