/*
 * For binding within one process: the client casts the IBinder it receives back to ServiceBinder
 * and reads the service object from serviceReference, as the cache test does.
 */
package com.elnovan.melbourne;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. Only a weak reference is held, so a client that keeps
 * the binder does not keep a destroyed service alive; get() then returns null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
