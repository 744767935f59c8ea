/*
 * Gives bound clients of a local service a direct reference to the service.
 */
package com.mivorio.dev353832.app746232;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Held weakly, so the binder does not keep the service alive. get() can return null once the
     * service has been collected.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
