/*
 * Robolectric tests for the store-link chooser, the Glide decode format, when an interstitial runs
 * its action, the playback-state receiver and the aspect-ratio image view. Store tests fake the
 * sublink string and the installed viewer apps, then read back the intent that was started.
 * Interstitial tests share the static fields of InterstitialHelperBase, so they set those fields
 * before they register the receiver.
 */
package com.syvatec.laguindiajos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreAndPiecesTest {
    /**
     * Each test gets a fresh Robolectric application, so viewers and installer names added in one
     * test do not carry over.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app context with another store sublink in its strings. */
    private Context withSublink(String sublink) {
        Resources res = app.getResources();
        // Only the sublink id is answered with the test's value; every other string id comes from
        // the real resources.
        Resources custom = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market236166_sublink ? sublink : super.getString(id);
            }
        };
        return new ContextWrapper(app) {
            // Returning the wrapper itself keeps the custom resources in effect when the code
            // under test asks for the application context.
            @Override public Context getApplicationContext() { return this; }
            @Override public Resources getResources() { return custom; }
        };
    }

    /** Installs an app whose activity views links of the scheme. */
    private void addViewer(String packageName, String scheme) {
        ComponentName viewer = new ComponentName(packageName, packageName + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The component must be known to the package manager before an intent filter can be
        // attached to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private String opened(String sublink) {
        new Market236166().runIntent(withSublink(sublink));
        // getNextStartedActivity removes the intent it returns, so each call sees only the launch
        // made by its own runIntent, or null if nothing started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void marketLinkOnAnOrdinaryDevice() {
        // With activity checking on, starting an intent that no activity resolves fails instead of
        // being recorded, so the chooser falls back to its toast.
        shadowOf(app).checkActivities(true);
        assertNull(opened("details?id=a.b"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        addViewer("org.browser", "http");
        addViewer("org.browser", "https");
        // With only a browser installed, every sublink becomes a web link; search links leave out
        // the apps segment.
        assertEquals("http://play.google.com/store/apps/details?id=a.b", opened("details?id=a.b"));
        assertEquals("http://play.google.com/store/apps/developer?id=Dev", opened("developer?id=Dev"));
        assertEquals("https://play.google.com/store/apps/dev?id=42", opened("dev?id=42"));
        assertEquals("http://play.google.com/store/search?q=x", opened("search?q=x"));

        addViewer("com.android.vending", "market");
        // Once an app handles the market scheme, the market link wins over the browser link.
        assertEquals("market://details?id=a.b", opened("details?id=a.b"));

        // Installed by another store that opens market links: that store's link.
        addViewer("org.store", "market");
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "org.store");
        // init runs again after the installer name changes, so the chooser sees org.store as this
        // app's installer.
        StoreHelper.init(app);
        assertEquals("market://dev?id=42", opened("dev?id=42"));
    }

    @Test
    public void marketLinkOnAnAmazonDevice() {
        // On an Amazon device the chooser builds Amazon store links from the package id; the extra
        // hl parameter is dropped.
        ShadowBuild.setManufacturer("Amazon");
        shadowOf(app).checkActivities(true);
        addViewer("org.browser", "http");
        assertEquals("http://www.amazon.com/gp/mas/dl/a.b", opened("details?id=a.b&hl=en"));
        addViewer("com.amazon.venezia", "amzn");
        assertEquals("amzn://apps/a.b", opened("details?id=a.b"));

        // A developer link has no Amazon form here, so nothing is started and the failure toast
        // shows.
        assertNull(opened("developer?id=Dev"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void glidePrefersArgb8888() {
        final List<DecodeFormat> formats = new ArrayList<>();
        // The builder subclass records every decode format set on it, so the assertion proves
        // exactly one call, with ARGB_8888.
        GlideBuilder builder = new GlideBuilder(app) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                formats.add(format);
                return super.setDecodeFormat(format);
            }
        };
        new GlideConfiguration().applyOptions(app, builder);
        assertEquals(List.of(DecodeFormat.PREFER_ARGB_8888), formats);
    }

    /**
     * Fixes the ad state and whether loading succeeds, and logs each load attempt, so the tests
     * see the order of load and action.
     */
    static class TestInterstitial extends InterstitialHelperBase {
        final int state;
        final boolean loads;
        final List<String> log;

        TestInterstitial(int state, boolean loads, List<String> log) {
            this.state = state; this.loads = loads; this.log = log;
        }

        @Override protected int getState() { return state; }
        @Override protected boolean canShow(Activity activity) { return true; }
        @Override protected boolean isLoaded() { return loads; }
        @Override protected boolean tryLoad(Activity activity) { log.add("load"); return loads; }
        @Override protected void release() { }
    }

    @Test
    public void interstitialRunsTheActionOnce() {
        List<String> log = new ArrayList<>();
        Runnable action = () -> log.add("action");
        // In the BEFORE_SHOW state the action runs first and the load follows.
        new TestInterstitial(AdState.BEFORE_SHOW, true, log).show(null, action);
        assertEquals(List.of("action", "load"), log);

        log.clear();
        TestInterstitial failing = new TestInterstitial(AdState.ON_STOP, false, log);
        // A load that fails makes show report false; by the first onStopped the action has run
        // once, after the load.
        assertFalse(failing.show(null, action));
        failing.onStopped();
        assertEquals(List.of("load", "action"), log);

        log.clear();
        TestInterstitial onStop = new TestInterstitial(AdState.ON_STOP, true, log);
        onStop.show(null, action);
        assertEquals(List.of("load"), log);
        // Repeated onStopped and a later onDestroyed must not run the action a second time.
        onStop.onStopped();
        onStop.onStopped();
        onStop.onDestroyed();
        assertEquals(List.of("load", "action"), log);
    }

    private void sendState(String state, AudioItem item) {
        // The broadcast carries the default category and the state and item extras; idling the
        // main looper delivers it before the method returns.
        app.sendBroadcast(new Intent("com.syvatec.laguindiajos.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.syvatec.laguindiajos.extra.STATE", state).putExtra("com.syvatec.laguindiajos.extra.CURRENT_ITEM", item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialReceiverKeepsTheFirstPausedItem() {
        AudioItem first = new AudioItem("track1.ogg", "First", "", AudioItem.Type.ASSET);
        // The static fields are set here so the result does not depend on what an earlier test
        // left in them.
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingItem = true;
        InterstitialHelperBase.registerReceiver(app);
        // Only this app's broadcasts reach it, and a missing or unknown state is ignored.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, shadowOf(app).getRegisteredReceivers().get(0).flags & Context.RECEIVER_NOT_EXPORTED);
        sendState(null, first);
        sendState("Buffering", first);
        sendState("Playing", new AudioItem("track3.ogg", "Playing", "", AudioItem.Type.ASSET));
        // A null state, Buffering and Playing all leave the item unset.
        assertNull(InterstitialHelperBase.currentItem);
        sendState("Paused", first);
        // After the first Paused item is taken, awaitingItem is false, so this second Paused
        // broadcast does not replace it.
        sendState("Paused", new AudioItem("track2.ogg", "Second", "", AudioItem.Type.ASSET));
        InterstitialHelperBase.unregisterReceiver(app);
        assertEquals(first, InterstitialHelperBase.currentItem);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }

    /** The measured size of a 200x100 image with the adjust flags, in a 400x400 parent named (or not) as its limit. */
    private List<Integer> measure(String adjust, boolean namedParent, int width, int widthMode, int height, int heightMode) {
        // The view limits itself by the parent named in parentId, at half that parent's width,
        // with the adjust flags given by the caller.
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        FrameLayout parent = new FrameLayout(app);
        // NO_ID makes the parent fail to match parentId, so no width limit applies.
        parent.setId(namedParent ? R.id.recycler : View.NO_ID);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        parent.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return List.of(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFollowsItsImage() {
        int exactly = View.MeasureSpec.EXACTLY, atMost = View.MeasureSpec.AT_MOST;
        // Width 300 exactly with a 2:1 image gives height 300 / 2 = 150 within the 1000 limit.
        assertEquals(List.of(300, 150), measure("height", false, 300, exactly, 1000, atMost));
        // Height 50 exactly gives width 50 * 2 = 100, within the 1000 limit.
        assertEquals(List.of(100, 50), measure("width", false, 1000, atMost, 50, exactly));
        // Both sides may adjust: width takes its 300 limit, and height follows as 150, below its
        // own 300 limit.
        assertEquals(List.of(300, 150), measure("height|width", false, 300, atMost, 300, atMost));
        // Half the named parent's 400 wide limits the width to 200.
        assertEquals(List.of(200, 100), measure("height|width", true, 300, atMost, 300, atMost));
    }
}
