package com.ixlerel.dev16586.app809315;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen and theme lookups shared by the screens and layout managers.
 */
public class ScreenUtils {

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
