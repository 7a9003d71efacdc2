package com.norvatro.adjel;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache of {@link CacheItem}s mapped by URI strings. Its observer is told of every status change;
 * the observer is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * Shared placeholder that AudioCacheService replaces in onCreate.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                String fromUri = in.readString();
                item.status = CacheStatus.valueOf(in.readString());
                item.filePath = in.readString();
                item.size = in.readInt();
                item.flag = in.readInt() != 0;
                item.requestId = in.readInt();
                map.items.put(fromUri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheObserver observer;

    /**
     * Get the item of the given URI string, added when it is missing.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Check whether the item of the given URI string holds a downloaded file.
     * @param fromUri a URI string
     * @return true if the item exists and is flagged, otherwise false
     */
    @Override
    public boolean hasItem(String fromUri) {
        return getItem(fromUri).flag;
    }

    @Override
    public CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    /**
     * Get the name of the file that the URI string points to.
     * @param fromUri a URI string
     * @return the last path segment of the URI, or an empty string if it has none
     */
    @Override
    public String getDisplayName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return name != null ? name : "";
    }

    @Override
    public void setFlag(String fromUri, boolean flag) {
        item(fromUri).flag = flag;
    }

    /**
     * Generate the path of the cached copy of the given URI string. The file name is derived from
     * the whole URI and keeps the extension of its display name.
     * @param fromUri a URI string
     * @return a file path in the cache directory
     */
    @Override
    public String generatePath(String fromUri) {
        String name = getDisplayName(fromUri);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        String unique = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheDirPath(), unique + extension).getPath();
    }

    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "com.norvatro.adjel/cache").getPath();
    }

    @Override
    public void setStatus(String fromUri, CacheStatus status) {
        item(fromUri).status = status;
        if (observer != null)
            observer.onStatusChange(fromUri, status);
    }

    @Override
    public void setItemStatus(String fromUri, int requestId, CacheStatus status) {
        item(fromUri).requestId = requestId;
        setStatus(fromUri, status);
    }

    @Override
    public void setFilePath(String fromUri, String toPath) {
        item(fromUri).filePath = toPath;
    }

    @Override
    public void setSize(String fromUri, int size) {
        item(fromUri).size = size;
    }

    @Override
    public void setListener(CacheObserver listener) {
        observer = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.status.name());
            out.writeString(item.filePath);
            out.writeInt(item.size);
            out.writeInt(item.flag ? 1 : 0);
            out.writeInt(item.requestId);
        }
    }
}
