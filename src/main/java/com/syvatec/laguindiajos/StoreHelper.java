package com.syvatec.laguindiajos;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Tells which app store the device uses and opens store links.
 */
final class StoreHelper {

    /**
     * Null until init; the application context holds no activity.
     */
    private static Context appContext;

    private StoreHelper() {
    }

    /**
     * Keeps the application context, so the store can be told from the app's installer.
     */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Amazon's Fire devices name Amazon as their maker.
     */
    static boolean isAmazonStore() {
        // Exact, case-sensitive match on the maker name.
        return "Amazon".equals(Build.MANUFACTURER);
    }

    /**
     * True when the app was installed by a store other than Google Play that opens market links
     * itself; false before init or when installed by hand.
     */
    static boolean isAlternativeStore() {
        String installer = getInstaller();
        // appContext is set here, as getInstaller returns null before init.
        return installer != null && !installer.equals("com.android.vending") && !isAmazonStore()
                && opensLink(appContext, installer, "market://details?id=" + appContext.getPackageName());
    }

    private static String getInstaller() {
        if (appContext == null) {
            return null;
        }
        try {
            // Throws IllegalArgumentException when no installed package has this name.
            return appContext.getPackageManager().getInstallerPackageName(appContext.getPackageName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The app id of a details?id=... sublink; "" when the sublink names no app.
     */
    static String getAmazonAppId(String sublink) {
        // "details?id=a.b" gives "a.b"; "details?x=1" and "search?q=a" give "".
        if (sublink != null && sublink.startsWith("details?")) {
            String appId = Uri.parse("market://" + sublink).getQueryParameter("id");
            if (appId != null) {
                return appId;
            }
        }
        return "";
    }

    /**
     * The market link of the sublink when the installing store can open it, else "".
     */
    static String resolveStoreLink(Context context, String sublink) {
        String installer = getInstaller();
        String link = "market://" + sublink;
        // No installer, as after a hand install, gives "" too.
        return installer != null && opensLink(context, installer, link) ? link : "";
    }

    private static boolean opensLink(Context context, String packageName, String link) {
        // setPackage limits the match to the installer's own activities.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(packageName);
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Opens the link; when no app takes it, the fallback link; else a toast says so.
     */
    static void openLink(Context context, String link, String fallbackLink) {
        // The fallback is tried only when the first link finds no activity.
        if (!startView(context, link) && !startView(context, fallbackLink)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Outside an activity a new task is needed to start one.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
