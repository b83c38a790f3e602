/*
 * Opens the store page named by the Market236166_sublink string resource, picking the store
 * through StoreHelper. Amazon uses an app id derived from the sublink, an alternative store uses a
 * link resolved from it, and otherwise Google Play links are built from it. Each path hands
 * openLink a primary link and a web fallback; the alternative path passes the same link for both.
 */
package com.syvatec.laguindiajos;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

/**
 * Opens a market link in the Amazon appstore, another store or Google Play
 */

public class Market236166 {

    public void runIntent(Context context) {
        Resources res = context.getApplicationContext().getResources();
        String sublink = res.getString(R.string.Market236166_sublink);

        if (StoreHelper.isAmazonStore()) {

            String appId = StoreHelper.getAmazonAppId(sublink);

            // An empty id means no Amazon id came from the sublink, so a toast reports failure
            // instead of opening anything.
            if (appId.length() > 0) {
                StoreHelper.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (StoreHelper.isAlternativeStore()) {
            String appId = StoreHelper.resolveStoreLink(context, sublink);

            // A null or empty result opens nothing and, unlike the Amazon path, shows no message.
            if (appId != null && !appId.equals("")) {
                StoreHelper.openLink(context, appId, appId);
            }
        }
        else {
            String uriSuffix = sublink;

            String httpLink;

            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                httpLink = "http://play.google.com/store/apps/" + uriSuffix;
            }
            else if (sublink.startsWith("dev?")) {
                httpLink = "https://play.google.com/store/apps/" + uriSuffix;
            }
            else {
                httpLink = "http://play.google.com/store/" + uriSuffix;
            }

            StoreHelper.openLink(context, "market://" + uriSuffix, httpLink);
        }
    }
}
