/*
 * Base for interstitial ad helpers that run a caller's deferred action at the lifecycle point that
 * getState selects (before show, after show, on stop, or on stop or destroy), and report each step
 * to AdLoader. show stores the action and calls tryLoad; subclasses later call onStopped or
 * onDestroyed to run it. pendingAction is cleared after it runs, so the action runs at most once
 * per show. Static fields also hold one shared audio broadcast receiver that captures the current
 * audio item on pause while awaitingItem is set.
 */
package com.syvatec.laguindiajos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static Context appContext;
    boolean enabled = true;

    static boolean registered;
    private static AudioServiceReceiver audioReceiver;
    /**
     * Set by the receiver only while awaitingItem is true, and the receiver then clears
     * awaitingItem, so only the first pause after the flag is raised is captured.
     */
    static AudioItem currentItem;
    static boolean awaitingItem;

    static void registerReceiver(Context context) {
        // The null check makes repeated registration a no-op, so only one receiver instance is
        // ever registered at a time; it takes only this app's broadcasts.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.syvatec.laguindiajos.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            AudioCacheService.registerAppReceiver(context, audioReceiver, filter);
        }
    }

    /**
     * The field is cleared even when unregistering throws, so a later registerReceiver call builds
     * and registers a fresh receiver.
     */
    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    private Runnable pendingAction;

    /**
     * Clearing after run means that, of show, onStopped and onDestroyed, only the first to reach
     * the action runs it.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();
    protected abstract boolean canShow(Activity activity);

    /**
     * Returns tryLoad's result. Example: with BEFORE_SHOW and a failed load, the action runs once
     * before tryLoad, the second runPendingAction finds it null, and AdLoader is notified twice.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        if (getState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialEvent();
        }

        boolean loaded = tryLoad(activity);

        // A failed load runs the action at once whatever the state, so the caller's action never
        // waits on an ad that is not showing.
        if (!loaded || getState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialEvent();
        }

        return loaded;
    }

    protected abstract boolean isLoaded();
    protected abstract boolean tryLoad(Activity activity);
    protected abstract void release();
    protected void onHide() {}

    /**
     * With ON_STOP_OR_DESTROY the action runs at whichever of stop or destroy comes first;
     * AdLoader is notified on every stop regardless of state.
     */
    protected final void onStopped() {
        if (getState() == AdState.ON_STOP || getState() == AdState.ON_STOP_OR_DESTROY) {
            runPendingAction();
        }

        AdLoader.onInterstitialEvent();
    }

    protected final void onDestroyed() {
        if (getState() == AdState.ON_STOP_OR_DESTROY) {
            runPendingAction();
        }

        AdLoader.onInterstitialEvent();
    }

    /**
     * Stores the current audio item when playback is paused while an item is awaited
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.syvatec.laguindiajos.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            String stateName = intent.getStringExtra("com.syvatec.laguindiajos.extra.STATE");

            // A missing extra, or one that names no PlaybackState constant, is ignored.
            AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateName);
            if (state == null) {
                return;
            }
            switch (state) {
                // Only a pause is acted on; the item is read from the same broadcast that carries
                // the state.
                case Paused:
                    if (awaitingItem) {
                        currentItem = intent.getParcelableExtra("com.syvatec.laguindiajos.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
