package com.syvatec.laguindiajos;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services used in this process; the weak reference lets the service be freed while a
 * client still holds the binder.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check.
     */
    final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
