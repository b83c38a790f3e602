/*
 * Asks Glide to prefer ARGB_8888 decoding, which keeps an alpha channel at four bytes per pixel.
 */
package com.syvatec.laguindiajos;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/*
 * Sets Glide's preferred decode format to ARGB_8888.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * No custom components are registered, so Glide keeps its default ones.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
