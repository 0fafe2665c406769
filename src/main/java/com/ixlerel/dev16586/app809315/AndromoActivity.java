package com.ixlerel.dev16586.app809315;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. Its onCreate sets the screen's layout through the setContentView()
 * hook; the screens override the hooks declared here. Nothing sends analytics: the analytics hooks
 * are only declared.
 */
public abstract class AndromoActivity extends Activity {

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set right after the platform's onCreate, so a subclass can find its views
        // once super.onCreate returns.
        setContentView();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // By default no items are inflated and the menu is still shown.
        return true;
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int color, int fgColor) {
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Tells whether a screen has a parent screen to navigate up to. */
    public static class ParentResolver {
        public boolean isReachable(Activity activity, String theme) {
            // Casts without checking, so an activity that is not an AndromoActivity throws
            // ClassCastException.
            return ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }
}
