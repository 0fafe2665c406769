package com.ixlerel.dev16586.app809315;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to in-process clients; it holds the service weakly so a bound client does not
 * keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service is collected, so callers must check before use.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
