/*
 * Glide module that makes bitmaps decode as ARGB_8888, full 32-bit colour at more memory per
 * pixel; registerComponents adds nothing.
 */
package com.mivorio.dev677982.app691412;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat( DecodeFormat.PREFER_ARGB_8888 );
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
