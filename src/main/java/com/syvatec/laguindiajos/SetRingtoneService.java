/*
 * Runs on the IntentService worker thread. onHandleIntent reads the item, asset folder and
 * ringtone type extras. setRingtone turns the type into a public directory and fills the
 * MediaStore columns, then copies the asset in one of two ways: on Android 10 and later insertCopy
 * writes it through a new MediaStore row, while older releases write a file whose path goes into
 * the row. Only a non-null uri from either way becomes the default and leads to RINGTONE_SET; a
 * null result or a caught exception leads to ERROR.
 */
package com.syvatec.laguindiajos;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies an asset track to shared storage, adds it to the MediaStore and makes it the default
 * ringtone, notification sound or alarm, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.syvatec.laguindiajos.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.syvatec.laguindiajos.SetRingtoneService.AUDIO_FOLDER");
        // -1 is no RingtoneManager type, so a missing extra makes getDirectory return null and the
        // service broadcast ERROR.
        int ringtoneType = intent.getIntExtra("com.syvatec.laguindiajos.SetRingtoneService.RINGTONE_TYPE", -1);

        Uri ringtoneUri = null;
        // IOException and RuntimeException are caught so that a failed copy or MediaStore call
        // still ends in an ERROR broadcast, with ringtoneUri left null.
        try {
            ringtoneUri = setRingtone(item, folder, ringtoneType);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        Intent broadcastIntent = new Intent(ringtoneUri != null
                ? "com.syvatec.laguindiajos.SetRingtoneService.RINGTONE_SET"
                : "com.syvatec.laguindiajos.SetRingtoneService.ERROR");
        // A broadcast's categories must all appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT to get these.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the MediaStore uri now set as the default of the type, or null when the item is
     * not an asset, the type is unknown or the MediaStore takes no row.
     */
    private Uri setRingtone(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directory = getDirectory(ringtoneType);
        // Only asset tracks can be copied here; streams are refused by the screen already.
        if (item == null || !item.isAsset() || item.uri == null || item.uri.length() == 0 || directory == null) {
            return null;
        }

        // The copy keeps only the last segment of the asset path, e.g. "tones/bell.mp3" gives
        // "bell.mp3".
        String name = new File(item.uri).getName();
        // With folder "sounds" and uri "bell.mp3" the asset opened is "sounds/bell.mp3"; a null or
        // empty folder uses the uri as it is.
        String assetPath = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        String mimeType = getMimeType(name);
        // When the extension is missing or unknown, the row gets no MIME type column.
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three flags is true: the one matching the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri ringtoneUri;
        // try-with-resources closes the asset stream on every way out, including the early return
        // when no public directory is given.
        try (InputStream in = getAssets().open(assetPath)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH takes the directory with a trailing slash, e.g. "Ringtones/", and
                // insertCopy uses the same string to find earlier rows.
                ringtoneUri = insertCopy(resolver, collection, values, name, directory + "/", in);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (dir == null) {
                    return null;
                }
                // If the folder cannot be made, opening the FileOutputStream below throws
                // FileNotFoundException, which onHandleIntent catches as an IOException.
                dir.mkdirs();
                File file = new File(dir, name);
                // copy closes the file stream once every byte is written, before the row is
                // inserted.
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                // Before Android 10 the row is tied to the file through its absolute path in DATA.
                values.put(MediaStore.MediaColumns.DATA, path);
                // A row left from an earlier copy of the same file is replaced, not duplicated.
                resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                // insert returns null when the MediaStore takes no row; then no default is set.
                ringtoneUri = resolver.insert(collection, values);
            }
        }
        if (ringtoneUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
        }
        return ringtoneUri;
    }

    /**
     * Android 10 and later own the shared file through its MediaStore row: replaces an earlier row
     * of the same name in the same folder, inserts a new one and writes the track through it.
     */
    private static Uri insertCopy(ContentResolver resolver, Uri collection, ContentValues values, String name,
                                  String relativePath, InputStream in) throws IOException {
        // Matches rows with the same file name in the same folder, e.g. "bell.mp3" in
        // "Ringtones/".
        String selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
        try (Cursor cursor = resolver.query(collection, new String[]{BaseColumns._ID}, selection, new String[]{name, relativePath}, null)) {
            // query may return null, and then nothing is deleted; otherwise each matching row is
            // deleted by its id.
            while (cursor != null && cursor.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
            }
        }
        // The name and folder are added to the caller's values only now, after the old rows are
        // gone.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // The row is made first because on this path the track is written through the stream that
        // the row's uri opens.
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            return null;
        }
        // A failed copy removes the new row before the exception goes on, so no row points at a
        // partial file and no default is set.
        try {
            copy(in, resolver.openOutputStream(uri));
        } catch (IOException | RuntimeException e) {
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    /**
     * Any value other than the three single types, such as -1, gives null.
     */
    private static String getDirectory(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    private static String getMimeType(String fileName) {
        // The extension is the text after the last dot, lowercased: "Bell.MP3" gives "mp3", which
        // MimeTypeMap maps to "audio/mpeg". A name without a dot gives null.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Only the output stream is closed here; the input stream belongs to the caller and is
        // closed there.
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end and may fill less than the buffer, so only count bytes
            // are written each time.
            while ((count = in.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }
}
