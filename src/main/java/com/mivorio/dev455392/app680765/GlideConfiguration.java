/*
 * Makes Glide prefer decoding images into 32-bit ARGB_8888 bitmaps, which keep full color and
 * alpha at four bytes per pixel; no extra components are registered.
 */
package com.mivorio.dev455392.app680765;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

@SuppressWarnings("UnusedDeclaration")
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
