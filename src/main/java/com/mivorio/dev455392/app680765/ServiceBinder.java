package com.mivorio.dev455392.app680765;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands its clients; serviceRef.get() is the service. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
