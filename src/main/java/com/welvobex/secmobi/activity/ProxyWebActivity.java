/*
 * Hosts an in-app browser whose WebView is routed through the VPN client's proxy. It opens either
 * a URL passed in the launching Intent or, failing that, a URL built from the current user's
 * selected service in PublicData. onCreate wires the toolbar, clears session cookies, configures
 * the WebView and attaches three inner handlers. The WebViewClient updates the address field and
 * progress bar, prompts for HTTP auth and injects single-sign-on script after each page. The
 * WebChromeClient tracks progress and title and starts a file picker whose result comes back
 * through onActivityResult, and the DownloadListener hands files to the download manager.
 */
package com.welvobex.secmobi.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.download.SPDownloadManager;
import com.welvobex.secmobi.frag.ServiceListFragment;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.model.ServiceRDP;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.UserData;
import com.welvobex.sslvpn.development.utils.Util;
import com.garvira.PLog;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPWebViewUtil;
import com.garvira.sportal.entry.SPServiceSSOInfo;
import com.garvira.sportal.sdk.SPVPNClient;

import java.net.URL;
import java.util.List;

public class ProxyWebActivity extends Activity implements View.OnClickListener {

    private WebView mWebView;
    private ProgressBar mProgressLoad;
    private EditText mEditTitle;
    private ImageButton mBtnRefresh;
    /**
     * Pending upload callbacks: mUploadMessage serves the pre-Lollipop openFileChooser path and
     * mUploadMessage5 serves onShowFileChooser. onActivityResult answers the stored callback and
     * then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessage5;
    /**
     * Request code passed to the file chooser and checked in onActivityResult to recognise its
     * result.
     */
    private static final int FILE_SELECT_CODE = 1;
    /**
     * URL from the Intent extra "url"; when it is non-empty it takes priority over the user-data
     * URL.
     */
    private String mUrl;
    /**
     * Set only by resolveUserData, which only the user-data path calls, so it stays null when the
     * page came from the Intent URL; every use is guarded through isAppServiceValid.
     */
    private UserData mUserData;
    private final static String TAG = "ProxyWebActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_vpn_web);

        mProgressLoad = (ProgressBar) findViewById(R.id.web_load_prg);
        mEditTitle = (EditText) findViewById(R.id.url_edit);
        findViewById(R.id.btn_left_arr).setOnClickListener(this);
        findViewById(R.id.btn_right_arr).setOnClickListener(this);
        findViewById(R.id.btn_exit).setOnClickListener(this);
        mBtnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
        mBtnRefresh.setOnClickListener(this);
        // A selected refresh button marks a load in progress: onPageStarted sets it and
        // onPageFinished clears it.
        mBtnRefresh.setSelected(false);

        // Clears session cookies before any page loads, so cookies from an earlier browser session
        // are not sent with the first request.
        clearCookie();

        enableWebViewDebug();

        // add webview
        mWebView = (WebView) findViewById(R.id.vpn_webview);
        // 说明WebView已经进行了缩小处理
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // 调整图片至适合webview的大小
        mWebView.getSettings().setUseWideViewPort(true);
        // 触摸放大缩小
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pages that declare no charset are decoded as GBK.
        mWebView.getSettings().setDefaultTextEncodingName("gbk");
        mWebView.getSettings().setSavePassword(false);
        // Clears the cache including disk files, so each open fetches fresh content through the
        // proxy.
        mWebView.clearCache(true);
        mWebView.setWebViewClient(new ProxyWebViewClient());
        mWebView.setWebChromeClient(new ProxyChromeClient());
        mWebView.setDownloadListener(new ProxyWebDownloadListener());

        // 设置WebView使用我们的代理
        SPVPNClient.setWebViewProxy(mWebView);

        // 对于Android 5.0以上系统的访问Https访问非差别处理方法，使Android 5.0以上http和https都可以访问
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets HTTPS pages load HTTP subresources instead of having them blocked.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Order matters: mUrl must be read before loadIntentExtraUrl tests it, and the user-data
        // path runs only when that URL is empty.
        resolveIntentExtras();
        if(!loadIntentExtraUrl()) {
            PLog.i("loadUserDataUrl: mUserData is null");
            loadUserDataUrl();
        }
    }

    /**
     * Takes a reference to the shared user data rather than a copy made here.
     */
    protected void resolveUserData() {
        mUserData = PublicData.userData;
    }

    protected void resolveIntentExtras() {
        mUrl = getIntent().getStringExtra("url");
        PLog.i("resolveIntentExtras: url=%s", mUrl);
    }

    /**
     * With no its_sso_url, builds the service's home URL from its ServiceRDP. Otherwise it asks
     * generateUrl for an SSO URL with parameters appended and falls back to the raw its_sso_url
     * when that comes back empty. Loads nothing when the user data is missing or invalid.
     */
    protected void loadUserDataUrl() {
        resolveUserData();
        if (!isAppServiceValid()) {
            PLog.i("loadUserDataUrl: Invalid mUserData=" + mUserData);
            return;
        }

        if(TextUtils.isEmpty(mUserData.its_sso_url)) {
            PLog.d("loadUserDataUrl: its_sso_url=%s", mUserData.its_sso_url);
            //应用列表以webview方式打开时：不传sso环境自动构建Url加载
            String url = buildServiceHomeUrl(mUserData.getServiceRDP());
            mWebView.loadUrl(url);
        } else {
            String url = generateUrl();
            PLog.d("loadUserDataUrl: Generated ssoUrl=%s", url);
            if(TextUtils.isEmpty(url)) {
                url = mUserData.its_sso_url;
            }
            PLog.i("loadUserDataUrl: webview loadUrl " + url);
            mWebView.loadUrl(url);
        }
    }

    /**
     * Loads mUrl when it is non-empty and returns true, so onCreate skips the user-data path.
     */
    protected boolean loadIntentExtraUrl() {
        if(!TextUtils.isEmpty(mUrl)) {
            PLog.i("loadUserDataUrl: load url=%s", mUrl);
            mWebView.loadUrl(mUrl);
            PLog.i("loadIntentExtraUrl: Loaded, please look web page");
            return true;
        }
        PLog.d("loadIntentExtraUrl: orl is not available");
        return false;
    }

    /**
     * Null-safe gate for every path that dereferences mUserData; everything beyond the null check
     * is left to UserData.isServiceValid.
     */
    protected boolean isAppServiceValid() {
        if (mUserData == null) {
            PLog.i("generateUrl: mUserData == null");
            return false;
        }

        return mUserData.isServiceValid();
    }

    /**
     * Returns its_sso_url with ServiceListFragment.urlPara appended, but only for the two OEM
     * builds checked below and only when the service's SSO entry has type 7. Every other case
     * yields an empty string, which loadUserDataUrl treats as "use its_sso_url unchanged".
     */
    private String generateUrl() {
        if (!isAppServiceValid()) {
            PLog.i("generateUrl: Invalid mUserData=" + mUserData);
            return "";
        }

        String suffix = "";
        SPServiceSSOInfo svcsso = null;
        if (GlobalApp.isOemJYGX() || GlobalApp.isOemQZMobile()) {
            List<SPServiceSSOInfo>  svcssolist = PublicData.userDataRsp.ssoList;
            // Linear search for the SSO entry whose svcid equals the selected service's id; the
            // first match wins.
            for (int i = 0; i < svcssolist.size(); i++) {
                SPServiceSSOInfo item = svcssolist.get(i);
                if(item.svcid == mUserData.getServiceRDP().getId()) {
                    svcsso = item;
                    PLog.i("find sso configure, svcid:" + mUserData.getServiceRDP().getId());
                    break;
                }
            }

            if(svcsso == null) {
                return "";
            }

            if(svcsso.type == 7){
                suffix = ProxyWebActivity.urlSuffixProcess(mUserData.its_sso_url, ServiceListFragment.urlPara);
            }
        }
        return suffix;
    }

    //调试webview用
    private void enableWebViewDebug() {
        try {
            // Remote WebView debugging turns on only on API 19 and later, and only for debuggable
            // builds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 构建打开的URL
     */
    private String buildServiceHomeUrl(ServiceRDP serviceRDP) {

        // 优先使用web proxy url.
        String webProxyUrl = ServiceListFragment.ssoWebProxySubmit(serviceRDP.getId());
        // A non-empty web-proxy URL from ServiceListFragment skips all of the URL construction
        // below.
        if (!webProxyUrl.isEmpty()) {
            PLog.d("use webProxyUrl.");
            return webProxyUrl;
        }

        // 构造完整的url
        StringBuilder sb = new StringBuilder();
        // The scheme comes from the service type: 2 gives https, 3 gives ftp, and anything else
        // gives http.
        if (serviceRDP.getType() == 2) {
            sb.append("https://");
        } else if (serviceRDP.getType() == 3) {
            sb.append("ftp://");
        } else {
            sb.append("http://");
        }

        String serverName = serviceRDP.getServer_name();
        if (TextUtils.isEmpty(serverName)) {
            serverName = serviceRDP.getIp_list();
            int pos = serverName.indexOf('|');
            if (pos > 0)
                serverName = serverName.substring(0, pos);
        }

        // A colon after the first character marks an IPv6 literal, which a URL needs in brackets;
        // e.g. fe80::1 becomes [fe80::1].
        if (serverName.indexOf(':') > 0) {
            // ipv6
            sb.append("[");
            sb.append(serverName);
            sb.append("]");
        } else
            sb.append(serverName);

        sb.append(":");

        int nPort = 0;
        try {
            // Takes the number after the colon in the first '|'-separated entry; e.g.
            // "a:8443|b:9000" gives 8443. Any parse failure leaves the port at 0.
            nPort = Integer.parseInt(serviceRDP.getPort_list().split("\\|")[0].split(":")[1].trim());
        } catch (Exception e) {
        }
        // Ports 0 and 1 fall back to a default: 443 for type 2, otherwise 80, including for ftp.
        if (nPort > 1) {
            sb.append(nPort);
        } else {
            sb.append(serviceRDP.getType() == 2 ? 443 : 80);
        }

        // Appends the path with exactly one leading slash, or a bare "/" when there is no path;
        // e.g. path "app" gives host:port/app.
        if (serviceRDP.getUrlPath() != null && serviceRDP.getUrlPath().length() > 0) {
            if (serviceRDP.getUrlPath().charAt(0) == '/')
                sb.append(serviceRDP.getUrlPath());
            else {
                sb.append("/");
                sb.append(serviceRDP.getUrlPath());
            }
        } else {
            sb.append("/");
        }

        // For this OEM build, a path that is already an absolute http or https URL replaces
        // everything built so far.
        if(GlobalApp.isOemZsh()){
            String url = serviceRDP.getUrlPath();
            if (url != null && (url.indexOf("http://") == 0 || url.indexOf("https://") == 0)){
                sb = new StringBuilder();
                sb.append(url);
                PLog.i("buildProxyServiceUrl zsh success:" + sb.toString());
                return sb.toString();
            }
        }

        String suffix = "";
        SPServiceSSOInfo svcsso = null;
        if (GlobalApp.isOemJYGX() || GlobalApp.isOemQZMobile()) {
            List<SPServiceSSOInfo>  svcssolist = PublicData.userDataRsp.ssoList;
            for (int i = 0; i < svcssolist.size(); i++) {
                SPServiceSSOInfo item = svcssolist.get(i);
                if(item.svcid == serviceRDP.getId()) {
                    svcsso = item;
                    PLog.i("find sso configure, svcid:" + serviceRDP.getId());
                    break;
                }
            }

            // Applies the same type-7 SSO rule as generateUrl to the built URL; unlike
            // generateUrl, a missing SSO entry leaves the URL unchanged instead of empty.
            if(svcsso != null && svcsso.type == 7){
                suffix = ProxyWebActivity.urlSuffixProcess(sb.toString(), ServiceListFragment.urlPara);
                sb = new StringBuilder();
                sb.append(suffix);
            }
        }

        PLog.i("buildProxyServiceUrl success:" + sb.toString());
        return sb.toString();
    }

    /**
     * Removes session cookies while keeping cookie acceptance on. CookieSyncManager is created
     * first and synced last so the removal reaches storage on older platforms.
     */
    private void clearCookie() {
        // 清除会话Cookie
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        CookieSyncManager.getInstance().sync();
    }

    // WebViewClient主要帮助WebView处理各种通知、请求事件
    private class ProxyWebViewClient extends WebViewClient {

        /**
         * Keeps every navigation inside this WebView by loading the URL here and returning true,
         * so links never open in an external browser.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 禁止密码保存弹窗
            view.getSettings().setSavePassword(false);
            view.loadUrl(url);
            return true;
        }

        // 这个事件就是开始载入页面调用的；
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            try {
                URL urlObj = new URL(url);
                mEditTitle.setText(urlObj.getFile());
            }catch (Exception ex) {
                int pos = url.indexOf('/', 10);
                if(pos > 0) {
                    mEditTitle.setText(url.substring(pos));
                }
            }
            // A visible progress bar means a load is in progress; onClick reads it to choose
            // between stopping and reloading.
            mProgressLoad.setVisibility(View.VISIBLE);
            mBtnRefresh.setSelected(true);
        }

        // 处理https请求
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            PLog.e("tun onReceivedSslError error=" + error);
            // After logging, the decision is left to the default WebViewClient handling.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            PLog.d("tun onReceivedError errorCode=" + errorCode + ", " + description + ", " + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        // 处理HTTP认证请求，弹窗输入用户名密码
        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
            // Modal dialog for the HTTP auth challenge: OK passes the trimmed name and password to
            // the handler, and Cancel cancels the request. Touches outside the dialog do not
            // dismiss it.
            final Dialog dialog = new Dialog(ProxyWebActivity.this, android.R.style.Theme_Holo_Light_Dialog);
            View con = View.inflate(ProxyWebActivity.this, R.layout.popup_ntlm_auth, null);

            final EditText user = (EditText) con.findViewById(R.id.edit_user);
            final EditText pwd = (EditText) con.findViewById(R.id.edit_pwd);
            con.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = user.getText().toString().trim();
                    String words = pwd.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        Toast.makeText(ProxyWebActivity.this, "用户名不能为空!", Toast.LENGTH_SHORT).show();
                    }
                    handler.proceed(name, words);
                    dialog.dismiss();
                }
            });

            con.findViewById(R.id.btn_cancl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.cancel();
                    dialog.dismiss();
                }
            });
            dialog.setContentView(con);
            dialog.setTitle("安全认证");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Undoes the loading state set in onPageStarted, then replaces the path in the address
            // field with the page title when the page has one.
            mProgressLoad.setVisibility(View.GONE);
            mProgressLoad.setProgress(0);
            mBtnRefresh.setSelected(false);

            if (!TextUtils.isEmpty(view.getTitle())) {
                mEditTitle.setText(view.getTitle());
            }

            handlePortalServiceWebpageJs(view, url);
        }

        /**
         * Runs after every finished page. When ServiceListFragment returns SSO script for this
         * service and URL, jQuery is injected from a bundled asset before the generated code. It
         * is skipped entirely when no valid user data was loaded, e.g. when the page came from the
         * Intent URL.
         */
        void handlePortalServiceWebpageJs(WebView view, String url) {
            if (!isAppServiceValid()) {
                PLog.w("ProxyWebActivityhandlePortalServiceWebpageJs: Invalid mUserData=" + mUserData);
                return;
            }
            //注入用户名密码到webpage.
            String jscode = ServiceListFragment.ssoJSInject(mUserData.getServiceRDP().getId(), url);
            if(!jscode.isEmpty()) {
                SPWebViewUtil.injectJScriptAsset(getApplicationContext(), view,
                        "jquery.min.js.base64");
                SPWebViewUtil.injectJScriptCode(view, jscode);
            }
        }
    }

    private class ProxyChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            mProgressLoad.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            mEditTitle.setText(title);
        }

        /**
         * Legacy file-chooser entry points that older WebViews call by name; they are not
         * overrides, and both forward to the three-argument version.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, "");
        }

        // For Lollipop 5.0+ Devices
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
            // A chooser request still pending is answered with null before being replaced, so the
            // earlier request is not left unanswered.
            if (mUploadMessage5 != null) {
                mUploadMessage5.onReceiveValue(null);
                mUploadMessage5 = null;
            }

            mUploadMessage5 = valueCallback;

            String action = null;
            // For one OEM name, or inside the space detected by SPIntentUtil, a custom GET_CONTENT
            // action is used; null leaves the choice of action to chooseFile. Returning true tells
            // WebView the callback will be answered later in onActivityResult.
            if("gxgf".equals(GlobalApp.OEM_NAME) || SPIntentUtil.isInTianjiSpace(ProxyWebActivity.this, null)) {
                action = "com.mobile.emm.intent.action.GET_CONTENT";
            }
            SPIntentUtil.chooseFile(ProxyWebActivity.this, FILE_SELECT_CODE, action);
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            openFileChooser(valueCallback, "*/*", "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // Stored for onActivityResult; the picker action follows the same rule as in
            // onShowFileChooser.
            mUploadMessage = uploadMsg;

            String action = null;
            if("gxgf".equals(GlobalApp.OEM_NAME) || SPIntentUtil.isInTianjiSpace(ProxyWebActivity.this, null)) {
                action = "com.mobile.emm.intent.action.GET_CONTENT";
            }
            SPIntentUtil.chooseFile(ProxyWebActivity.this, FILE_SELECT_CODE, action);
        }
    }

    // 下载监听
    private class ProxyWebDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            // Downloads need mounted external storage; otherwise a centered toast is shown and
            // nothing is queued.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast toast = Toast.makeText(ProxyWebActivity.this, "手机没有SD卡，无法下载！", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                SPDownloadManager.add(ProxyWebActivity.this, url, false, null);
            }
        }
    }

    // 监听按钮点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left_arr:
                if (mWebView.canGoBack())
                    mWebView.goBack();
                break;
            case R.id.btn_right_arr:
                if (mWebView.canGoForward())
                    mWebView.goForward();
                break;
            case R.id.btn_refresh:
                // While the progress bar is visible the refresh button stops the load; otherwise
                // it reloads the page.
                if (mProgressLoad.getVisibility() == View.VISIBLE)
                    mWebView.stopLoading();
                else
                    mWebView.reload();
                break;
            case R.id.btn_exit:
                exitBrowser();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The callback answered depends on the platform level, matching the chooser path WebView
        // used: below Lollipop the Uri callback, otherwise the Uri[] callback. A cancelled result
        // or a different request code answers null, and the field is cleared either way so the
        // next chooser starts fresh.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK && null != mUploadMessage) {
                mUploadMessage.onReceiveValue(intent.getData());
            } else if (null != mUploadMessage) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = null;
        } else {
            if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK && null != mUploadMessage5) {
                String dataString = intent.getDataString();
                // Wraps the one picked file in a single-element array.
                Uri[] results = new Uri[] { Uri.parse(dataString) };
                mUploadMessage5.onReceiveValue(results);
            } else if (null != mUploadMessage5) {
                mUploadMessage5.onReceiveValue(null);
            }
            mUploadMessage5 = null;
        }
    }

    /**
     * Teardown order: clear cookies, stop loading, detach the WebView from its parent, then
     * destroy it. Exceptions while detaching or destroying are swallowed, so finish always runs.
     */
    private void exitBrowser() {
        clearCookie();
        SPWebViewUtil.stopLoading(mWebView);
        try {
            ViewGroup parent = ((ViewGroup) mWebView.getParent());
            parent.removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
        } catch (Exception ex) {
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and closes the browser only when there is no
        // earlier page.
        if (mWebView.canGoBack())
            mWebView.goBack();
        else
            exitBrowser();
    }

    public static String urlSuffixProcess(String url, String suffix) {
        String trimmedUrl = url.trim();
        // Both values pass through Util.dataDesensitization before they are logged.
        PLog.i(" cur url = " + Util.dataDesensitization(url, 2) + " , suffix = " + Util.dataDesensitization(suffix, 1));
        if (trimmedUrl.endsWith("?")) {
            trimmedUrl += suffix;
        } else if (trimmedUrl.endsWith("&")) {
            trimmedUrl += suffix;
        } else if (trimmedUrl.contains("?")) {
            trimmedUrl += "&" + suffix;
        } else {
            trimmedUrl += "?" + suffix;
        }
        return trimmedUrl;
    }
}
