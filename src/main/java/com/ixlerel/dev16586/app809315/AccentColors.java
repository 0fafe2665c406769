package com.ixlerel.dev16586.app809315;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The app's accent color and the label that goes with it.
 */
public class AccentColors {

    public static int getColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        // With no accent color in the theme this returns -1, which is also opaque white.
        int color = values.getColor(0, -1);
        // The typed array must be recycled once the value is read.
        values.recycle();
        return color;
    }

    /** The app's label, the text that stands for the app where no track can be named. */
    public static String getLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
