// Stand-in for the Android support library's MenuItemCompat (not served by any registry here);
// it hands on to the platform's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    /**
     * Expands the item's action view (the refresh spinner shows).
     */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    /**
     * Collapses the item's action view (the refresh spinner hides).
     */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
