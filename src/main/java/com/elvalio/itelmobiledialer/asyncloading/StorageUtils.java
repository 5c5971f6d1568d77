/*
 * Only MEDIA_MOUNTED counts, so read-only, shared or removed storage gives false.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.os.Environment;

public class StorageUtils {

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
