/*
 * Tells whether shared external storage is mounted for reading and writing.
 */
package com.mivorio.dev94720.app323790;

import android.os.Environment;

public class StorageUtils {
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
