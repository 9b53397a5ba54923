/*
 * Produces a device identifier by first looking it up in a properties file on external storage and
 * otherwise deriving it from the phone's IMEI or ANDROID_ID. genDev drives the flow: initFileDev
 * loads the file into the shared static env, getDevID reads the "dev" entry from it, and
 * genDeviceId is consulted only when that entry is empty. initFileDev must run before getDevID or
 * getProperty, because env stays empty until the file has been loaded.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.mobile.emm.base.util.UriUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class JDZYSKFUtils {
    private static String TAG = JDZYSKFUtils.class.getSimpleName();

    /**
     * Shared across all callers. Each load adds the file's entries on top of whatever an earlier
     * call loaded and does not clear older keys.
     */
    public static Properties env = new Properties();
    public static final String KEY = "dev";
    public static final String baseDir = "jit";

    /**
     * Holds the properties file from the most recent initFileDev call.
     */
    public static File file = null;

    public static String genDev(Context context) {
        initFileDev();
        String deviceId = getDevID();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = genDeviceId(context);
        }
        return deviceId;
    }

    public static void initFileDev() {
        try {
            // The result is the external storage root followed by "jit/dev.properties".
            String propfileName = getFilePath() + File.separator + KEY + ".properties";
            file = UriUtils.newFile(propfileName);
            if (!file.exists()) {
                try {
                    // An empty file is created so the load below reads zero entries instead of
                    // failing on a missing file.
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            InputStream bufferedInputStream = new BufferedInputStream(UriUtils.newFileInputStream(propfileName));
            env.load(bufferedInputStream);
            bufferedInputStream.close();
        } catch (Throwable throwable) {
            Log.e(TAG, "PropertiesUtil", throwable);
        }
    }

    /**
     * From Android O on the IMEI is tried first, falling back to ANDROID_ID when it is not
     * available. Older versions prefer ANDROID_ID and fall back to the IMEI. "androidpad" is the
     * last resort, so the result is never empty.
     */
    public static final String genDeviceId(Context context) {
        String androidId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                androidId = getImei(context);
            } catch (SecurityException e) {
                Log.e(TAG, "getImei", e);
                // A missing permission is treated like an absent IMEI, so the ANDROID_ID fallback
                // below still runs.
                androidId = null;
            }
            if (TextUtils.isEmpty(androidId)) {
                androidId = getAndroid(context);
            }
        } else {
            androidId = getAndroid(context);
            if (TextUtils.isEmpty(androidId)) {
                androidId = getImei(context);
            }
        }
        if (TextUtils.isEmpty(androidId)) {
            androidId = "androidpad";
        }
        return androidId;
    }

    public static String getProperty(String key) {
        return env.getProperty(key);
    }

    public static final String getDevID() {
        return getProperty(KEY);
    }

    public static final String getFilePath() {
        String packName = baseDir;
        // getSDCardPath already ends with a separator, so the concatenation gives "<root>/jit".
        // mkdir creates only that last level, so the root itself must already exist.
        File file = UriUtils.newFile(getSDCardPath() + packName);
        if (!file.exists()) {
            file.mkdir();
        }
        return file.getAbsolutePath();
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory() + File.separator;
    }

    public static final String getAndroid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Turns a null ANDROID_ID into "", so callers always get a non-null string.
        if (TextUtils.isEmpty(androidId)) {
            androidId = "";
        }

        return androidId;
    }

    public static final String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Needs the phone-state permission. Without it, the platform throws SecurityException
        // here.
        return telephonyManager.getDeviceId();
    }

}
