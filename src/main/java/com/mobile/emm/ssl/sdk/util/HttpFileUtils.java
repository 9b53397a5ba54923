/*
 * Splits a path into file name, base name and extension using its last separator and last dot, and
 * checks whether external storage is mounted. getNameWithoutExt and getExtName both cut the path
 * down to its file name first, so dots in directory names are ignored.
 */
package com.mobile.emm.ssl.sdk.util;

import android.os.Environment;
import android.text.TextUtils;

import com.mobile.emm.ssl.sdk.log.Log;

import java.io.File;

public class HttpFileUtils {
    private static final String TAG = "ModuleFileUtils";
    private static final String DOT = ".";

    public static String getFileName(String path) {
        try {
            // With no separator, lastIndexOf gives -1 and the whole string is returned; a null
            // path throws inside the try and yields "".
            return path.substring(path.lastIndexOf(File.separator) + 1);
        } catch (Exception e) {
        	Log.e(TAG, "getFileName failed: " + e);
            e.printStackTrace();
        }
        return "";
    }

    public static String getNameWithoutExt(String path) {
        if (TextUtils.isEmpty(path))
            return "";

        String filename = path;
        if (path.contains(File.separator)) {
            filename = getFileName(path);
        }

        if (TextUtils.isEmpty(filename))
            return "";

        if (!filename.contains(DOT))
            return filename;

        int index = filename.lastIndexOf(DOT);
        // A dot at index 0 marks a hidden name such as ".profile", which is kept whole, while
        // "b.tar.gz" becomes "b.tar".
        if (index > 0) {
            filename = filename.substring(0, index);
        }
        return filename;
    }

    public static String getExtName(String path) {
        if (TextUtils.isEmpty(path))
            return "";

        String filename = path;
        if (path.contains(File.separator)) {
            filename = getFileName(path);
        }
        if (TextUtils.isEmpty(filename))
            return "";

        int index = filename.lastIndexOf(DOT);
        // Only the part after the last dot counts: "b.tar.gz" gives "gz", and ".profile" or "b."
        // gives "".
        return index > 0 ? filename.substring(index + 1) : "";
    }

    public static boolean isSdcardAvailable() {
        return isSdcardMounted();
    }

    public static boolean isSdcardMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
