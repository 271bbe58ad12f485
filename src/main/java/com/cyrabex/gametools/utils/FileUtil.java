/*
 * Returns the path of an images folder inside the app's internal files directory.
 */
package com.cyrabex.gametools.utils;

import android.content.Context;

import java.io.File;

/**
 * Where the captured message images are kept.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * The image folder in the app's own storage, made again on every call because deleting all
     * messages removes it.
     */
    public static String getImageFolder(Context context) {
        File folder = new File(context.getFilesDir(), "images");
        // mkdirs just returns false when the folder already exists.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }
}
