package net.renravan.freequran;

import android.app.Service;
import android.os.Binder;

/**
 * Binder of the app's own services: a bound client reaches the service object directly.
 */
public final class LocalBinder extends Binder {
    private final Service service;

    public LocalBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
