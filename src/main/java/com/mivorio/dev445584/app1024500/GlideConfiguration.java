package com.mivorio.dev445584.app1024500;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    public GlideConfiguration() {
    }

    @Override
    public void a(GlideBuilder builder) {
        // ARGB_8888 keeps 8 bits for each of alpha, red, green and blue, which is 4 bytes per
        // pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
