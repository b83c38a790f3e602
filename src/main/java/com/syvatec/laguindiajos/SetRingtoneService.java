package com.syvatec.laguindiajos;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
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
        int ringtoneType = intent.getIntExtra("com.syvatec.laguindiajos.SetRingtoneService.RINGTONE_TYPE", -1);

        Uri ringtoneUri = null;
        try {
            ringtoneUri = setRingtone(item, folder, ringtoneType);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }

        Intent broadcastIntent = new Intent(ringtoneUri != null
                ? "com.syvatec.laguindiajos.SetRingtoneService.RINGTONE_SET"
                : "com.syvatec.laguindiajos.SetRingtoneService.ERROR");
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

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (dir == null) {
            return null;
        }
        dir.mkdirs();
        File file = new File(dir, new File(item.uri).getName());
        String assetPath = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
        copyAsset(assetPath, file);

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : file.getName());
        String mimeType = getMimeType(file.getName());
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A row left from an earlier copy of the same file is replaced, not duplicated.
        ContentResolver resolver = getContentResolver();
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri ringtoneUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (ringtoneUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
        }
        return ringtoneUri;
    }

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
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
    }

    private void copyAsset(String assetPath, File file) throws IOException {
        InputStream in = getAssets().open(assetPath);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
