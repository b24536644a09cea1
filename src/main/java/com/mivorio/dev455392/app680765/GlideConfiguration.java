package com.mivorio.dev455392.app680765;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

@SuppressWarnings("UnusedDeclaration")
public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // Decoded images use 4 bytes per pixel instead of a 2-byte 16-bit format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
