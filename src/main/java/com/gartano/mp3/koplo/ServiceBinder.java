/*
 * Holds the service only weakly, so a binder that is kept around does not keep a destroyed service
 * reachable; get() returns null once the service is collected.
 */
package com.gartano.mp3.koplo;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; the bound activity reaches the service through it.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
