/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, folder and
 * sound type from the intent and copies the item's audio into the public alarms, notifications or
 * ringtones directory. It then inserts the copy into the media store, flagged for that type, and
 * makes it the default. Any exception turns the reply into an ERROR broadcast, and
 * LocalBroadcastManager delivers either reply only to receivers in this process.
 */
package com.mivorio.dev94720.app323790;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an item's sound (asset, local file or downloaded file) into the public folder for
 * RINGTONE_TYPE, adds it to the media store and makes it the default sound of that type.
 * Broadcasts RINGTONE_SET or ERROR (ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.mivorio.dev94720.app323790.SetRingtoneService";

    public SetRingtoneService() {
        // The name passed here names the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + ".AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + ".AUDIO_FOLDER");
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(PREFIX + ".RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent(PREFIX + ".RINGTONE_SET");
        try {
            // Any type other than alarm or notification, including the default, goes to the
            // ringtones directory.
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            // If the directory still does not exist, opening the output file below throws and the
            // ERROR reply is sent.
            dir.mkdirs();
            File target = new File(dir, AudioCacheMap.fileNameFor(item.uri));
            InputStream in;
            if (item.isAsset())
                in = getAssets().open(folder + "/" + item.uri);
            else if (item.isLocalFile())
                in = new FileInputStream(Uri.parse(item.uri).getPath());
            else
                in = new FileInputStream(new AudioCacheMap(0, null).getFilePath(item.uri));
            // Both streams close here even when the copy fails, before the media store is told
            // about the file.
            try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                // With a non-empty buffer, read returns -1 only at end of stream and never returns
                // 0, so the test > 0 ends the loop only there.
                while ((n = input.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            // A null item or a bad folder also ends here, as the exception raised when it is used.
            reply = new Intent(PREFIX + ".ERROR");
            // String.valueOf turns a null message into the text null rather than failing.
            reply.putExtra("com.mivorio.dev94720.app323790.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
