package com.norvatro.adjel;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This service reads the file "com.norvatro.adjel.extra.FILENAME" of the application's files
 * folder back into an {@link AudioCacheMap}.
 * The result is broadcasted as "com.norvatro.adjel.AudioCacheLoader.broadcast.LOADED", with
 * FILENAME and the map as "com.norvatro.adjel.extra.AUDIO_CACHE", or as
 * "com.norvatro.adjel.AudioCacheLoader.broadcast.ERROR", with FILENAME, when the file is missing
 * or unreadable.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.norvatro.adjel.extra.FILENAME");
        Intent i = new Intent();
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.norvatro.adjel.extra.FILENAME", filename);
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            parcel.setDataPosition(0);
            i.putExtra("com.norvatro.adjel.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            i.setAction("com.norvatro.adjel.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | RuntimeException e) {
            i.setAction("com.norvatro.adjel.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        sendBroadcast(i);
    }
}
