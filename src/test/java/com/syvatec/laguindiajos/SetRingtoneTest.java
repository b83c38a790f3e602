/*
 * Tests setting a track as ringtone, notification or alarm sound from the track context menu: the
 * write-settings and storage permissions, the dialog that leads to the system settings page, and
 * refusals for streams, unreadable assets, missing storage and devices without telephony. choose
 * fakes a menu pick, with the group selecting the sound type and the item id giving the track
 * index. Results are read back through RingtoneManager's default URI, MediaStore rows and the
 * service's broadcasts. setUp mounts external storage and grants storage permission, so each test
 * takes away only what it exercises.
 */
package com.syvatec.laguindiajos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Host host;

    @Before
    public void setUp() {
        // Storage is mounted before the screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = Host.start();
        shadowOf(host.app).grantPermissions(STORAGE);
    }

    private void choose(int group, int trackIndex) {
        // The item carries the sound type as its group and the track index as its id; its title
        // plays no part.
        MenuItem item = new PopupMenu(host.activity, new View(host.activity)).getMenu().add(group, trackIndex, 0, "x");
        host.activity.onContextItemSelected(item);
        host.pump();
    }

    private void setCanWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access is given or refused through the app op for this app's uid and
        // package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getOpPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // Only the exact action name of the service's broadcast is counted.
            if (("com.syvatec.laguindiajos.SetRingtoneService." + action).equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** By the menu's group (1 ringtone, 2 notification, 3 alarm): the sound type, its folder and its flag. */
    private static final int[] TYPES = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * Index 0 is padding, so group numbers 1 to 3 index the arrays directly.
     */
    private static final String[] DIRECTORIES = {null, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {null, MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

    private int rows() {
        // Every external audio row; its count is how many sounds have been written.
        try (Cursor cursor = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** The default of the type is a MediaStore row in the type's folder holding the track's bytes. */
    private void assertDefault(int group, int trackIndex) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[group]);
        assertNotNull(uri);
        // The screen's own playlist, read by reflection, so that a track index names the same item
        // the menu used.
        Playlist playlist = ReflectionHelpers.getField(host.activity, "currentPlaylist");
        AudioItem track = playlist.getItem(trackIndex);
        String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, FLAGS[group],
                MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE};
        try (Cursor row = host.app.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The row is named after the asset file, sits in the type's folder with a trailing
            // slash, has the type's flag set to 1 and an ogg MIME type.
            assertEquals(track.uri, row.getString(0));
            assertEquals(DIRECTORIES[group] + "/", row.getString(1));
            assertEquals(1, row.getInt(2));
            assertEquals(track.title, row.getString(3));
            assertTrue(row.getString(4).contains("ogg"));
        }
        try (InputStream asset = host.app.getAssets().open("Audio279953/" + track.uri);
             InputStream copy = host.app.getContentResolver().openInputStream(uri)) {
            // The written sound must hold the asset's bytes exactly.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void eachMenuEntrySetsItsDefaultSound() throws IOException {
        for (int track = 0; track < 2; track++) {
            for (int group = 1; group <= 3; group++) {
                choose(group, track);
                assertDefault(group, track);
            }
        }
        // Two tracks times three types give six broadcasts and six rows.
        assertEquals(6, broadcasts("RINGTONE_SET"));
        assertEquals(6, rows());

        // The same track set again replaces its row.
        choose(1, 1);
        assertDefault(1, 1);
        assertEquals(6, rows());
    }

    @Test
    public void withoutWriteSettingsTheSystemPageIsAskedFirst() throws IOException {
        setCanWriteSettings(false);
        choose(2, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Without write-settings access a dialog shows first and nothing is written.
        assertEquals(0, rows());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        ShadowActivity.IntentForResult page = shadowOf(host.activity).getNextStartedActivityForResult();
        // The positive button opens the system page for this package with request code 50.
        assertEquals(50, page.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", page.intent.getAction());
        assertEquals("package:com.syvatec.laguindiajos", page.intent.getDataString());

        // Back from the page with the permission, the same track is set.
        setCanWriteSettings(true);
        // The result comes back for that pending request, now with access, and the waiting track
        // is set.
        shadowOf(host.activity).receiveResult(page.intent, Activity.RESULT_OK, null);
        host.pump();
        assertDefault(2, 1);

        // Cancelling the dialog forgets the request.
        setCanWriteSettings(false);
        choose(3, 0);
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        setCanWriteSettings(true);
        // After a cancel, a later result with code 50 sets nothing; the one row is the
        // notification sound set above.
        host.activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.pump();
        assertEquals(1, rows());
    }

    /** The system's answer to the screen's permission request, delivered as Android does. */
    private void answerPermission(int result) {
        // The permission request appears as an activity started for result; the answer carries the
        // names and results in the extras Android uses.
        Intent request = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(host.activity).receiveResult(request, Activity.RESULT_OK, answer);
        host.pump();
    }

    @Test
    public void storagePermissionIsRequestedAndItsAnswerDecides() throws IOException {
        shadowOf(host.app).denyPermissions(STORAGE);
        choose(1, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // The storage permission is asked for with request code 1.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        answerPermission(PackageManager.PERMISSION_DENIED);
        // A denial writes nothing; a second pick asks again, and this time the grant sets the
        // track.
        assertEquals(0, rows());

        choose(1, 3);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertDefault(1, 3);
    }

    @Test
    public void refusalsAndErrors() {
        Playlist playlist = ReflectionHelpers.getField(host.activity, "currentPlaylist");
        // Appended at indexes 4 and 5: a live stream and an asset file that does not exist.
        playlist.items.add(new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.Type.STREAM));
        playlist.items.add(new AudioItem("missing.ogg", "Missing", "", AudioItem.Type.ASSET));

        choose(2, 4);
        // A stream is refused with a toast naming the notification sound.
        assertEquals(host.activity.getString(R.string.unable_to_set_live_stream, host.activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        // An asset that cannot be opened: the service reports an error and sets nothing.
        choose(3, 5);
        assertEquals(1, broadcasts("ERROR"));
        assertEquals(0, broadcasts("RINGTONE_SET"));
        // No alarm default is set after the error.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // With storage removed, the pick is refused with a toast and no row is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3, 0);
        assertEquals(host.activity.getString(R.string.unable_to_set_no_external_storage, host.activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows());
    }

    @Test
    public void noRingtoneEntryWithoutTelephony() {
        ContextMenuBuilder phoneMenu = new ContextMenuBuilder(host.activity);
        host.activity.onCreateTrackContextMenu(phoneMenu, 0);
        // With telephony the second entry belongs to group 1, the ringtone.
        assertEquals(1, phoneMenu.getItem(1).getGroupId());

        // With no phone type, the group-1 entry is missing from the menu.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(host.activity);
        host.activity.onCreateTrackContextMenu(menu, 0);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        assertEquals(List.of(6, 2, 3), groups);

        // A ringtone choice from an older menu is refused.
        choose(1, 0);
        assertEquals(host.activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }
}
