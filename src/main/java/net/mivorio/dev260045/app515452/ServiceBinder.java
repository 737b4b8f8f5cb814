package net.mivorio.dev260045.app515452;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to the components that bind to it. It holds the service weakly,
 * so a binder kept by a client after unbinding does not keep the service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * get() gives null once the service has been collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Only a weak reference is kept; the binder never holds the service strongly.
        serviceRef = new WeakReference<T>(service);
    }
}
