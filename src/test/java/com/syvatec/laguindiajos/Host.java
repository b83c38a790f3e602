package com.syvatec.laguindiajos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for Audio279953 under Robolectric: binds the screen to real service
 * instances and runs every service the app starts, as the system would.
 */
public final class Host {
    /**
     * Only the thread-safety of pumping matters here: every call below runs on the test thread and
     * drives the main looper by hand.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<Audio279953> controller;
    public Audio279953 activity;
    /**
     * Keyed by class name, so one instance per service class is shared by the screen's binding,
     * the tests and every delivered start.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Grows by one per delivered start, so the first start gets id 1, as Android numbers them.
     */
    private int startId;

    /** Starts the screen the way the launcher does and runs what it starts until all is quiet. */
    public static Host start() {
        Host host = new Host();
        // Robolectric's MediaPlayer plays any source as a two-second track that is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host.service(AudioService.class, "com.syvatec.laguindiajos.audio.action.START");
        host.service(AudioCacheService.class, "com.syvatec.laguindiajos.AudioCache.action.START");
        host.controller = Robolectric.buildActivity(Audio279953.class).setup();
        host.activity = host.controller.get();
        // Runs the services the screen started during setup, so a test begins with the playlist
        // loaded and saved.
        host.pump();
        return host;
    }

    /** The live instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return (T) service;
    }

    /** Makes the service bindable with the intent the app binds it with. */
    private void service(Class<? extends Service> cls, String bindAction) {
        Intent intent = new Intent(bindAction, null, app, cls);
        // The binder comes from the same instance service(cls) returns, so a test's
        // service(AudioService.class) is the object the screen talks to.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(cls).onBind(intent));
    }

    /** Delivers every pending start to its service, then idles the main looper until quiet. */
    public void pump() {
        // Idling first lets posted main-thread work issue its starts before the queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            // A delivered start can post work or start further services, so the loop ends only
            // when a full pass leaves no pending start.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds; background tasks get up to timeoutMs. */
    public boolean pumpUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            // The condition is tested before the clock, so a condition already true returns true
            // even with a timeout of 0.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The user leaves the screen and comes back to it. */
    public void restart() {
        // The pump between stop and restart lets work issued on stop finish before the screen
        // returns.
        controller.pause().stop();
        pump();
        controller.restart().resume();
        pump();
    }

    private void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        // Starts without an explicit component cannot be mapped to a class and are dropped.
        if (component == null) {
            return;
        }
        Class<? extends Service> cls;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // An unknown service class fails the test, not the start.
            throw new AssertionError(e);
        }
        Service service = service(cls);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // The work runs on the service's own thread; wait for it, then let the service go as
            // Android does once it stops itself.
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                // Forgetting the instance makes the next start create a fresh one through
                // service(cls), as Android recreates a stopped service.
                services.remove(cls.getName());
            }
        }
    }
}
