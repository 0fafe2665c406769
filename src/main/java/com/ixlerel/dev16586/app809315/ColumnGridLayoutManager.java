package com.ixlerel.dev16586.app809315;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Facilitates creation of grid layouts that
 * 1. Compute the span layout at runtime by favoring columns sized to fit the screen width
 * 2. Respect the minimum number of columns / default column count desired for the layout
 * 3. Don't increase the number of columns beyond the increment of the default column count
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * Returns the default when no view is attached or it has not been measured yet. In the
     * unmeasured case the count is recomputed once after layout.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        
        if (recyclerView == null) {
            return defaultSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }

        int spanCount = defaultSpanCount;
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            // This is the target column width: the screen width split into the default number of
            // columns.
            int cellSize = screenWidth / defaultSpanCount;
            
            // Iterate through potential span count values
            // Use the span count that produces the column width closest to the cell size
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = minDiff;
            // Tries at most 9 counts from the default upward, so the result is never below the
            // default and never more than default + 8. For example, with a 1200 px screen, a
            // default of 3 (cell 400) and a 2000 px view, 5 columns of 400 px are chosen.
            for (int candidateSpanCount = defaultSpanCount; candidateSpanCount < defaultSpanCount + 9; candidateSpanCount++) {
                int candidateColumnWidth = recyclerViewWidth / candidateSpanCount;
                int diff = Math.abs(candidateColumnWidth - cellSize);
                if (diff < minDiff) {
                    minDiff = diff;
                    spanCount = candidateSpanCount;
                } else if (diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }
        } else {
            spanCount = defaultSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Each reattach searches upward from the configured default, not from the last chosen
        // count.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once per registration and does not
            // fire again on the setSpanCount it causes.
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
