package com.norvatro.adjel;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * This service can download audio files and store all the corresponding information in its own
 * cache.
 * Cache of this service is composed of {@link CacheItem}s. URI strings are used as keys for
 * mapping these cache items.
 *
 * To download a file, an Intent should be created with specifying the
 * "com.norvatro.adjel.AudioCache.action.DOWNLOAD" action. URI string of the source file should
 * be given as an extra value with the key "com.norvatro.adjel.extra.FROM_URI". Also an extra
 * boolean value with the "com.norvatro.adjel.extra.OVERWRITE" key can be used to force the
 * downloader to re-download previously downloaded files.
 *
 * To delete a file from cache, an Intent should be created with specifying the
 * "com.norvatro.adjel.AudioCache.action.DELETE" action. URI string of the source file should
 * be given as an extra value with the key "com.norvatro.adjel.extra.FROM_URI".
 *
 * To load previous cache contents, an Intent should be created with specifying the
 * "com.norvatro.adjel.AudioCache.action.LOAD_CACHE" action. If the file name is not specified in
 * extra fields with the key "com.norvatro.adjel.extra.FILENAME", cache contents will be loaded
 * from "com.norvatro.adjel_cache.dat".
 *
 * To save current cache contents, an Intent should be created with specifying the
 * "com.norvatro.adjel.AudioCache.action.SAVE_CACHE" action. If the file name is not specified in
 * extra fields with the key "com.norvatro.adjel.extra.FILENAME", cache contents will be saved
 * into "com.norvatro.adjel_cache.dat".
 *
 * Results of these operations are broadcasted to all receivers with different
 * "com.norvatro.adjel.AudioCache.broadcast.*" actions.
 * Receivers should specify which action they will receive in a {@link IntentFilter}.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Store that every CacheStore method here delegates to. It is null after onDestroy and is
     * replaced wholesale when the loader receiver delivers a loaded cache.
     */
    CacheStore cache;
    CacheObserver listener;
    /**
     * Name of the save in flight. saveCache ignores a second request for this same name until the
     * saver receiver clears it.
     */
    String savingFilename;
    /**
     * Name of the load in flight. startLoading ignores a repeat request for it, and the loader
     * receiver acts only on results carrying this name.
     */
    String loadingFilename;
    /**
     * File the current cache came from. onDestroy saves back to it. While it is empty, switchCache
     * loads directly without saving first.
     */
    String loadedFilename = "";
    /**
     * File to load once the save of loadedFilename finishes, succeeds or not. An empty string
     * means no switch is waiting.
     */
    String pendingFilename = "";
    boolean saving;
    boolean loading;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private final Handler handler = new Handler();

    /**
     * Starts with a fresh map so the getters work before onCreate runs.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    /**
     * Hands the whole cache to AudioCacheSaver. The request is dropped for a null or empty name,
     * with no cache, or when a save to the same name is already running. A save to another name
     * still starts and takes over savingFilename, so only its result is matched later.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            // The cast holds because the constructor, onCreate and the loader receiver only ever
            // install AudioCacheMap instances.
            i.putExtra("com.norvatro.adjel.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            i.putExtra("com.norvatro.adjel.extra.FILENAME", filename);
            saving = true;
            savingFilename = filename;
            startService(i);
        }
    }

    /**
     * Every broadcast below carries CATEGORY_DEFAULT, so a receiver's IntentFilter must add that
     * category or it won't match. The error broadcasts key the file as FILE, while SAVED, LOADED
     * and CANCELLED use FILENAME.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent i = new Intent();
        i.setAction("com.norvatro.adjel.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.norvatro.adjel.extra.ERROR_MESSAGE", message);
        i.putExtra("com.norvatro.adjel.extra.FILE", fromUri);
        sendBroadcast(i);
    }
    /**
     * Uses the same ERROR action as the others, with an empty FILE and no message, so it names no
     * particular file.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.norvatro.adjel.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.norvatro.adjel.extra.FILE", "");
        sendBroadcast(i);
    }

    final void broadcastFileError(String filename) {
        Intent i = new Intent();
        i.setAction("com.norvatro.adjel.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.norvatro.adjel.extra.FILE", filename);
        sendBroadcast(i);
    }
    /**
     * The status travels as its enum name; receivers turn it back with CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String fromUri, CacheStatus status) {
        Intent i = new Intent();
        i.setAction("com.norvatro.adjel.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.norvatro.adjel.extra.STATUS", status.name());
        i.putExtra("com.norvatro.adjel.extra.FILE", fromUri);
        sendBroadcast(i);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.norvatro.adjel.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.norvatro.adjel.extra.FROM_URI", fromUri);
        i.putExtra("com.norvatro.adjel.extra.TO_PATH", toPath);
        sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent i = new Intent();
        i.setAction("com.norvatro.adjel.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.norvatro.adjel.extra.FROM_URI", fromUri);
        i.putExtra("com.norvatro.adjel.extra.TO_PATH", toPath);
        i.putExtra("com.norvatro.adjel.extra.AUTOPLAY", autoPlay);
        sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.norvatro.adjel.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.norvatro.adjel.extra.FROM_URI", fromUri);
        i.putExtra("com.norvatro.adjel.extra.TO_PATH", toPath);
        sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.norvatro.adjel.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.norvatro.adjel.extra.FILENAME", filename);
        sendBroadcast(i);
    }

    final void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.norvatro.adjel.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.norvatro.adjel.extra.FILENAME", filename);
        sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.norvatro.adjel.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.norvatro.adjel.extra.FILENAME", filename);
        sendBroadcast(i);
    }
    /**
     * Same guard as saveCache. If this file was the pending switch target, it is cleared so a
     * later save result doesn't start it a second time.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.norvatro.adjel.extra.FILENAME", filename);
            loading = true;
            loadingFilename = filename;
            startService(i);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Return a binder for accessing this service.
     * @return a binder bound to this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder(this);
    }

    /**
     * Initialize class members.
     * Register downloader, saver and loader receivers.
     */
    @Override
    public void onCreate() {
        // Only a missing cache or the shared EMPTY placeholder is replaced, so the observer is
        // never attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new ServiceCacheObserver(this));

        // Each receiver is registered only while its field is null, which keeps repeated onCreate
        // calls from registering twice.
        if (downloaderReceiver == null) {
            IntentFilter i = new IntentFilter("com.norvatro.adjel.FileDownloader.broadcast.DOWNLOADED");
            i.addAction("com.norvatro.adjel.FileDownloader.broadcast.DOWNLOADING");
            i.addAction("com.norvatro.adjel.FileDownloader.broadcast.CANCELLED");
            i.addAction("com.norvatro.adjel.FileDownloader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            registerReceiver(downloaderReceiver, i);
        }

        if (saverReceiver == null) {
            IntentFilter i = new IntentFilter("com.norvatro.adjel.AudioCacheSaver.broadcast.SAVED");
            i.addAction("com.norvatro.adjel.AudioCacheSaver.broadcast.CANCELLED");
            i.addAction("com.norvatro.adjel.AudioCacheSaver.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            registerReceiver(saverReceiver, i);
            // Results of a save started before this receiver existed can't be matched, so the
            // in-flight state starts clean.
            saving = false;
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter i = new IntentFilter("com.norvatro.adjel.AudioCacheLoader.broadcast.LOADED");
            i.addAction("com.norvatro.adjel.AudioCacheLoader.broadcast.CANCELLED");
            i.addAction("com.norvatro.adjel.AudioCacheLoader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            registerReceiver(loaderReceiver, i);
            loading = false;
            loadingFilename = "";
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results of the final save below are never handled here.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFilename before saveCache means the same-name guard can't suppress
            // the final save of loadedFilename.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        saveCache(loadedFilename);
        // The listener is detached before the cache is dropped. After this, every CacheStore
        // method returns its empty default.
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    /**
     * Never unbound from this service.
     * @return always true
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START and SET_ITEM do nothing beyond starting the service. Unknown actions are ignored
        // the same way.
        if (action.equals("com.norvatro.adjel.AudioCache.action.START")) {
        } else if (action.equals("com.norvatro.adjel.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.norvatro.adjel.extra.FILENAME");
            // A null or empty FILENAME falls back to the default cache file, for both saving and
            // loading.
            if (filename == null || filename.length() == 0)
                filename = "com.norvatro.adjel_cache.dat";
            saveCache(filename);
        } else if (action.equals("com.norvatro.adjel.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.norvatro.adjel.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.norvatro.adjel_cache.dat";
            startLoading(filename);
        } else if (action.equals("com.norvatro.adjel.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.norvatro.adjel.AudioCache.action.DOWNLOAD")) {
            downloadFile(intent.getStringExtra("com.norvatro.adjel.extra.FROM_URI"),
                    intent.getBooleanExtra("com.norvatro.adjel.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.norvatro.adjel.extra.AUTOPLAY", false));
        } else if (action.equals("com.norvatro.adjel.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.norvatro.adjel.extra.FROM_URI"));
        }

        // Not restarted after being killed, unless start requests are still waiting.
        return START_NOT_STICKY;
    }

    /**
     * Get the {@link CacheItem} corresponding to given URI string.
     * @param fromUri URI string to find its corresponding item
     * @return a cache item, or an empty item if there is no cache
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        // These CacheStore methods delegate to cache. When it is null they return an empty item,
        // false, NONE or an empty string, or do nothing.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Check whether the cache map contains an item corresponding to given URI string.
     * @param fromUri is a URI string to find its corresponding item
     * @return true if an item found, otherwise false
     */
    @Override
    public final boolean containsItem(String fromUri) {
        return cache != null ? cache.containsItem(fromUri) : false;
    }

    /**
     * Check whether the cache has an item for the given URI string.
     * @param fromUri a URI string
     * @return the cache's answer, or false if there is no cache
     */
    @Override
    public final boolean hasItem(String fromUri) {
        return cache != null ? cache.hasItem(fromUri) : false;
    }

    @Override
    public final CacheStatus getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getDisplayName(String fromUri) {
        return cache != null ? cache.getDisplayName(fromUri) : "";
    }

    @Override
    public final void setFlag(String fromUri, boolean flag) {
        if (cache != null)
            cache.setFlag(fromUri, flag);
    }

    @Override
    public final String generatePath(String fromUri) {
        return cache != null ? cache.generatePath(fromUri) : "";
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    /**
     * Set the status of the cache item mapped with given URI string.
     * For more information please see {@link AudioCacheService#setItemStatus(String, int, CacheStatus)}
     * @param fromUri an URI string
     * @param status the new status
     */
    @Override
    public final void setStatus(String fromUri, CacheStatus status) {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    @Override
    public final void setItemStatus(String fromUri, int requestId, CacheStatus status) {
        if (cache != null)
            cache.setItemStatus(fromUri, requestId, status);
    }

    /**
     * Set the file path of the cache item mapped with given URI string.
     * For more information please see {@link AudioCacheService#setItemStatus(String, int, CacheStatus)}
     * @param fromUri an URI string
     * @param toPath an external storage file path
     */
    @Override
    public final void setFilePath(String fromUri, String toPath) {
        if (cache != null)
            cache.setFilePath(fromUri, toPath);
    }

    /**
     * Set the size of the cache item mapped with given URI string.
     * For more information please see {@link AudioCacheService#setItemStatus(String, int, CacheStatus)}
     * @param fromUri an URI string
     * @param size the size to store
     */
    @Override
    public final void setSize(String fromUri, int size) {
        if (cache != null)
            cache.setSize(fromUri, size);
    }

    /**
     * Set the observer of this service.
     * @param listener the observer to keep
     */
    @Override
    public final void setListener(CacheObserver listener) {
        // Kept on the service only and not passed to cache, whose observer is the one set in
        // onCreate or by the loader receiver.
        this.listener = listener;
    }

    /**
     * Switch to the cache stored in the given file. A loaded cache is saved first and the given
     * file is loaded after that.
     * @param filename name of the cache file to switch to
     */
    public final void switchCache(String filename) {
        // Example: with "a.dat" loaded, switching to "b.dat" marks b pending and saves a. The
        // saver receiver then loads b whether that save succeeds, is cancelled or fails. Switching
        // to the loaded file only clears any pending switch.
        if (filename != null && filename.length() > 0) {
            if (loadedFilename == null || loadedFilename.length() == 0)
                startLoading(filename);
            else {
                if (!filename.equals(loadedFilename)) {
                    pendingFilename = filename;
                    saveCache(loadedFilename);
                }
                else {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Send an intent to FileDownloader service to cancel the download operation
     * originated from the specified URI string.
     * @param fromUri an URI string which is lastly used to begin downloading
     */
    public final void cancelDownload(String fromUri) {
        // Only a DOWNLOADING item gets a CANCEL request; other statuses send nothing.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheStatus.QUEUED) {

            } else if (status == CacheStatus.DOWNLOADING) {
                Intent i = new Intent("com.norvatro.adjel.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                i.putExtra("com.norvatro.adjel.extra.FROM_URI", fromUri);
                startService(i);
            }
        }
    }

    /**
     * Send an intent to FileDownloader service to download an external file and copy it into
     * application's cache directory.
     * @param fromUri an URI string which is being used as a key of the cache
     * @param overwrite indicates how to decide existency of the source file. If it is true, then
     *                  file won't be checked for its existence
     * @param autoPlay passed on with the broadcasts about the downloaded file
     * @return true if operation could be done, otherwise false
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay) {
        if (cache == null || fromUri == null || fromUri.length() == 0)
            return false;

        // The cache check comes before the connectivity check, so a file already on disk is
        // reported even when offline. ALREADY_IN_CACHE carries the same FROM_URI, TO_PATH and
        // AUTOPLAY extras as DOWNLOADED. If the stored path no longer exists, the item is fetched
        // again.
        if (!overwrite && cache.hasItem(fromUri)) {
            String path = cache.getFilePath(fromUri);
            if (new File(path).exists()) {
                cache.setStatus(fromUri, CacheStatus.READY);
                Intent i = new Intent();
                i.setAction("com.norvatro.adjel.AudioCache.broadcast.ALREADY_IN_CACHE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.norvatro.adjel.extra.FROM_URI", fromUri);
                i.putExtra("com.norvatro.adjel.extra.TO_PATH", path);
                i.putExtra("com.norvatro.adjel.extra.AUTOPLAY", autoPlay);
                sendBroadcast(i);

                return true;
            }
        }
        if (!ConnectivityChecker.isConnected())
            return false;

        cache.setStatus(fromUri, CacheStatus.QUEUED);
        // The result is ignored; a directory that already exists is fine.
        new File(cache.getCacheDirPath()).mkdirs();
        String path = cache.generatePath(fromUri);
        cache.setFilePath(fromUri, path);
        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.norvatro.adjel.extra.FROM_URI", fromUri);
        i.putExtra("com.norvatro.adjel.extra.TO_PATH", cache.getFilePath(fromUri));
        i.putExtra("com.norvatro.adjel.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.norvatro.adjel.extra.AUTOPLAY", autoPlay);
        // The caller's overwrite flag only bypasses the cache check above; the downloader is
        // always told not to overwrite.
        i.putExtra("com.norvatro.adjel.extra.OVERWRITE", false);
        ArrayList<String> bannedTypes = new ArrayList<>();
        bannedTypes.add("text/html");
        i.putStringArrayListExtra("com.norvatro.adjel.extra.UNACCEPTABLE_MIME_TYPES", bannedTypes);
        startService(i);

        return true;
    }

    /**
     * Delete the downloaded file from external storage.
     * @param fromUri an URI string which is being used as a key of the cache
     * @return true if operation could be done, otherwise false
     */
    public final boolean deleteItem(String fromUri) {
        // Returns false when the URI has no item. The deletion is local, so no network is needed.
        if (cache == null || fromUri == null || fromUri.length() == 0 || !cache.hasItem(fromUri))
            return false;

        String path = cache.getFilePath(fromUri);
        // An empty stored path still returns true without changing anything. An existing file is
        // deleted asynchronously and DeleteCallback receives the result. A file already gone
        // resets the item at once to unflagged READY.
        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists())
                new FileDeleteTask(new DeleteCallback(this, fromUri, path)).execute(path);
            else {
                cache.setFlag(fromUri, false);
                cache.setStatus(fromUri, CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * This receiver handles the broadcast intents coming from {@link FileDownloader} class.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Reads the service's cache directly; it is unregistered in onDestroy before the cache
         * becomes null.
         */
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norvatro.adjel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.norvatro.adjel.extra.FROM_URI");
                // Events for URIs with no cache item are ignored, such as items missing from a
                // cache switched in mid-download.
                if (uri != null && uri.length() > 0 && service.cache.containsItem(uri)) {
                    String path = intent.getStringExtra("com.norvatro.adjel.extra.TO_PATH");
                    service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(uri, path);
                }
            }
            if ("com.norvatro.adjel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.norvatro.adjel.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.containsItem(uri)) {
                    String path = intent.getStringExtra("com.norvatro.adjel.extra.TO_PATH");
                    // The item is flagged as holding a downloaded file before its status moves to
                    // DOWNLOADED.
                    service.cache.setFlag(uri, true);
                    service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.norvatro.adjel.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(uri, path, autoPlay);
                }
            }
            else if ("com.norvatro.adjel.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.norvatro.adjel.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.containsItem(uri)) {
                    // A cancellation only updates the status; no broadcast is sent to clients.
                    service.cache.setStatus(uri, CacheStatus.CANCELLED);
                }
            }
            else if ("com.norvatro.adjel.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.norvatro.adjel.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.containsItem(uri)) {
                    service.cache.setStatus(uri, CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.norvatro.adjel.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        service.broadcastErrorMessage(uri, message);
                    else
                        service.broadcastError();
                }
            }
        }
    }

    /**
     * This receiver handles the broadcast intents coming from {@link AudioCacheSaver} class.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Reads and writes the service's package-private save state directly.
         */
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norvatro.adjel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.norvatro.adjel.extra.FILENAME");

                // Only the save in flight is matched. The pending load is started on saved, cancelled
                // and error alike, so a switch still reaches its target file even when saving the old
                // one fails.
                if (filename != null && filename.equals(service.savingFilename)) {
                    service.broadcastSaved(filename);
                    service.saving = false;
                    service.savingFilename = "";

                    // startLoading clears pendingFilename itself when it matches; this clears it even
                    // when that load was skipped as already running.
                    if (service.pendingFilename != null && service.pendingFilename.length() > 0) {
                        service.startLoading(service.pendingFilename);
                        service.pendingFilename = "";
                    }
                }
            }
            else if ("com.norvatro.adjel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norvatro.adjel.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFilename)) {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFilename = "";

                    if (service.pendingFilename != null && service.pendingFilename.length() > 0) {
                        service.startLoading(service.pendingFilename);
                        service.pendingFilename = "";
                    }
                }
            }
            else if ("com.norvatro.adjel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norvatro.adjel.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFilename)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFilename = "";

                    if (service.pendingFilename != null && service.pendingFilename.length() > 0) {
                        service.startLoading(service.pendingFilename);
                        service.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * This receiver handles the broadcast intents coming from {@link AudioCacheLoader} class.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Reads and writes the service's package-private load state directly.
         */
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norvatro.adjel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.norvatro.adjel.extra.FILENAME");
                // Only a result for the load in flight is used; stale results from an earlier load
                // are dropped.
                if (filename != null && filename.equals(service.loadingFilename)) {
                    service.loadedFilename = filename;
                    // The loaded map replaces the whole cache, and the pending switch is cleared
                    // so a save result can't load this file again.
                    service.cache = intent.getParcelableExtra("com.norvatro.adjel.extra.AUDIO_CACHE");
                    if (filename.equals(service.pendingFilename)) {
                        service.pendingFilename = "";
                    }
                    service.cache.setListener(new LoaderCacheObserver(this));
                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.loadingFilename = "";
                }
            }
            else if ("com.norvatro.adjel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norvatro.adjel.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFilename)) {
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFilename = "";
                }
            }
            else if ("com.norvatro.adjel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norvatro.adjel.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFilename)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFilename = "";
                }
            }
        }
    }
}
