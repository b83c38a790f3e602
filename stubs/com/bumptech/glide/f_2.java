// Stand-in for Glide's GlideBuilder, under the shortened name the app uses
// (com.bumptech.glide.f_2; in no served package). DecodeFormat is the real one from Glide 3.7.0.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
