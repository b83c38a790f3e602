/*
 * Background service that takes a filename and an AudioCacheMap from its intent, writes the map
 * with AudioCacheMap.write to that private app file, and broadcasts the outcome with the filename
 * attached. Intents are handled one at a time on the service's worker thread.
 */
package com.syvatec.laguindiajos;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file of the app's files and answers with SAVED,
 * CANCELLED or ERROR (extra FILENAME), which AudioCacheService's saver receiver handles.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set when the service is destroyed (stopService) while a save is running.
     */
    private volatile boolean cancelled = false;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null) {
            return;
        }
        String filename = workIntent.getStringExtra("com.syvatec.laguindiajos.extra.FILENAME");
        AudioCacheMap cache = workIntent.getParcelableExtra("com.syvatec.laguindiajos.extra.AUDIO_CACHE");
        // ERROR stays the reply unless the write completes: a missing name or map, or an
        // IOException, leaves it in place.
        String reply = "com.syvatec.laguindiajos.AudioCacheSaver.broadcast.ERROR";
        if (filename != null && filename.length() > 0 && cache != null) {
            try {
                // MODE_PRIVATE replaces any earlier contents of the file.
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                try {
                    cache.write(out);
                } finally {
                    out.close();
                }
                // A stop during the write still lets the file be written and closed, but the reply
                // becomes CANCELLED.
                reply = cancelled ? "com.syvatec.laguindiajos.AudioCacheSaver.broadcast.CANCELLED"
                        : "com.syvatec.laguindiajos.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(reply);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename goes back even when null, so the receiver can tell which save answered.
        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
