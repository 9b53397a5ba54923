/*
 * Asks the user to accept a server certificate. A registered PromptTrustCertCallback gets the
 * first chance; otherwise an activity intent is built and started, carrying the leaf certificate,
 * a host name and the debug flag. All state sits in static fields shared by every caller: the
 * callback, an optional replacement intent, the debug flag and a cached host name. The setters
 * must therefore run before handlePromptTrustCert to take effect. Once the activity start call
 * returns, SslCoreTrustManager is told that the confirm dialog is showing.
 */
package com.mobile.emm.ssl.sdk.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mobile.emm.ssl.sdk.PromptTrustCertCallback;
import com.mobile.emm.ssl.sdk.core.SslCoreTrustManager;
import com.mobile.emm.ssl.sdk.log.Log;
import com.mobile.emm.ssl.sdk.model.SslSocketFactoryImpl;

import java.security.cert.X509Certificate;
import java.util.Arrays;

public class SslUiDispatcher {
    private static final String TAG = "SslUiDispatcher";
    public static final String SSL_CONFIRM_CERT_ACTION = "com.mobile.emm.intent.ssl.action.CONFIRM_CERT";
    /**
     * Sent as the "debug_mode" extra; when true, TrustCertActivity adds the full certificate
     * details to its message.
     */
    protected static boolean sDebugMode = false;
    /**
     * When non-null, this one Intent object is reused for every prompt, and each prompt overwrites
     * its extras.
     */
    static Intent sCustomPromptIntent = null;
    private static PromptTrustCertCallback sPromptTrustCertCallback = null;
    private static final boolean PROMPT_TRUST_CERT_NEW_INSTANCE_MODE = false;


    /**
     * 设置让用户确认接受或拒绝该证书时的回调接口
     *
     * @param callback
     */
    public static void setPromptTrustCertCallback(PromptTrustCertCallback callback) {
        Log.i(TAG, "setPromptTrustCertCallback: " + callback);
        sPromptTrustCertCallback = callback;
    }

    /**
     * The callback decides when one is set, otherwise false; TrustCertActivity.onNewIntent uses
     * this to decide whether to reload the new intent's data.
     */
    public static boolean isPromptTrustCertNewInstanceMode() {
        if (sPromptTrustCertCallback != null) {
            return sPromptTrustCertCallback.onNewInstanceMode();
        }
        return PROMPT_TRUST_CERT_NEW_INSTANCE_MODE;
    }

    private static String sRequestHostName = null;

    /**
     * 获取需要连接的服务器工作域名
     */
    public static String getRequestHostName() {
        // The host name is fetched lazily from SslSocketFactoryImpl and cached once non-empty, so
        // later factory values are not seen unless setRequestHostName replaces it; an empty
        // factory value is asked for again on the next call.
        if (TextUtils.isEmpty(sRequestHostName)) {
            sRequestHostName = SslSocketFactoryImpl.getRequestHostName();
        }
        return sRequestHostName;
    }

    /**
     * 手动设置HostName，以便Ui页面提示
     *
     * @param hostName
     */
    public static void setRequestHostName(String hostName) {
        // Passing null or empty clears the cache, so the next getRequestHostName asks
        // SslSocketFactoryImpl again.
        sRequestHostName = hostName;
    }

    /**
     * 提示用户证书认证
     *
     * @param context
     * @param trustedChain
     * @param authType
     */
    public static void handlePromptTrustCert(Context context, X509Certificate[] trustedChain, String authType) {
        // The activity is used when no callback is set or the callback returns false.
        if (sPromptTrustCertCallback != null) {
            boolean handled = sPromptTrustCertCallback.onPromptTrustCert(trustedChain, authType);
            // When the callback reports the prompt as handled, the activity below is not started.
            if (handled) {
                Log.i(TAG, "handlePromptTrustCert: handled by " + sPromptTrustCertCallback);
                return;
            }
        }
        Log.i(TAG, "handlePromptTrustCert: Starting prompt Trust Cert Activity");
        boolean started = promptTrustCertActivity(context, trustedChain, authType);
        Log.i(TAG, "handlePromptTrustCert: started=" + started);
    }

    /**
     * The authType parameter carries the host name shown to the user, and only the leaf chain[0]
     * is sent; startTrustCertActivity catches its own failures, so true means a non-empty chain
     * was handed over for starting.
     */
    public static boolean promptTrustCertActivity(Context context, X509Certificate[] chain, String authType) {
        boolean result = false;
        X509Certificate cert;
        // A null or empty chain returns false without starting anything.
        if (chain == null || chain.length == 0) {
            Log.e(TAG, "promptTrustCertActivity: Invalid certs=" + Arrays.toString(chain));
            return result;
        }
        if (TextUtils.isEmpty(authType)) {
            // An empty value falls back to the cached or factory host name.
            authType = getRequestHostName();
        }
        try {
            cert = chain[0];
            Log.i(TAG, "promptTrustCertActivity: requestHostName=" + authType);
            startTrustCertActivity(context, cert, authType);
            result = true;
        } catch (Exception e) {
            Log.e(TAG, "promptTrustCertActivity failed: " + e, e);
        }
        return result;
    }

    /**
     * Debug Log 模式
     *
     * @param debugMode
     */
    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    /**
     * 自定义的Intent
     *
     * @param customPromptIntent
     */
    public static void setCustomPromptIntent(Intent customPromptIntent) {
        Log.i(TAG, "setCustomPromptIntent: " + customPromptIntent);
        sCustomPromptIntent = customPromptIntent;
    }

    public static Intent getPromptIntent(Context context) {
        Intent intent;
        if (sCustomPromptIntent != null) {
            intent = sCustomPromptIntent;
        } else {
            // The default intent targets the bundled dialog activity; a custom intent replaces it
            // completely.
            intent = new Intent(context, TrustCertActivity.class);
        }
        return intent;
    }

    public static void startTrustCertActivity(Context context, X509Certificate cert, String authType) {
        try {
            Intent intent = getPromptIntent(context);
            Log.d(TAG, "promptTrustCertActivity: cert= " + cert + " +hostname=" + authType);
            // These extra keys must match the ones TrustCertActivity.resolveIntentExtras reads.
            intent.putExtra("certificate", cert);
            intent.putExtra("request_host_name", authType);
            intent.putExtra("debug_mode", sDebugMode);
            // NEW_TASK is required when the context is not an Activity, for example an application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // This is reached only if startActivity did not throw.
            SslCoreTrustManager.onCertConfirmDialogShow();
        } catch (Throwable throwable) {
            Log.e(TAG, "startTrustCertActivity failed: " + throwable, throwable);
        }
    }
}
