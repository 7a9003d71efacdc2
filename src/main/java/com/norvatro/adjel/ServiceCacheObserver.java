package com.norvatro.adjel;

/**
 * Broadcasts the status changes of the service's cache and passes them on to the service's
 * listener.
 */
public class ServiceCacheObserver implements CacheObserver {

    final AudioCacheService service;

    public ServiceCacheObserver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String fromUri, CacheStatus status) {
        service.broadcastStatusChange(fromUri, status);
        if (service.listener != null)
            service.listener.onStatusChange(fromUri, status);
    }
}
