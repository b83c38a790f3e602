// Stand-in for Glide's module interface (GlideModule's applyOptions), under the shortened name
// the app implements (com.bumptech.glide.d.a; in no served package).
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
