/*
 * Stores custom certificate sources and a user trust choice in the SDK's preference store through
 * SslPrefUtil. Lists of asset file names or certificate strings are turned into JSON by
 * SslCertUtils, written as one string under their own key, and decoded again on read. The getPref
 * methods copy the decoded list, so callers always receive a non-null list they can modify. A
 * separate boolean key records whether the user confirmed trusting a certificate, and false is the
 * default passed when it is read.
 */
package com.mobile.emm.ssl.sdk.core;

import android.content.Context;

import com.mobile.emm.ssl.sdk.cert.SslCertUtils;
import com.mobile.emm.ssl.sdk.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:  Represents the customized assets certificate file list using pref util,
 *                      A company have self service certificate, it needs to read the cert
 *                      files from the SP file of assets, for example:
 *                      setCustomAssetSslCertFileList(context, Arrays.asList("cert_01.pem", ...));
 *                      getCustomAssetSslCertFileList()
 * 
 */
public class PrefCertManager {
    private static final String TAG = "PrefCertManager";
    /**
     * Each list key holds a single JSON string, and the trust key holds a boolean.
     */
    public static final String CUSTOM_ASSET_SSL_CERT_FILES_LIST = "custom_ssl_cert_asset_files";
    public static final String CUSTOM_SSL_CERT_STR_LIST = "custom_ssl_cert_str_list";
    public static final String KEY_USER_TRUST_SELECT_CERT_OR_NOT = "user_trust_select_cert_or_not";
    /**
     * set the cert strings to pref
     *
     */
    public static void setCustomSslCertStrList(Context context, List<String> certStrList) {
        // A null or empty list is not rejected. It still writes an empty string, which overwrites
        // any list stored earlier. Any exception from serialising or writing is logged and
        // swallowed, so the caller gets no failure signal.
        try {
            String certListJson = "";
            if (certStrList == null || certStrList.isEmpty()) {
                Log.e(TAG, "setCustomSslCertStrList: Invalid certStrList: " + certStrList);
            }
            else {
                certListJson = SslCertUtils.toJsonStr(certStrList);
            }
            setCustomSslCertStrListJson(context, certListJson);
        } catch (Exception e) {
            Log.e(TAG, "setCustomAssetSslCertFileList: " + e, e);
        }
    }

    /**
     * set the asset files to pref
     * 
     */
    public static void setCustomAssetSslCertFileList(Context context, List<String> assetCertFiles) {
        // Same contract as setCustomSslCertStrList: a null or empty list stores an empty string in
        // place of the old value, and exceptions are logged, not thrown.
        try {
            String assetCertJson = "";
            if (assetCertFiles == null || assetCertFiles.isEmpty()) {
                Log.e(TAG, "setCustomAssetSslCertFileList: Invalid assetCertFiles: " + assetCertFiles);
            }
            else {
                assetCertJson = SslCertUtils.toJsonStr(assetCertFiles);
            }
            setCustomAssetSslCertFileListJson(context, assetCertJson);
        } catch (Exception e) {
            Log.e(TAG, "setCustomAssetSslCertFileList: " + e, e);
        }
    }

    /**
     * get the asset files from SP
     *
     */
    public static List<String> getCustomAssetSslCertFileList(Context context) {
        // Returns whatever SslCertUtils decodes from the stored JSON, which is an empty string
        // when nothing was stored. Use getPrefAssetSslCertFileList when a non-null result is
        // required.
        String assetCertFilesJson = getCustomAssetSslCertFileListJson(context);
        return SslCertUtils.getCustomAssetSslCertFileList(assetCertFilesJson);
    }
    /**
     * get the asset files list
     * 
     */
    public static List<String> getPrefAssetSslCertFileList(Context context) {
        // Copies into a fresh list, so a null or empty decode yields an empty list, and changes to
        // the result do not reach the decoded list.
        List<String> certListResult = new ArrayList<>();
        List<String> certFileList = getCustomAssetSslCertFileList(context);
        if (certFileList == null || certFileList.isEmpty()) {
            return certListResult;
        }
        certListResult.addAll(certFileList);
        return certListResult;
    }
    /**
     * get the cert strings list
     * 
     */
    public static List<String> getPrefSslCertStrList(Context context) {
        // Reads and decodes the stored certificate strings, then copies them into a new list. A
        // null or empty decode gives an empty list, never null.
        List<String> certListResult = new ArrayList<>();
        String certListJson = getCustomSslCertStrListJson(context);
        List<String> certCustomList = SslCertUtils.getCustomSslCertStrList(certListJson);
        if (certCustomList == null || certCustomList.isEmpty()) {
            return certListResult;
        }
        certListResult.addAll(certCustomList);
        return certListResult;
    }
    /**
     * set the cert strings json to the SP file
     * 
     */
    public static void setCustomSslCertStrListJson(Context context, String assetCertJson) {
        // The JSON is written as given with no validation, so passing an empty string clears the
        // stored list.
        SslPrefUtil.setString(context, CUSTOM_SSL_CERT_STR_LIST, assetCertJson);
    }
    /**
     * get the cert strings json from the SP file
     * 
     */
    public static String getCustomSslCertStrListJson(Context context) {
        // The empty string is returned when the key was never written.
        return SslPrefUtil.getString(context, CUSTOM_SSL_CERT_STR_LIST, "");
    }
    /**
     * set the asset cert files to the SP file
     * 
     */
    public static void setCustomAssetSslCertFileListJson(Context context, String assetCertJson) {
        SslPrefUtil.setString(context, CUSTOM_ASSET_SSL_CERT_FILES_LIST, assetCertJson);
    }
    /**
     * get the asset cert files from the SP file
     * 
     */
    public static String getCustomAssetSslCertFileListJson(Context context) {
        return SslPrefUtil.getString(context, CUSTOM_ASSET_SSL_CERT_FILES_LIST, "");
    }

    /**
     * the user choose the trust or un-trust button on the security alert dialog,
     * the operation will be saved
     * 
     */
    public static void confirmTrustCertificate(Context context) {
        // This only ever records true. Recording an explicit rejection needs
        // setUserTrustSelectCertOrNot(context, false).
        setUserTrustSelectCertOrNot(context, true);
    }

    public static void setUserTrustSelectCertOrNot(Context context, boolean trusted) {
        SslPrefUtil.setBoolean(context, KEY_USER_TRUST_SELECT_CERT_OR_NOT, trusted);
    }

    public static boolean isUserTrustSelectCertOrNot(Context context) {
        // False is passed as the default, so an unset or removed key reads as not trusted.
        return SslPrefUtil.getBoolean(context, KEY_USER_TRUST_SELECT_CERT_OR_NOT, false);
    }

    public static void removeUserTrustSelectCertOrNot(Context context) {
        // Deleting the key, unlike storing false, makes later reads fall back to the default.
        SslPrefUtil.removeKey(context, KEY_USER_TRUST_SELECT_CERT_OR_NOT);
    }
}
