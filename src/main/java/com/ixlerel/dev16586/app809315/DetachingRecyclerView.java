/*
 * RecyclerView that swaps its adapter for null each time it is detached from a window, passing
 * true so the views it already holds are removed and recycled rather than kept.
 */
package com.ixlerel.dev16586.app809315;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter once the view has left the window
        swapAdapter(null, true);
    }
}
