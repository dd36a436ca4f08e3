/*
 * Tests setting a track as the ringtone, notification sound or alarm from the screen's context
 * menu. The menu item's group picks the sound type (1, 2 or 3) and its id picks the track. Each
 * test checks the media-store row recorded by the Robolectric content resolver, the bytes copied
 * into it, and RingtoneManager's default for that type. Setup mounts external storage, allows
 * writing settings and grants the storage permission. Each test then takes one of these away to
 * check the permission request, the refusal toasts, or the write-settings dialog and the choice
 * that resumes after it.
 */
package com.rennono.zombiesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Setting a sound as the ringtone, notification sound or alarm from the screen. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * The storage permission, granted in setup and denied in one test.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private Host host;
    private Audio115001 screen;

    @Before
    public void start()
    {
        // External storage is mounted before the screen starts; one test removes it later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        // Writing settings is allowed by default, so choices go straight through without the
        // settings dialog.
        canWriteSettings(true);
        screen = host.startScreen();
        shadowOf(host.app).grantPermissions(STORAGE);
    }

    private void canWriteSettings(boolean allowed)
    {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Builds the context-menu item the screen would get: group selects the sound type and index
     * selects the track. settle() then runs the work the choice starts.
     */
    private void choose(int group, int index)
    {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    private ShadowContentResolver mediaStore()
    {
        // The resolver of SetRingtoneService records every insert, which tells how many rows exist
        // and what values they got.
        return shadowOf(host.service(SetRingtoneService.class).getContentResolver());
    }

    /** Where the media store puts the next sound: a row numbered after the last. */
    private Uri nextSoundUri()
    {
        // With no inserts recorded this gives row 1 under the external audio URI; after two
        // inserts it gives row 3.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaStore().getInsertStatements().size() + 1);
    }

    /** What is written to the next sound. */
    private ByteArrayOutputStream nextSound()
    {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registering the stream before the choice makes the copy for that URI land here, so its
        // size can be checked.
        mediaStore().registerOutputStream(nextSoundUri(), written);
        return written;
    }

    private Uri defaultSound(int type)
    {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    @Test
    public void eachChoiceSetsThatDefaultToTheCopiedSound()
    {
        // Pass i uses group i + 1 and track i, so the ringtone gets track 0 (groan), the
        // notification track 1 (growl) and the alarm track 2 (moan).
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] files = {"zombie_groan.wav", "zombie_growl.wav", "zombie_moan.wav"};
        for (int i = 0; i < 3; i++)
        {
            Uri uri = nextSoundUri();
            ByteArrayOutputStream written = nextSound();
            choose(i + 1, i);
            assertEquals(uri, defaultSound(types[i]));
            ContentValues values = mediaStore().getInsertStatements().get(i).getContentValues();
            assertEquals(folders[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(files[i], values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertTrue(values.getAsBoolean(i == 0 ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                    : i == 1 ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION : MediaStore.Audio.AudioColumns.IS_ALARM));
            // The written size equals the asset's file size, which shows the whole file was
            // copied.
            assertEquals(new File("src/main/assets/Audio115001/playlist_0/" + files[i]).length(), written.size());
        }
    }

    @Test
    public void storagePermissionIsAskedAndADenialSetsNothing()
    {
        shadowOf(host.app).denyPermissions(STORAGE);
        choose(2, 0);
        // The screen asks for the permission with request code 2, and the result below must carry
        // the same code.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        // A new screen repeats the choice; this time the result grants the permission and the
        // notification default is set.
        screen = host.startScreen();
        choose(2, 0);
        screen.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamsAndMissingStorageAreRefused()
    {
        // Turns the first row's item into a live stream in place in the adapter, so the alarm
        // choice for track 0 is refused.
        AudioItem item = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.type = AudioItem.Type.LIVE_STREAM;
        choose(3, 0);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // With storage removed, setting track 1 as the ringtone is refused and no default changes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(1, 1);
        assertEquals("The ringtone can't be set without external storage.", ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void writeSettingsRoundTripResumesTheChoice()
    {
        // Without the write-settings right, choosing track 4 as the alarm first asks through a
        // dialog, whose positive button opens the system settings screen.
        canWriteSettings(false);
        choose(3, 4);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

        canWriteSettings(true);
        Uri uri = nextSoundUri();
        ByteArrayOutputStream written = nextSound();
        // The screen continues its pending alarm choice when result code 50 arrives. Track 4 is
        // the horde sound, and all of its bytes are copied.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertEquals(uri, defaultSound(RingtoneManager.TYPE_ALARM));
        assertEquals(new File("src/main/assets/Audio115001/playlist_0/zombie_horde.wav").length(), written.size());
    }
}
