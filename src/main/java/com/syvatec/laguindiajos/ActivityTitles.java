package com.syvatec.laguindiajos;

import android.content.Context;
import android.content.res.Resources;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title string "<Class>_activity_title" of the activity at that index of
     * activity_000_classes, or "" when there is none.
     */
    static String getTitle(Context context, int index) {
        Resources res = context.getResources();
        String[] classes = res.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        // getIdentifier looks the name up at run time and gives 0 when the package has no string
        // of that name.
        int id = res.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? res.getString(id) : "";
    }
}
