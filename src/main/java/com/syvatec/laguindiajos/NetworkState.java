/*
 * Answers whether the device has a connected active network, using an application context stored
 * once by init. Before init, every check reports no connection.
 */
package com.syvatec.laguindiajos;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkState {
    private static Context appContext;

    private NetworkState() {
    }

    /**
     * Keeps the application context; called when the program starts.
     */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        // getSystemService can give null here, which counts as having no network.
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
