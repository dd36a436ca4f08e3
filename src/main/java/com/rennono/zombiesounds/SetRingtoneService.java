/*
 * Sets one of the app's bundled sounds as the device ringtone, notification sound or alarm,
 * handling one intent at a time on the IntentService worker thread. It reads the item, asset
 * folder and type from extras, adds an audio entry to the media store under the public folder for
 * that type, copies the asset's bytes into it, and only then makes that entry the default. On
 * Android Q and later the media store creates the file and hands out its stream; earlier, the file
 * is written directly and its path is stored in the entry. Each intent gets exactly one local
 * broadcast in reply, and that reply carries the type.
 */
package com.rennono.zombiesounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a sound of the app as the ringtone, notification sound or alarm: registers it with the
 * media store in the matching public folder, copies it there and makes it the default. Answers RINGTONE_SET,
 * or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra and answer action is this prefix plus a name, so senders and receivers must
     * build their strings from the same prefix.
     */
    static final String PREFIX = "com.example.zombiesounds.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the request is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try
        {
            // Throwing an IOException sends the refusal through the same catch as any other
            // failure, so the caller gets an ERROR with this text.
            if (item == null || !item.isAsset())
                throw new IOException("Only the app's own sounds can be set");
            // Alarm picks the Alarms folder and notification picks Notifications; any other value
            // falls through to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String fileName = AudioItem.getFileName(item.uri);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
            // For the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // The media store makes the file in the public folder and hands it out to be written.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A stream is opened only when insert returned a uri; a null uri leaves out null,
                // which the check below rejects.
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            }
            else
            {
                // The result of mkdirs is not checked; a folder that cannot be made shows up as a
                // failure from the FileOutputStream below.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, fileName);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Opening the stream creates the file before the entry that points at its path is
                // inserted.
                out = new FileOutputStream(file);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // One check covers both branches: no uri from insert, or no stream from the resolver.
            if (uri == null || out == null)
                throw new IOException("The media store did not take " + fileName);
            // The asset path comes from the item and the folder extra; a missing asset throws an
            // IOException and is answered as ERROR.
            InputStream in = getAssets().open(item.getAssetPath(folder));
            try
            {
                byte[] buffer = new byte[16384];
                int n;
                // The loop copies in 16 KB chunks and stops when read returns -1 at the end of the
                // asset.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            }
            finally
            {
                in.close();
                out.close();
            }
            // The default is set only after the copy has finished and both streams are closed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer = new Intent(PREFIX + "RINGTONE_SET");
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeExceptions are answered too. String.valueOf turns a null message into the
            // text "null" rather than leaving the extra out.
            answer = new Intent(PREFIX + "ERROR");
            answer.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // An intent filter matches only when it lists every category of the intent, so receivers
        // must register CATEGORY_DEFAULT.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
