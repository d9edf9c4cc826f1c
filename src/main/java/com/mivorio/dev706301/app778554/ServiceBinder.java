/*
 * Holds the service only weakly, so get() on the reference returns null once the service has been
 * collected.
 */
package com.mivorio.dev706301.app778554;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
