/*
 * Shows a non-cancelable alert telling the user that the server certificate is not trusted, built
 * from the certificate, host name and debug flag in the launch intent. onCreate reads the extras
 * and then builds the dialog. Its single button confirms trust through SslCoreTrustManager and
 * finishes; a long press on that button rebuilds the dialog with the full certificate details
 * instead. onStop reports the dialog as dismissed and finishes, so leaving the screen ends the
 * prompt without a confirmation. All text is looked up from string resources by name, with
 * built-in Chinese defaults.
 */
package com.mobile.emm.ssl.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.mobile.emm.ssl.sdk.cert.HttpsCertUtils;
import com.mobile.emm.ssl.sdk.core.SslCoreTrustManager;
import com.mobile.emm.ssl.sdk.log.Log;
import com.mobile.emm.ssl.sdk.util.IntentExtraUtils;
import com.mobile.emm.ssl.sdk.util.ResourceUtils;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 证书认证的确认对话框
 */
public class TrustCertActivity extends Activity {
    protected X509Certificate mCert = null;
    protected Context mContext;
    protected String mRequestHostName;
    protected boolean mDebugMode = false;
    protected String mCertAdditionalInfo = "";
    private final static String TAG = "TrustCertActivity";
    /**
     * Both %1$s placeholders receive mRequestHostName.
     */
    private final static String SSL_CERT_UNTRUSTED_CERT_PROMPT_FMT = "您尝试访问%1$s，但服务器出示的证书尚未生效。没有任何信息可表明证书是否可信。我们无法保证您与通信的地址是 %1$s 而不是攻击者，将拒绝信任此证书。";
    /**
     * Set by formatCetInfo once the details have been appended; appendCertDetailInfo checks it so
     * the details are added at most once.
     */
    protected boolean sCertDetailShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for string lookups and for confirmTrustCertificate.
        mContext = getApplicationContext();
        Log.i(TAG, "onCreate: savedInstanceState=" + savedInstanceState);
        initIntentData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent: " + intent.toUri(0));
        // setIntent makes resolveIntentExtras read the new extras; outside new-instance mode, the
        // intent is stored but the current dialog keeps the old data.
        setIntent(intent);
        if (isNewInstanceMode()) {
            Log.i(TAG, "resolveIntentExtras: init Intent data for new instance mode");
            initIntentData();
        } else {
            Log.i(TAG, "resolveIntentExtras: Ignored not new instance mode");
        }
    }

    /**
     * 初始化数据
     */
    protected void initIntentData() {
        resolveIntentExtras();
        initViewData();
    }

    protected void resolveIntentExtras() {
        Serializable serializable;
        // If the extra is not an X509Certificate, mCert and mCertAdditionalInfo keep their
        // previous values, which are null and "" on first creation.
        serializable = IntentExtraUtils.getSerializableExtra(getIntent(), "certificate");
        mRequestHostName = getIntent().getStringExtra("request_host_name");
        mDebugMode = getIntent().getBooleanExtra("debug_mode", false);
        Log.i(TAG, "resolveIntentExtras: mDebugMode=" + mDebugMode);
        if (serializable instanceof X509Certificate) {
            mCert = (X509Certificate) serializable;
            Log.v(TAG, "resolveIntentExtras: cert=" + mCert);
            mCertAdditionalInfo = getCertAdditionalInfo(mCert);
            Log.v(TAG, "resolveIntentExtras: Cert Additional Info=" + mCertAdditionalInfo);
        }
    }

    /**
     * 初始化显示界面
     */
    protected void initViewData() {
        final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(format(mCert));
        String title = getStringText("ssl_cert_unsafe_cert_prompt", "安全提示");
        String positiveText = getStringText("ssl_cert_confirm", "确定");

        builder.setTitle(title);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onConfirmTrustCertificate();
                finish();
            }
        });
        final AlertDialog dialog = builder.create();
        // Together these stop the back key and outside touches from closing the dialog, leaving
        // the button or leaving the activity as the only ways out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        // This must follow show(), because AlertDialog buttons do not exist until the dialog has
        // been created.
        setDialogViewAdditionalInfo(dialog);
    }

    /**
     * 处理对话框证书详情显示和点击事件
     *
     * @param dialog
     */
    protected void setDialogViewAdditionalInfo(final AlertDialog dialog) {
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // appendCertDetailInfo shows a new dialog before this one is dismissed; returning
                // true consumes the long press, so the confirm click does not also fire.
                appendCertDetailInfo();
                dialog.dismiss();
                return true;
            }
        });
    }

    /**
     * 开启调试模式，追加【证书不信任】显示证书详情
     */
    protected void appendCertDetailInfo() {
        Log.i(TAG, "appendCertDetailInfo: current sCertDetailShown=" + sCertDetailShown);
        // If the first dialog was already built with debug_mode true, the details are already
        // shown and nothing is rebuilt here.
        if (!sCertDetailShown) {
            // append cert detail info once
            Log.i(TAG, "appendCertDetailInfo: set mDebugMode as true, and refresh view data");
            mDebugMode = true;
            refreshViewData();
        }
    }

    protected void refreshViewData() {
        Log.i(TAG, "refreshOrgData: init view data");
        initViewData();
    }

    /**
     * This re-reads the current intent and builds a fresh dialog on top of any dialog already
     * showing.
     */
    protected void refreshOrgData() {
        Log.i(TAG, "refreshOrgData: init data");
        initIntentData();
    }

    protected void onConfirmTrustCertificate() {
        Log.i(TAG, "onConfirmTrustCertificate： called");
        SslCoreTrustManager.confirmTrustCertificate(mContext);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop: Dialog is dismiss");
        // onStop also runs after the button's own finish(), so every path out of the activity
        // reports the dismissal; finishing here keeps the prompt from surviving in the background.
        SslCoreTrustManager.onCertConfirmDialogDismiss();
        finish();
    }

    /**
     * 格式化证书，并返回信息
     *
     * @param certs
     * @return
     */
    public String format(X509Certificate certs) {
        Log.i(TAG, "format: debugMode=" + mDebugMode);
        return formatCetInfo(certs, mDebugMode);
    }

    /**
     * The message is the untrusted prompt followed by four lines: owner CN, issuer CN, not-before
     * date and not-after date. Each line is a resource label plus its value and ends with a
     * newline, and the detail block is appended only when appendDetail is true.
     */
    public String formatCetInfo(X509Certificate certs, boolean appendDetail) {
        Log.i(TAG, "formatCetInfo: appendDetail=" + appendDetail);
        // The dates are formatted in the default locale and time zone, with the time of day
        // dropped.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SslCertificate x509Certificate = new SslCertificate(certs);
        // A null host name is formatted as the text "null".
        String certInfo = String.format(getStringText("ssl_cert_untrusted_cert_prompt", SSL_CERT_UNTRUSTED_CERT_PROMPT_FMT), mRequestHostName);
        Date dateStart = x509Certificate.getValidNotBeforeDate();

        String tip = getStringText("ssl_cert_cert_owner_cn", "证书拥有者CN:");
        certInfo += '\n' + tip + x509Certificate.getIssuedTo().getCName() + '\n';
        tip = getStringText("ssl_cert_cert_issuer_cn", "证书颁发者CN:");
        certInfo += tip + x509Certificate.getIssuedBy().getCName() + '\n';
        tip = getStringText("ssl_cert_cert_valid_after", "证书生效日期:");
        certInfo += tip + dateFormat.format(dateStart) + "\n";
        Date dataEnd = x509Certificate.getValidNotAfterDate();

        tip = getStringText("ssl_cert_cert_invalid_after", "证书失效日期:");
        certInfo += tip + dateFormat.format(dataEnd) + '\n';
        if (appendDetail) {
            Log.i(TAG, "formatCetInfo: append cert detail info");
            certInfo = appendCertDetail(certInfo, certs);
            sCertDetailShown = true;
        }
        return certInfo;
    }

    protected String appendCertDetail(String oldString, X509Certificate cert) {
        // mCertAdditionalInfo was computed in resolveIntentExtras; it stays "" if no certificate
        // extra was read.
        oldString += "\nCert Additional:\n" + mCertAdditionalInfo + "\n";
        oldString += "\nCert detail:\n" + cert.toString() + "\n";
        return oldString;
    }

    /**
     * 获取多语言文本
     *
     * @param resName
     * @param defaultText
     * @param formatArgs
     * @return
     */
    public String getStringText(String resName, String defaultText, Object... formatArgs) {
        String text = ResourceUtils.getStringText(mContext, resName, defaultText, formatArgs);
        // When the lookup returns empty, the resource name itself is shown, so a missing string
        // shows its key rather than a blank.
        if (TextUtils.isEmpty(text)) {
            Log.w(TAG, "getStringText: Failed get string text for " + resName);
            text = resName;
        }
        return text;
    }

    public static String getCertAdditionalInfo(X509Certificate cert) {
        return HttpsCertUtils.getCertAdditionalInfo(cert);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    public static boolean isNewInstanceMode() {
        return SslUiDispatcher.isPromptTrustCertNewInstanceMode();
    }

    /**
     * This overload always passes debugMode false.
     */
    public static void promptTrustCertActivity(Context context, X509Certificate cert, String authType)
            throws ActivityNotFoundException {
        promptTrustCertActivity(context, cert, authType, false);
    }

    /**
     * This builds its own intent, which bypasses SslUiDispatcher's custom intent and its
     * onCertConfirmDialogShow notification, and takes the debug flag from the argument rather than
     * sDebugMode.
     */
    public static void promptTrustCertActivity(Context context, X509Certificate cert, String authType, boolean debugMode)
            throws ActivityNotFoundException {
        Intent intent = new Intent(context, TrustCertActivity.class);
        Log.i(TAG, "promptTrustCertActivity: requestHostName=" + authType + ", debugMode=" + debugMode);
        intent.putExtra("certificate", cert);
        intent.putExtra("request_host_name", authType);
        intent.putExtra("debug_mode", debugMode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
