package com.norvatro.adjel;

/**
 * Receives the outcome of a {@link FileDeleteTask} for one cache item of the service.
 */
public class DeleteCallback {

    private final AudioCacheService service;
    private final String fromUri;
    private final String path;

    public DeleteCallback(AudioCacheService service, String fromUri, String path) {
        this.service = service;
        this.fromUri = fromUri;
        this.path = path;
    }

    /**
     * Reset the item to unflagged READY and broadcast DELETED, or broadcast an error for the path.
     * The service's own CacheStore methods are used, which do nothing once it is destroyed.
     * @param deleted true if the file was deleted
     */
    public void onDeleted(boolean deleted) {
        if (deleted) {
            service.setFlag(fromUri, false);
            service.setStatus(fromUri, CacheStatus.READY);
            service.broadcastDeleted(fromUri, path);
        } else {
            service.broadcastFileError(path);
        }
    }
}
