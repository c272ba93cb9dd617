package com.mivorio.dev94720.app323790;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: records KEY as downloaded in the cache file AUDIO_CACHE_FILENAME (a download
 * that finished while another cache file was current), then broadcasts SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        String fileName = intent.getStringExtra(FileDownloader.PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(FileDownloader.PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            File file = getFileStreamPath(fileName);
            if (map == null) {
                map = AudioCacheLoader.load(file);
                AudioCacheService.registerCache(fileName, map);
            }
            map.setProtected(key, true);
            map.setState(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(file, map);
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev94720.app323790.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
