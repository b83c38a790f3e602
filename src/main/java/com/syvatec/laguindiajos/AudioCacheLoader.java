package com.syvatec.laguindiajos;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map from the FILENAME file of the app's files and answers with LOADED (extras FILENAME
 * and AUDIO_CACHE), CANCELLED or ERROR, which AudioCacheService's loader receiver handles.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set when the service is destroyed (stopService) while a load is running.
     */
    private volatile boolean cancelled = false;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A null intent ends here without any broadcast.
        if (workIntent == null) {
            return;
        }
        String filename = workIntent.getStringExtra("com.syvatec.laguindiajos.extra.FILENAME");
        AudioCacheMap cache = null;
        // A missing or empty name leaves cache null, and the reply is ERROR.
        if (filename != null && filename.length() > 0) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    cache = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                // Nothing was saved under this name yet: an empty cache, which the service saves
                // to this name later.
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                // A short or corrupt file, or an unknown status name, leaves cache null, so the
                // reply is ERROR.
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent();
        // Cancellation wins over a finished load, so a map read after stopService is not
        // delivered.
        if (cancelled) {
            broadcastIntent.setAction("com.syvatec.laguindiajos.AudioCacheLoader.broadcast.CANCELLED");
        } else if (cache != null) {
            broadcastIntent.setAction("com.syvatec.laguindiajos.AudioCacheLoader.broadcast.LOADED");
            broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.AUDIO_CACHE", cache);
        } else {
            broadcastIntent.setAction("com.syvatec.laguindiajos.AudioCacheLoader.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed, possibly null, so the receiver can tell which file the reply is for.
        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
