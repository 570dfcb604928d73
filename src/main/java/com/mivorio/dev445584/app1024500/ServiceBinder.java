package com.mivorio.dev445584.app1024500;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind: the connection takes the service itself from it. The
 * reference is weak, so a binder that outlives its service does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
