/*
 * A queued service that, for each request, goes to the foreground with a saving notification,
 * writes the AudioCacheMap registered under the FILENAME extra to a file of that name in the app's
 * private files folder, and reports the outcome with a local broadcast. AudioCacheUpdater reuses
 * save and savingNotification.
 */
package com.mivorio.dev94720.app323790;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder, then
 * broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        String fileName = intent.getStringExtra(FileDownloader.PREFIX + "extra.FILENAME");
        String result = "SAVED";
        try {
            // Any exception, including a name with no registered map, turns the result into ERROR.
            save(getFileStreamPath(fileName), AudioCacheService.findCache(fileName));
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev94720.app323790.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name goes back in the reply, not the request's other extras.
        reply.putExtra(FileDownloader.PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static void save(File file, AudioCacheMap map) throws IOException {
        // FileOutputStream replaces the file's contents; try-with-resources flushes and closes the
        // stream even when write throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            map.write(out);
        }
    }

    /** On AudioCacheService's "audio_cache" channel. */
    static Notification savingNotification(Context context) {
        // The channel id must match the channel AudioCacheService creates, or the notification has
        // no channel to post on.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .build();
    }
}
