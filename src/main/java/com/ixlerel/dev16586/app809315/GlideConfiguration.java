/*
 * Glide module that asks Glide to prefer 32-bit ARGB_8888 when decoding bitmaps, trading memory
 * for colour quality; registerComponents is left empty, so it adds no custom components.
 */
package com.ixlerel.dev16586.app809315;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
