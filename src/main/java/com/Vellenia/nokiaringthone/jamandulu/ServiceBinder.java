/*
 * Clients reach the service through serviceReference.get(), which returns null once the service
 * has been collected, so every caller must check the result.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; it holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
