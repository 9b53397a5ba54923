package com.welvobex.sslvpn.development.utils;

import android.text.TextUtils;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.model.AuthServer;
import com.welvobex.sslvpn.development.tool.AuthTypes;

import timber.log.Timber;

/**
 * portal data utils
 */
public class PortalDataUtil implements AuthTypes {
    private static final String TAG = "PortalDataUtil";

    /**
     * QR login auth flag (`qrcode_flag`): input username to login
     */
    public static final int QR_USERNAME_LOGIN_AUTH_FLAG = 0;

    /**
     * QR login auth flag (`qrcode_flag`): input username and scan QR code to login
     */
    public static final int QR_USERNAME_AND_SCAN_QR_LOGIN_AUTH_FLAG = 1;

    /**
     * QR login auth flag (`qrcode_flag`): only scan QR code to login
     */
    public static final int QR_ONLY_SCAN_QR_LOGIN_AUTH_FLAG = 2;

    /**
     * Check auth server is real need removed for
     *
     * @return Need removed if true, otherwise ignored.
     */
    public static boolean isNeedRemovedAuthServer(AuthServer authServer) {
        if (!GlobalApp.isOemZsh()) {
            Timber.tag(TAG).d("isNeedRemovedAuthServer: Ignored for not sinopecgroup custom project.");
            return false; // Make sure not sinopecgroup custom project
        }

        // authServer must not be null, because getName() is called on it without a check.
        String authName = authServer.getName();
        if (TextUtils.isEmpty(authName)) {
            Timber.tag(TAG).w("isNeedRemovedAuthServer: Ignored Empty auth name server %s", authServer);
            return false; // Invalid auth name
        }

        // 滤掉“扫码登录”按钮
        if (isQRAuthName(authName) && isOnlyScanQRLoginAuthFlag(authServer.qrcode_flag)) {
            Timber.tag(TAG).w("isNeedRemovedAuthServer: Only Scan QR Login Auth server=%s", authServer);
            return true;
        }

        // A server is removed only when both tests pass: its name holds QR text and qrcode_flag is
        // exactly 2. A QR-named server with flag 1 (username plus scan) is kept.
        return false;
    }

    /**
     * Check QR login auth name for
     *
     * @return Auth qr name if true, otherwise not
     */
    public static boolean isQRAuthName(String authName) {
        if (TextUtils.isEmpty(authName)) {
            Timber.tag(TAG).w("isQRAuthName: Empty authName=%s", authName);
            return false;
        }

        // Matching looks for substrings of localized resource strings, so the same name can match
        // in one device language and not in another.
        final String scanQR = GlobalApp.getContext().getString(R.string.vpn_auth_server_scan_qr);
        if (authName.contains(GlobalApp.getContext().getString(R.string.vpn_auth_server_qr)) || authName.contains(scanQR)) {
            Timber.tag(TAG).w("isQRAuthName: QR login auth name=%s", authName);
            return true;
        }

        return false;
    }

    /**
     * "Only Scan QR Login" auth flag check for
     *
     * @return Only Scan QR if true, otherwise return not
     */
    public static boolean isOnlyScanQRLoginAuthFlag(int qrcodeFlag) {
        // A negative flag would fail the equality test anyway. This branch only adds the warning
        // log, and the same holds in the two checks below.
        if (qrcodeFlag < 0) { // Invalid qrcode flag value
            Timber.tag(TAG).w("isOnlyScanQRAuthFlag: Invalid qrFlag=%s", qrcodeFlag);
            return false;
        }

        return qrcodeFlag == QR_ONLY_SCAN_QR_LOGIN_AUTH_FLAG;
    }

    /**
     * "QR Username and Scan QR Login" auth flag check for
     *
     * @return return if true or not
     */
    public static boolean isQrUsernameAndScanQrLoginAuthFlag(int qrcodeFlag) {
        if (qrcodeFlag < 0) { // Invalid qrcode flag value
            Timber.tag(TAG).w("isQrUsernameAndScanQrLoginAuthFlag: Invalid qrFlag=%s", qrcodeFlag);
            return false;
        }

        return qrcodeFlag == QR_USERNAME_AND_SCAN_QR_LOGIN_AUTH_FLAG;
    }

    /**
     * "QR USERNAME Login" auth flag check for
     *
     * @return return if true or not
     */
    public static boolean isQrUsernameLoginAuthFlag(int qrcodeFlag) {
        if (qrcodeFlag < 0) { // Invalid qrcode flag value
            Timber.tag(TAG).w("isQrUsernameLoginAuthFlag: Invalid qrFlag=%s", qrcodeFlag);
            return false;
        }
        
        return qrcodeFlag == QR_USERNAME_LOGIN_AUTH_FLAG;
    }

    /**
     *  Multi factor auth name check for
     *
     * @return return if true or not
     */
    public static boolean isMultiFactorAuthName(String authName) {
        if (TextUtils.isEmpty(authName)) {
            Timber.tag(TAG).w("isMultiFactorAuthName: Empty authName=%s", authName);
            return false;
        }

        final String multiFactor = GlobalApp.getContext().getString(R.string.vpn_auth_server_multi_factor);
        // Either of the two localized wordings counts as a multi-factor name.
        if (authName.contains(GlobalApp.getContext().getString(R.string.vpn_auth_server_multiple_factor))
                || authName.contains(multiFactor)) {
            Timber.tag(TAG).w("isMultiFactorAuthName: Multi factor auth name=%s", authName);
            return true;
        }

        return false;
    }

    /**
     * Need hide "QR Login Auth" view for
     *
     * @return return if true or not
     */
    public static boolean isNeedHideQRLoginAuthView(AuthServer authServer) {
        if (!GlobalApp.isOemZsh()) {
            Timber.tag(TAG).d("isNeedHideQRLoginAuthView: Ignored for not sinopecgroup custom project.");
            return false; // Make sure not sinopecgroup custom project
        }

        // authServer must not be null, because getName() is called on it without a check.
        String authName = authServer.getName();
        if (TextUtils.isEmpty(authName)) {
            Timber.tag(TAG).w("isNeedHideQRLoginAuthView: Ignored Empty auth name server %s", authServer);
            return false; // Invalid auth name
        }

        // 滤掉“扫码登录”按钮
        if (isQRCodeAuthServer(authServer)) {
            // Unlike isNeedRemovedAuthServer, the name need not contain QR text here. A flag of 2
            // or a sub type of 18 is enough to hide the view.
            return true;
        }

        return false;
    }

    /**
     * QR code auth server check for
     *
     * @return Yes if true, otherwise Not
     */
    public static boolean isQRCodeAuthServer(AuthServer authServer) {
        if (authServer == null) {
            Timber.tag(TAG).w("isQRCodeAuthServer: server == null");
            return false;
        }

        // Either condition alone is enough: qrcode_flag equal to 2, or sub type equal to 18.
        if (isOnlyScanQRLoginAuthFlag(authServer.qrcode_flag) || isQRCodeSubAuthType(authServer.getSubType())) {
            Timber.tag(TAG).w("isNeedHideQRLoginAuthView: Multi Factor and Only Scan QR Login Auth server=%s", authServer);
            return true;
        }

        return false;
    }

    /**
     * QR code auth sub type check for
     *
     * @return Yes if true, otherwise Not
     */
    public static boolean isQRCodeSubAuthType(int authSubType) {
        return authSubType == 18; // QR code auth sub type
    }
}
