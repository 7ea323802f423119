package org.Lanrenix.AbdulrhmanMosad;

import android.os.Environment;

/**
 * File helpers.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * @return true if external storage is mounted for reading and writing
     */
    public static boolean isExternalStorageWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
