// Stand-in for the Android support library's MenuItemCompat, under the shortened name the app
// calls (android.support.v4.view.g; not served by any registry here).
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    /**
     * Expands the item's action view (the refresh spinner shows).
     */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /**
     * Collapses the item's action view (the refresh spinner hides).
     */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
