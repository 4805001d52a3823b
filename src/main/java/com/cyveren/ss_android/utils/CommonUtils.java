package com.cyveren.ss_android.utils;

import android.os.Environment;

public class CommonUtils {

    /**
     * True when external storage is mounted, so the camera can write a photo there.
     */
    public static boolean isExistSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
