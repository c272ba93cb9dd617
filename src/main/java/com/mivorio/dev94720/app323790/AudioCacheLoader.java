package com.mivorio.dev94720.app323790;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into the map registered under that
 * name (a new one when none is), then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST = "com.mivorio.dev94720.app323790.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(FileDownloader.PREFIX + "extra.FILENAME");
        String result = "LOADED";
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // A map already registered under the name (the screen's current one) takes the
                // file's entries in place, so it stays the map the service holds.
                AudioCacheMap existing = AudioCacheService.findCache(fileName);
                if (existing != null)
                    existing.merge(load(file));
                else
                    AudioCacheService.registerCache(fileName, load(file));
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The map stored in file; empty when there is no file. */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        if (file.exists()) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                map.read(in);
            }
        }
        return map;
    }
}
