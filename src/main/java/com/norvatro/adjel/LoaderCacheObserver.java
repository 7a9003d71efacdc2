package com.norvatro.adjel;

/**
 * Observer of a cache installed by the loader receiver; it reports to the receiver's service.
 */
public class LoaderCacheObserver extends ServiceCacheObserver {

    public LoaderCacheObserver(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
