/*
 * Gathers device facts and manages a persistent 32-character device ID. getDevID_Lagged and
 * getDevID_Enhanced both call devidLoad first. They compute a new MD5-based ID from the Wi-Fi MAC,
 * IMEI, serial or ANDROID_ID only when the loaded value is not 32 characters long, and then
 * persist it through devidStore. Storage has two tiers. A file under an external "secqax"
 * directory, chosen by isExternalStorageReady, is tried first. A Base64 JSON record in the
 * "sportal_devinfo" shared preferences is used only when no SDK suffix is configured. The IMEI and
 * IMSI are cached in static fields, and a set of static parameters is kept for other components to
 * read.
 */
package com.garvira.comm.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.mobile.emm.base.util.UriUtils;
import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.sportal.log.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONObject;

public class SPDeviceUtil {

    private static final String TAG = "SPDeviceUtil";

    /**
     * Starts as "" so the first getIMEI call performs a lookup. Once the value is non-empty it is
     * returned without asking the platform again.
     */
    private static String imei = "";
    /**
     * null means no value has been found yet. A lookup that returns null leaves the field null, so
     * the next call tries again.
     */
    private static String imsi = null;


    private SPDeviceUtil() {     }

    public static Map<String, String> getDeviceInfo(Context context) {
        Map<String, String> deviceInfo = new HashMap<String, String>();
        try {
            // A null context is replaced with the application context, so the lookups below still
            // have a ContentResolver.
            if (context == null) {
                context = SPApplication.appContext();
            }
            deviceInfo.put("os", "Android");
            deviceInfo.put("os_version", Build.VERSION.RELEASE);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("product", Build.PRODUCT);
            deviceInfo.put("name", getDeviceName(context));
            deviceInfo.put("wifi_address", SPNetUtil.getWifiMac(context));
            deviceInfo.put("imei", getIMEI(context));
            deviceInfo.put("serial", Build.SERIAL);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("devid", getDevID_Lagged(context));
            // A constant value; no check is made here.
            deviceInfo.put("antivirus", "1");
            deviceInfo.put("rooted", isRooted() ? "1" : "0");
            deviceInfo.put("package_name", SPApplication.getPkgName(context));
        } catch (Exception e) {
            PLog.v(e);
        }
        return deviceInfo;
    }

    /**
     * Changes which inputs trigger the ANDROID_ID fallback in getDevID_Lagged. It is set through
     * setDevIDUseAndroidIdEnabled.
     */
    static boolean sDevIDUseAndroidIdEnabled = false;

    public static String getDevID_Lagged(Context context) {

        String devid = devidLoad(context);
        // A stored ID is accepted only if it is exactly 32 characters long. Anything else,
        // including the "" that devidLoad returns when nothing is stored, forces a new ID to be
        // computed.
        if (TextUtils.isEmpty(devid) || devid.length() != 32) {
            String mac_address = SPNetUtil.getWifiMac(context);
            String IMEI = getIMEI(context);
            Log.i(TAG, "getDevID_Lagged: wifi mac=" + mac_address + ", imei=" + IMEI);

            boolean useAndroidIdDevID = false;
            // With the flag on, a missing IMEI alone selects ANDROID_ID. With the flag off, both
            // the IMEI and the Wi-Fi MAC must be empty.
            if (sDevIDUseAndroidIdEnabled) {
                Log.i(TAG, "getDevID_Lagged: DevID use android id is enabled");
                if (TextUtils.isEmpty(IMEI)) {
                    useAndroidIdDevID = true;
                }
            } else {
                if (TextUtils.isEmpty(IMEI) && SPNetUtil.isEmptyWifiMAC(mac_address)) {
                    useAndroidIdDevID = true;
                }
            }
            Log.i(TAG, "getDevID_Lagged: useAndroidIdDevID=" + useAndroidIdDevID);

            if (useAndroidIdDevID) {
                String androidID = Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
                Log.v(TAG, "getDevID_Lagged: Use ANDROID_ID devid=" + androidID);
                devid = androidID;
            } else {
                // The MAC, the IMEI and the configured SDK suffix are joined before hashing. Apps
                // with different suffixes therefore get different IDs on the same device.
                devid = mac_address + IMEI + SPApplication.getSdkDevIDSuffix();
                Log.v(TAG, "getDevID_Lagged: wifi + imei devid=" + devid);
            }
            // Both branches are hashed, so the stored value never holds the raw identifiers.
            devid = SPStringUtil.md5(devid);
            Log.v(TAG, "getDevID_Lagged: md5 devid=" + devid);
            // Storing the ID here lets later calls return it instead of computing it again.
            devidStore(context, devid);
        }
        return devid;
    }

    public static String getDevID_Enhanced(Context context) {

        String devid = devidLoad(context);

        // Uses the same 32-character test as getDevID_Lagged.
        if (TextUtils.isEmpty(devid) || devid.length() != 32) {

            String mac_address = SPNetUtil.getWifiMac(context);
            String IMEI = getIMEI(context);
            String SN = Build.SERIAL;

            StringBuffer deviceIdSb = new StringBuffer();
            // Each available identifier is followed by "-", and missing ones are skipped. For
            // example, a device with only an IMEI and an ANDROID_ID gives "<imei>-<androidId>".
            if (!SPNetUtil.isEmptyWifiMAC(mac_address)) {
                deviceIdSb.append(mac_address).append("-");
            }
            if (!TextUtils.isEmpty(IMEI)) {
                deviceIdSb.append(IMEI).append("-");
            }
            if (!TextUtils.isEmpty(SN)) {
                deviceIdSb.append(SN).append("-");
            }

            String androidID = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceIdSb.append(androidID);
            // A fixed suffix is added and the result is hashed twice. This makes the ID differ
            // from the getDevID_Lagged ID for the same inputs.
            devid = deviceIdSb.toString() + "_secureportal";
            devid = SPStringUtil.md5(devid);
            devid = SPStringUtil.md5(devid);
            devidStore(context, devid);
        }
        return devid;
    }

    private static void devidStore(Context context, String devid) {
        // The external-storage copy is always attempted first, whether or not a suffix is set.
        saveDevidEStorage(context, devid);

        // With an SDK suffix set, only the external file is written. The shared preferences record
        // is kept only for the case with no suffix.
        if (!TextUtils.isEmpty(SPApplication.getSdkDevIDSuffix())) {
            return;
        }

        JSONObject object = new JSONObject();
        SPJSONUtil.put(object, "model", Build.MODEL);
        SPJSONUtil.put(object, "wifi", SPNetUtil.getWifiMac(context));

        String did = SPStringUtil.opt(devid);
        // The CRC32 covers only the characters after the first eight. devidLoad recomputes it the
        // same way to verify the record, so both places must use the same offset.
        if (did.length() > 8) {
            SPJSONUtil.put(object, "did", did);
            CRC32 crc32 = new CRC32();
            crc32.update(did.substring(8).getBytes());
            SPJSONUtil.put(object, "crc32", String.valueOf(crc32.getValue()));
        }

        // The JSON record is Base64-encoded with NO_WRAP so it fits in one string preference.
        // devidLoad decodes it with the same flag.
        String devidStr = Base64.encodeToString(object.toString().getBytes(), Base64.NO_WRAP);
        PLog.v("devidStore devid=%s", did);
        PLog.v("devidStore str=%s", devidStr);
        SharedPreferences prefs = context.getSharedPreferences(
                "sportal_devinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("devid", devidStr);
        // commit writes synchronously, so the value is saved before this method returns.
        editor.commit();
    }

    private static String devidLoad(Context context) {

        // A non-empty external file is returned as it is, without checks. The 32-character test in
        // the callers decides whether it is used.
        String devid = getDevidEStorage(context);
        if (!TextUtils.isEmpty(devid)) {
            return devid;
        }

        // With an SDK suffix the preferences record is never read. "" is returned, and the caller
        // then computes a new ID.
        if (!TextUtils.isEmpty(SPApplication.getSdkDevIDSuffix())) {
            return "";
        }

        PLog.i("devidLoad: read pref sportal_devinfo info.");
        SharedPreferences prefs =
                context.getSharedPreferences("sportal_devinfo", Context.MODE_PRIVATE);
        String str = prefs.getString("devid", "");
        PLog.v("devidLoad str=%s", str);

        String didStr = new String(Base64.decode(str, Base64.NO_WRAP));
        if (didStr.length() > 1 && didStr.charAt(0) == '{') {
            JSONObject object = SPJSONUtil.parseObject(didStr);

            // The record is accepted only if it was written on the same model and its CRC32
            // matches. Otherwise the method returns devid, which is empty at this point.
            if (object.optString("model").equalsIgnoreCase(Build.MODEL)) {
                didStr = object.optString("did");
                if (didStr.length() > 8) {
                    CRC32 crc32 = new CRC32();
                    crc32.update(didStr.substring(8).getBytes());
                    if (crc32.getValue() == SPStringUtil.parseLong(object.optString("crc32"))) {
                        PLog.v("devidLoad: save crc32 decoded didStr=%s", didStr);
                        // Saving again copies a verified record back to the external file as well.
                        devidStore(context, didStr);
                    } else {
                        didStr = devid;
                    }
                } else {
                    didStr = devid;
                }
            } else {
                didStr = devid;
            }
        } else {
            // Text that is not JSON is taken as an ID in the older format and rewritten through
            // devidStore in the current format.
            PLog.v("devidLoad: save ols version didStr=%s", didStr);
            devidStore(context, didStr);
        }
        PLog.v("devidLoad devid=%s", didStr);
        return didStr;
    }

    public static String getDeviceName(Context context) {
        String device = "";

        // The Bluetooth adapter name is tried first, then the system "device_name" setting, and
        // both are skipped without the permission. If neither gives a name, the result is "<brand>
        // <model>".
        if (hasPermission(context, Manifest.permission.BLUETOOTH)) {
            try {
                device = SPStringUtil.opt(BluetoothAdapter.getDefaultAdapter().getName());
            } catch (Throwable e) { }

            if (SPStringUtil.opt(device).length() < 1) {
                try {
                    device = SPStringUtil.opt(Settings.System.getString(context.getContentResolver(), "device_name"));
                } catch (Throwable e) { }
            }
        }

        device = SPStringUtil.opt(device);
        if (device.length() <= 0) {
            device = Build.BRAND + " " + Build.MODEL;
        }
        return device;
    }


    public static String getIMEI(Context context) {
        // Returns the cached value. Because "" counts as not found, a failed lookup is retried on
        // every call.
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }

        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager)
                        context.getSystemService(android.content.Context.TELEPHONY_SERVICE);

                imei = telephonyManager.getDeviceId();
                imei = SPStringUtil.opt(imei);
                // An empty IMEI, or one made of fifteen zeros, triggers a fallback to the
                // "ro.gsm.imei" system property.
                if ((imei.length() < 1) || "000000000000000".equals(imei)) {
                    imei = SPSystemUtil.getProperty("ro.gsm.imei");
                    imei = SPStringUtil.opt(imei);
                }

            } catch (SecurityException e) {
                // A permission error leaves imei as it was, so the call returns the earlier value.
                PLog.e("getIMEI SecurityException %s", e.getMessage());
            } catch (Exception e) {
                // For any other failure, the fifteen-zero value is stored only if imei is null at
                // that point.
                if (imei == null) imei = "000000000000000";
                PLog.e("getIMEI Exception %s", e.getMessage());
            }
        }
        return imei;
    }


    public static String getIMSI(Context context) {
        if (imsi != null) {
            return imsi;
        }

        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager)
                        context.getSystemService(android.content.Context.TELEPHONY_SERVICE);

                imsi = telephonyManager.getSubscriberId();
            } catch (Exception e) {

            }
        }
        return imsi;
    }


    /**
     * Three sources are tried in order until one gives a non-empty string. The first is a
     * reflective getAddress call on the adapter's internal mService, and any reflection failure is
     * ignored. The next is the "persist.service.bdroid.bdaddr" system property, and the last is
     * the "bluetooth_address" secure setting.
     */
    public static String getBluetoothAddress(Context context) {
        String address = "";

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            Field mServiceField = BluetoothAdapter.class.getDeclaredField("mService");

            Object btManagerService = mServiceField.get(mBluetoothAdapter);

            if (btManagerService != null) {
                Method addressMethod = btManagerService.getClass().getDeclaredMethod("getAddress");
                Object val = addressMethod.invoke(btManagerService);
                if (val != null) {
                    if (val instanceof String) {
                        address = SPStringUtil.opt((String) val);
                    }
                }
            }
        } catch (Throwable e) { }

        if (address.isEmpty()) {
            address = SPStringUtil.opt(SPSystemUtil.getProperty("persist.service.bdroid.bdaddr"));
        }

        // The last source needs a context. A null context skips it, so the method may return "".
        if (address.isEmpty() && context != null) {
            address = SPStringUtil.opt(Settings.Secure.getString(
                    context.getContentResolver(), "bluetooth_address"
            ));
        }

        return address;
    }


    public static int getSdkVersion () {
        return Build.VERSION.SDK_INT;
    }


    public static boolean isEmulator() {
        // Matches a product that is exactly "sdk" or that contains "_sdk" or "sdk_".
        return Build.PRODUCT != null
                && (    Build.PRODUCT.equals("sdk")
                || Build.PRODUCT.contains("_sdk")
                || Build.PRODUCT.contains("sdk_")   );
    }


    public static boolean isTablet(Context context) {
        // Masks out the screen-size bits, so both large and xlarge layouts count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context) {
        return (context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE);
    }


    public static boolean isRooted() {
        // Any one check returning true is enough. checkRootMethod1, the test-keys tag check, is
        // not part of this test.
        return checkRootMethod2()
                || checkRootMethod3()
                || checkRootMethod4();
    }

    private static boolean checkRootMethod1() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkRootMethod2() {
        return UriUtils.newFile("/system/app/Superuser.apk").exists();
    }

    private static boolean checkRootMethod3() {
        // If an su binary exists at any of these paths, the device counts as rooted.
        String[] paths = { "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su" };
        for (String path : paths) {
            if (UriUtils.newFile(path).exists()) return true;
        }
        return false;
    }

    private static boolean checkRootMethod4() {
        Process process = null;
        try {
            // Runs "which su", and any line of output counts as rooted. Any failure counts as not
            // rooted, and the process is destroyed in every case.
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            int result = (in.readLine() == null ? -1 : 0);
            if (result == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Name of the directory under external storage that holds the device ID files.
     */
    public final static String exteranlStorageDirName = "secqax";

    private static String getDevidEStorage(Context context) {

        String devid;

        // An empty path means storage cannot be used, and "" is returned so the caller falls back.
        String devidFilePath = isExternalStorageReady(context);

        if (TextUtils.isEmpty(devidFilePath)) {
            PLog.i("getDevidEStorage: return empty decid for devidFilePath is empty");
            return "";
        }

        devid = new String(SPFileUtil.readFile(devidFilePath));
        PLog.i("getDevid frome ExternalStorage " + devid + " , devidFilePath ");

        return devid;
    }

    private static boolean saveDevidEStorage(Context context, String devid) {

        String devidFilePath = isExternalStorageReady(context);

        if (TextUtils.isEmpty(devidFilePath)) {
            PLog.i("saveDevidEStorage: return devidFilePath is empty.");
            return false;
        }

        PLog.i("sdk save DeviceID to ExternalStorage " + devid + "             " + devidFilePath);
        // The file holds only the bare ID, with no model or checksum, unlike the preferences
        // record.
        SPFileUtil.writeFile(devidFilePath, devid.getBytes());

        return true;
    }


    /**
     * Returns a file path rather than a boolean: "" when storage cannot be used, otherwise one of
     * two candidate files.
     */
    private static String isExternalStorageReady(Context context) {

        if (!hasStoragePermission(context)) {
            Log.i("sdk", "no storagePermission granted");
            return "";
        }

        String SDCardpath  = SPFileUtil.getSdCardPath();
        String sportalDeviceDir = SDCardpath+"/"+exteranlStorageDirName;
        // If the SD card path is empty or SPFileUtil.checkDirExist fails for the directory, "" is
        // returned, and both loading and saving are skipped.
        if (TextUtils.isEmpty(SDCardpath) || !SPFileUtil.checkDirExist(sportalDeviceDir)) {
            PLog.i("isExternalStorageReady: return empty");
            return "";
        }

        // The per-package file is named by the MD5 of the package name. The common file is named
        // by the MD5 of "secqax" plus the SDK suffix, so apps with the same suffix resolve to the
        // same common file.
        String deviceFilePathPackage = sportalDeviceDir + "/" + SPStringUtil.md5(context.getPackageName());
        String deviceFilePathCommon = sportalDeviceDir + "/" + SPStringUtil.md5(exteranlStorageDirName +
                SPApplication.getSdkDevIDSuffix());

        // Paths are chosen in this order: an existing per-package file, then an existing common
        // file, and otherwise the per-package path, where a new file will be written.
        if (SPFileUtil.getFileExist(deviceFilePathPackage)) {
            PLog.i("isExternalStorageReady: deviceFilePathPackage  : " + deviceFilePathPackage );
            return deviceFilePathPackage;
        } else if (SPFileUtil.getFileExist(deviceFilePathCommon)) {
            // When only the common file exists, it is copied to the per-package path if
            // SPFileUtil.checkFileExist returns true for that path. The common path is still
            // returned.
            if (SPFileUtil.checkFileExist(deviceFilePathPackage)) {
                try {
                    PLog.i("isExternalStorageReady: copy devid from "
                            + deviceFilePathCommon + " to " + deviceFilePathPackage);

                    SPFileUtil.copyFile(
                            UriUtils.newFile(deviceFilePathCommon),
                            UriUtils.newFile(deviceFilePathPackage)
                    );
                } catch (Exception e) {
                    PLog.e(" isExternalStorageReady error : " + e.toString());
                }
            }

            return deviceFilePathCommon;
        } else {
            PLog.i("isExternalStorageReady: deviceFilePathPackage else  : " + deviceFilePathPackage );
            return deviceFilePathPackage;
        }
    }

    public static boolean hasStoragePermission(Context context) {
        return SPPermissionUtil.hasStoragePermission(context);
    }


    /**
     * Plain holders that are set and read through the accessors below; nothing else in this class
     * uses them.
     */
    private static String externalIMEI;
    private static String urlParameter;
    private static String algVersionParameter;
    private static String appIdParameter;

    public static String getExternalIMEI() {
        return externalIMEI;
    }

    public static void setExternalIMEI(String in_externalIMEI) {
        externalIMEI = in_externalIMEI;
    }

    public static String getUrlParameter() {
        return urlParameter;
    }

    public static void setUrlParameter(String in_urlParameter) {
        urlParameter = in_urlParameter;
    }

    public static String getAlgVersionParameter() {
        return algVersionParameter;
    }

    public static void setAlgVersionParameter(String in_algVersionParameter) {
        algVersionParameter = in_algVersionParameter;
    }

    public static String getAppIdParameter() {
        return appIdParameter;
    }

    public static void setAppIdParameter(String in_appIdParameter) {
        appIdParameter = in_appIdParameter;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Runtime permissions start at Android M, and below that every permission is reported as
        // granted. A failure during the check counts as not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                return SPPermissionUtil.checkSelfPermission(context, permission)
                        == PackageManager.PERMISSION_GRANTED;
            } catch (Throwable e) { }
            return false;
        }
        return true;
    }

    /**
     * Affects only IDs computed after this call; an ID that is already stored keeps being
     * returned.
     */
    public static void setDevIDUseAndroidIdEnabled(boolean enabled) {
        Log.i(TAG, "setDevIDUseAndroidIdEnabled: " + enabled);
        sDevIDUseAndroidIdEnabled = enabled;
    }

}
