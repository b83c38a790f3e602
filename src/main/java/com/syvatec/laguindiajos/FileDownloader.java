/*
 * Background service that downloads one http(s) url to a file per intent on the IntentService
 * worker thread. CANCEL intents are caught on the main thread in onStartCommand and stop the
 * running copy loop through the volatile cancelled flag. Each request ends with one broadcast of
 * DOWNLOADED, CANCELLED or ERROR, preceded by DOWNLOADING once the checks pass, echoing FROM_URI,
 * TO_PATH and AUTOPLAY. A download that fails or is cancelled deletes its target file. A request
 * can carry an Accept header, a list of MIME types to reject and an overwrite flag.
 */
package com.syvatec.laguindiajos;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, and reports DOWNLOADING, DOWNLOADED,
 * CANCELLED or ERROR (extras FROM_URI, TO_PATH, AUTOPLAY, ERROR_MESSAGE) to AudioCacheService's
 * downloader receiver.
 */
public class FileDownloader extends IntentService {

    /**
     * Written by onStartCommand on the main thread while onHandleIntent downloads on the worker
     * thread.
     */
    private volatile String currentUri;
    /**
     * Reset to false when each download starts and set by a matching CANCEL; the copy loop checks
     * it before each read.
     */
    private volatile boolean cancelled = false;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
        // Cancel is handled here because onHandleIntent runs one intent at a time and would reach
        // a queued CANCEL only after the download it should stop; only the running download of
        // that uri is cancelled.
        if (workIntent != null && "com.syvatec.laguindiajos.FileDownloader.action.CANCEL".equals(workIntent.getAction())) {
            String uri = workIntent.getStringExtra("com.syvatec.laguindiajos.extra.FROM_URI");
            // currentUri is null between downloads, so a CANCEL then, or one for another uri,
            // changes nothing.
            if (uri != null && uri.equals(currentUri)) {
                cancelled = true;
            }
        }
        // The intent, CANCEL included, is still queued for onHandleIntent.
        return super.onStartCommand(workIntent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // The queued CANCEL intents reach this method too, and do nothing here.
        if (workIntent == null || "com.syvatec.laguindiajos.FileDownloader.action.CANCEL".equals(workIntent.getAction())) {
            return;
        }
        String fromUri = workIntent.getStringExtra("com.syvatec.laguindiajos.extra.FROM_URI");
        String toPath = workIntent.getStringExtra("com.syvatec.laguindiajos.extra.TO_PATH");
        String acceptHeader = workIntent.getStringExtra("com.syvatec.laguindiajos.extra.ACCEPT_HEADER");
        boolean autoplay = workIntent.getBooleanExtra("com.syvatec.laguindiajos.extra.AUTOPLAY", false);
        boolean overwrite = workIntent.getBooleanExtra("com.syvatec.laguindiajos.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = workIntent.getStringArrayListExtra("com.syvatec.laguindiajos.extra.UNACCEPTABLE_MIME_TYPES");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast("ERROR", fromUri, toPath, autoplay, "Nothing to download");
            return;
        }
        // Cleared before currentUri is set, so a CANCEL for this uri can only land after the reset
        // and is never wiped by it.
        cancelled = false;
        currentUri = fromUri;
        File toFile = new File(toPath);
        // An existing file is kept unless OVERWRITE is set; this early ERROR has no DOWNLOADING
        // before it, and the file is not deleted.
        if (toFile.exists() && !overwrite) {
            broadcast("ERROR", fromUri, toPath, autoplay, "File exists: " + toPath);
            currentUri = null;
            return;
        }
        broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
        HttpURLConnection connection = null;
        String errorMessage = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Connecting may take up to 15 s and each read up to 30 s; a timeout surfaces as an
            // IOException and becomes ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // The MIME type is compared without its parameters (such as "; charset=UTF-8").
            String contentType = connection.getContentType();
            // E.g. "audio/mpeg; charset=UTF-8" gives "audio/mpeg"; a missing header gives "",
            // which matches only an empty entry in the list.
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim() : "";
            // Only 2xx codes proceed, e.g. a 404 gives "HTTP 404 for <uri>".
            if (responseCode < 200 || responseCode >= 300) {
                errorMessage = "HTTP " + responseCode + " for " + fromUri;
            } else if (unacceptableMimeTypes != null && containsIgnoreCase(unacceptableMimeTypes, mimeType)) {
                errorMessage = "Unacceptable content type " + mimeType + " for " + fromUri;
            } else {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                OutputStream out = new BufferedOutputStream(new FileOutputStream(toFile));
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // cancelled is checked before every read of up to 8192 bytes, so a cancel
                    // takes effect once the current read returns.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // Closing the output flushes its buffered bytes to the file.
                    out.close();
                    in.close();
                }
            }
        } catch (IOException | RuntimeException e) {
            // A url that is not http(s), such as a file: uri, fails the HttpURLConnection cast and
            // is caught here as a RuntimeException.
            errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Cleared before the final broadcast, so a late CANCEL no longer matches.
        currentUri = null;
        if (cancelled || errorMessage != null) {
            // A partial file is not kept.
            toFile.delete();
        }
        // A cancel outranks an error: a cancel during a failing read reports CANCELLED.
        if (cancelled) {
            broadcast("CANCELLED", fromUri, toPath, autoplay, null);
        } else if (errorMessage != null) {
            broadcast("ERROR", fromUri, toPath, autoplay, errorMessage);
        } else {
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
        }
    }

    private static boolean containsIgnoreCase(ArrayList<String> mimeTypes, String mimeType) {
        for (String type : mimeTypes) {
            // Null entries in the list are skipped.
            if (type != null && type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    private void broadcast(String name, String fromUri, String toPath, boolean autoplay, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syvatec.laguindiajos.FileDownloader.broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.TO_PATH", toPath);
        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.AUTOPLAY", autoplay);
        // ERROR_MESSAGE is present only on ERROR replies.
        if (errorMessage != null) {
            broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(broadcastIntent);
    }
}
