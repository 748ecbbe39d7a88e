package com.mivorio.dev442089.app485010;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer full 32-bit ARGB bitmaps over lower-memory formats.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
