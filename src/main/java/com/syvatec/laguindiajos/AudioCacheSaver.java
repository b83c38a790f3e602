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
        String reply = "com.syvatec.laguindiajos.AudioCacheSaver.broadcast.ERROR";
        if (filename != null && filename.length() > 0 && cache != null) {
            // The map is written to a temporary file that replaces the old one only when complete,
            // so a failed or cancelled save leaves the last saved cache readable.
            String tempName = filename + ".tmp";
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(tempName, Context.MODE_PRIVATE)));
                try {
                    cache.write(out);
                } finally {
                    out.close();
                }
                if (cancelled) {
                    deleteFile(tempName);
                    reply = "com.syvatec.laguindiajos.AudioCacheSaver.broadcast.CANCELLED";
                } else if (getFileStreamPath(tempName).renameTo(getFileStreamPath(filename))) {
                    reply = "com.syvatec.laguindiajos.AudioCacheSaver.broadcast.SAVED";
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                deleteFile(tempName);
            }
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(reply);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
