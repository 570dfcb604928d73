/*
 * Glide module that only sets the bitmap decode format for the app's image loading and registers
 * no extra components.
 */
package com.mivorio.dev445584.app1024500;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    public GlideConfiguration() {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Decodes images at four bytes per pixel, keeping full color depth and alpha.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
