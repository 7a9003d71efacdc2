package com.norvatro.adjel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This service downloads files off the main thread, several at once.
 *
 * A download is started with the extras "com.norvatro.adjel.extra.FROM_URI" (source URI),
 * "com.norvatro.adjel.extra.TO_PATH" (destination file), "com.norvatro.adjel.extra.ACCEPT_HEADER"
 * (sent as Accept), "com.norvatro.adjel.extra.AUTOPLAY", "com.norvatro.adjel.extra.OVERWRITE"
 * (when false, an existing destination file is taken as downloaded) and
 * "com.norvatro.adjel.extra.UNACCEPTABLE_MIME_TYPES" (content types that are refused).
 * The "com.norvatro.adjel.FileDownloader.action.CANCEL" action with FROM_URI stops the running
 * download of that URI.
 *
 * Results are broadcasted with the "com.norvatro.adjel.FileDownloader.broadcast.*" actions
 * DOWNLOADING, DOWNLOADED, CANCELLED and ERROR, each with CATEGORY_DEFAULT, FROM_URI and TO_PATH.
 * A cancelled or failed download leaves no partial file.
 */
public class FileDownloader extends Service {

    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Running downloads by their source URI string.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra("com.norvatro.adjel.extra.FROM_URI");
        if ("com.norvatro.adjel.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.get(fromUri);
            if (download != null)
                download.cancelled = true;
        } else if (fromUri != null) {
            Download download = new Download(intent);
            downloads.put(fromUri, download);
            executor.execute(download);
        }
        return START_NOT_STICKY;
    }

    private Intent broadcast(String result, String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.norvatro.adjel.FileDownloader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.norvatro.adjel.extra.FROM_URI", fromUri);
        i.putExtra("com.norvatro.adjel.extra.TO_PATH", toPath);
        return i;
    }

    /**
     * One download, run on the executor.
     */
    private class Download implements Runnable {

        final String fromUri;
        final String toPath;
        final String accept;
        final boolean autoPlay;
        final boolean overwrite;
        final ArrayList<String> unacceptableTypes;
        /**
         * Set by CANCEL; the download stops before its next read.
         */
        volatile boolean cancelled;

        Download(Intent intent) {
            fromUri = intent.getStringExtra("com.norvatro.adjel.extra.FROM_URI");
            toPath = intent.getStringExtra("com.norvatro.adjel.extra.TO_PATH");
            accept = intent.getStringExtra("com.norvatro.adjel.extra.ACCEPT_HEADER");
            autoPlay = intent.getBooleanExtra("com.norvatro.adjel.extra.AUTOPLAY", false);
            overwrite = intent.getBooleanExtra("com.norvatro.adjel.extra.OVERWRITE", false);
            ArrayList<String> types = intent.getStringArrayListExtra("com.norvatro.adjel.extra.UNACCEPTABLE_MIME_TYPES");
            unacceptableTypes = types != null ? types : new ArrayList<String>();
        }

        @Override
        public void run() {
            File file = new File(toPath);
            try {
                if (overwrite || !file.exists())
                    download(file);
                if (cancelled)
                    throw new IOException("Cancelled");
                Intent i = broadcast("DOWNLOADED", fromUri, toPath);
                i.putExtra("com.norvatro.adjel.extra.AUTOPLAY", autoPlay);
                sendBroadcast(i);
            } catch (IOException e) {
                file.delete();
                if (cancelled) {
                    sendBroadcast(broadcast("CANCELLED", fromUri, toPath));
                } else {
                    Intent i = broadcast("ERROR", fromUri, toPath);
                    i.putExtra("com.norvatro.adjel.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
                    sendBroadcast(i);
                }
            } finally {
                downloads.remove(fromUri, this);
            }
        }

        private void download(File file) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                if (accept != null)
                    c.setRequestProperty("Accept", accept);
                int code = c.getResponseCode();
                if (code < 200 || code >= 300)
                    throw new IOException("HTTP " + code + " " + c.getResponseMessage());
                String type = c.getContentType();
                if (type != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase()))
                    throw new IOException("Unacceptable content type " + type);
                sendBroadcast(broadcast("DOWNLOADING", fromUri, toPath));
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!cancelled && (n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                }
            } finally {
                c.disconnect();
            }
        }
    }
}
