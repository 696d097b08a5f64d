/*
 * Lets a bound client reach the service object without holding it strongly. Clients call
 * serviceReference.get() and must expect null once the service has been collected.
 */
package com.meldelia.szitti;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: a weak reference to the service itself, so a
 * client that outlives the service does not keep it in memory.
 */
public class ServiceBinder<T> extends Binder {
    /** The bound service; cleared once the service is gone. */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
