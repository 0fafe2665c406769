/*
 * Stand-in for the app's ad service, which is not rebuilt here: it shows no ad and leaves the
 * content-ad layout hidden.
 */
package com.ixlerel.dev16586.app809315;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {

    public static void showContentAd(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) contentAdLayout.setVisibility(View.GONE);
    }

    public static void onActivityRestart() {
    }
}
