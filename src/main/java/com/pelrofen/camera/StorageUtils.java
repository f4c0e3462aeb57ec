package com.pelrofen.camera;

import android.os.Environment;
import android.os.StatFs;

/** The free space on the external storage, where the pictures go. */
public class StorageUtils {

    public static final long NO_STORAGE_ERROR = -1L;
    public static final long CANNOT_STAT_ERROR = -2L;
    public static final long NO_STORAGE_CHECKING = -3L;

    /** The free bytes, or one of the negative error codes. */
    public static long getAvailableSpace() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_CHECKING.equals(state)) {
            return NO_STORAGE_CHECKING;
        }
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return NO_STORAGE_ERROR;
        }
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            CameraUtils.logError("StorageUtils", "Fail to access external storage", e);
            return CANNOT_STAT_ERROR;
        }
    }
}
