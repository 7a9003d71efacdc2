package com.norvatro.adjel;

import android.os.Binder;

/**
 * Binder handed to the clients bound to {@link AudioCacheService}.
 */
public class ServiceBinder extends Binder {

    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    /**
     * Get the bound service.
     * @return the service this binder wraps
     */
    public AudioCacheService getService() {
        return service;
    }
}
