/*
 * Reads a text file from the APK assets into one String and reports failures through logging
 * instead of throwing.
 */
package com.welvobex.secmobi.utils;

import android.content.Context;
import android.util.Log;

import com.pribevel.common.base.log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AssetsUtils {

    private static final String TAG = "AssetsUtils";

    public static String getAssetsFileContent(Context context, String fileName) {
        log.v("getAssetsFileContent: fileName=" + fileName);
        // try-with-resources closes the buffered reader and the asset stream on both the return
        // path and the exception path.
        try (InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line = "";
            StringBuilder sb = new StringBuilder();
            while ((line = bufReader.readLine()) != null) {
                // readLine strips line terminators, so a file holding "a\nb" comes back as "ab".
                sb.append(line);
            }
            String ret = sb.toString();
            return ret;
        } catch (Exception e) {
            log.w("getAssetsFileContent failed: fileName=" + fileName);
            log.e("getAssetsFileContent failed: " + e + "\n" + Log.getStackTraceString(e));
            // A missing or unreadable asset yields an empty string, so callers cannot tell it
            // apart from an empty file.
            return "";
        }
    }

}
