package com.norvatro.adjel;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This service writes the {@link AudioCacheMap} given as "com.norvatro.adjel.extra.AUDIO_CACHE"
 * into the file "com.norvatro.adjel.extra.FILENAME" of the application's files folder.
 * The result is broadcasted as "com.norvatro.adjel.AudioCacheSaver.broadcast.SAVED" or
 * "com.norvatro.adjel.AudioCacheSaver.broadcast.ERROR", with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.norvatro.adjel.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.norvatro.adjel.extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        Intent i = new Intent();
        i.setAction("com.norvatro.adjel.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.norvatro.adjel.extra.FILENAME", filename);
        sendBroadcast(i);
    }
}
