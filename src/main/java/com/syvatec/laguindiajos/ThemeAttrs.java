/*
 * Reads values from a context's theme: resource ids, colours, the primary text colour and the
 * disabled alpha. It can also wrap a context in another theme.
 */
package com.syvatec.laguindiajos;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /**
     * The resource id the theme gives the attribute, or 0 when it gives none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references, so an attribute pointing at a
        // resource yields that resource's id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // A missing attribute gives 0, which as an ARGB colour is fully transparent black.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryTextColor(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /**
     * The colour at the theme's disabled alpha.
     */
    static int getDisabledColor(Context context, int color) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 is used when the theme gives no disabledAlpha.
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        // For example, an opaque colour (alpha 255) with disabledAlpha 0.5 gets alpha
        // Math.round(127.5) = 128, while red, green and blue are unchanged.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
