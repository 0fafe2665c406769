package com.ixlerel.dev16586.app809315;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Screen and theme lookups shared by the screens and layout managers.
 */
public class ScreenUtils {

    public static boolean isLargeScreen(Context context) {
        // Only the size bits of screenLayout count. XLARGE ranks above LARGE, so it counts as
        // large too.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth(Context context) {
        // Pixels of the current display metrics, so the value changes with orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The resource id that a theme attribute points at, or 0. */
    public static int resolveAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed to the final resource. 0 means the theme does not define the
        // attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The theme's primary text color. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text color, or the fallback where the theme has none. */
    public static int getSecondaryColor(Context context, int fallbackColor) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    public static int resolveColor(Context context, int attr) {
        // A fallback of 0 is a fully transparent color.
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallbackColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // The fallback applies when the attribute is absent. The TypedArray must be recycled once
        // read.
        int color = values.getColor(0, fallbackColor);
        values.recycle();
        return color;
    }
}
