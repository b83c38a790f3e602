// Stand-in for the app's ad service (not rebuilt: no ad network here).
package com.syvatec.laguindiajos;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {

    private static final AdLoader instance = new AdLoader();

    public static AdLoader getInstance() {
        return instance;
    }

    /**
     * Shows no ad: the layout stays empty.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * An interstitial was shown, hidden or skipped; with no ads there is nothing to do.
     */
    public static void onInterstitialEvent() {
    }
}
