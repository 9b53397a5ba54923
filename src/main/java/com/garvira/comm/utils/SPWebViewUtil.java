/*
 * Helpers that drive an Android WebView from native code: they reset and pause it, inject
 * JavaScript into the loaded page, and route its HTTP traffic through a given proxy host and port.
 * The public injection methods send script as Base64 inside a javascript: URL, so arbitrary script
 * text survives being embedded in a quoted literal. Proxy setup dispatches on the running API
 * level to a reflection path into WebView internals for each platform generation, and on newer
 * levels sets process-wide system properties and replays a proxy-change broadcast to registered
 * listeners. Proxy setup logs reflection failures and reports them as false rather than throwing.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.garvira.PLog;
import com.garvira.sportal.sdk.SPVPNClient;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SPWebViewUtil {
    private static final String TAG = "SPWebViewUtil";

    /**
     * Disables password saving and file access, blanks the page, stops any load and pauses the
     * view by calling WebView.onPause reflectively; the first step to throw ends the sequence and
     * the error is only logged.
     */
    public static void stopLoading(WebView view) {
        try {
            view.getSettings().setSavePassword(false);
            view.getSettings().setAllowFileAccess(false);

            view.loadUrl("about:blank");

            view.stopLoading();

            Method onPause = Class.forName("android.webkit.WebView").getMethod("onPause");
            onPause.invoke(view);
        } catch (Throwable e) {
            PLog.v(e);
        }
    }

    /**
     * Base64 with NO_WRAP yields a single line drawn only from the Base64 alphabet, so it can sit
     * inside the single-quoted JavaScript literal built by injectJScriptBase64. The bytes come
     * from the platform default charset, which the page side reads back as UTF-8.
     */
    public static void injectJScriptCode(WebView webView, String javaScript) {
        String code = Base64.encodeToString(javaScript.getBytes(), Base64.NO_WRAP);
        injectJScriptBase64(webView, code);
    }

    /**
     * The asset must already hold Base64 text, since its bytes are handed on unchanged rather than
     * encoded here. The buffer is sized from available() and filled with one read; any failure,
     * such as a missing asset, is ignored and nothing is injected.
     */
    public static void injectJScriptAsset(Context context, WebView webView, String assetFilePath) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(assetFilePath);
            byte buffer[] = new byte[inputStream.available()];
            inputStream.read(buffer);
            String base64 = new String(buffer);
            injectJScriptBase64(webView, base64);
        } catch (Exception ex) {
            // Do nothing
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Runs a small script in the current page that Base64-decodes the payload, reads the resulting
     * bytes as UTF-8 through escape and decodeURIComponent, and appends it as a script element to
     * the head, which executes it. If the page has no head element, item(0) is null and the append
     * fails inside the page.
     */
    private static void injectJScriptBase64(WebView view, String base64) {
        view.getSettings().setSavePassword(false);
        view.getSettings().setAllowFileAccess(false);

        // JS method:
        // function injectJs(base64) {
        //     var parent = document.getElementsByTagName('head').item(0);
        //     var script = document.createElement('script');
        //     script.type = 'text/javascript';
        //     script.innerHTML = decodeURIComponent(escape(window.atob(base64)));
        //     parent.appendChild(script);
        // }

        String code = "javascript:(function() {" +
                "var parent = document.getElementsByTagName('head').item(0);" +
                "var script = document.createElement('script');" +
                "script.type = 'text/javascript';" +
                // Tell the browser to BASE64-decode the string into your script !!!
                "script.innerHTML = decodeURIComponent(escape(window.atob('" + base64 + "')));" +
                "parent.appendChild(script)" +
                "})()";

        // A javascript: URL passed to loadUrl executes in the page already loaded instead of
        // navigating away.
        view.loadUrl(code);
    }

    private static void injectJScript(WebView view, String javaScript) {
        view.getSettings().setSavePassword(false);
        view.getSettings().setAllowFileAccess(false);
        view.evaluateJavascript(javaScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * Chooses a proxy strategy by API level: up to HONEYCOMB_MR2 the HttpHost path, up to
     * ICE_CREAM_SANDWICH_MR1 the WebViewCore bridge path, up to JELLY_BEAN_MR2 the same bridge
     * reached through WebViewClassic, and above that the process-wide system proxy. Any Throwable
     * from a branch is logged and yields false.
     */
    public static boolean setProxy(WebView webView, String hostname, int port) {
        boolean ret = false;

        try {
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setAllowFileAccess(false);

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
                ret = setProxyUpToHC(webView, hostname, port);
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                ret = setProxyICS(webView, hostname, port);
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ret = setProxyJB(webView, hostname, port);
            } else {
                // The platform Application class is where setSystemHttpProxy looks up the
                // loaded-APK field that leads to the receiver table.
                String applicationClassName = "android.app.Application";
                ret = setProxyKKPlus(webView, hostname, port, applicationClassName);
            }
        } catch (Throwable e) {
            Log.e(TAG, "setProxy failed: " + e, e);
            PLog.e(e);
            ret = false;
        }

        return ret;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static boolean setProxyUpToHC(WebView webView, String hostname, int port) {
        PLog.v("Setting proxy with <= 3.2 API.");

        try {
            Object proxyServer = null;

            Class proxyServerClass = Class.forName("org.apache.http.HttpHost");
            Constructor proxyServerConstructor = proxyServerClass.getDeclaredConstructor(String.class, int.class);
            proxyServer = proxyServerConstructor.newInstance(hostname, port);

            Object network = null;
            Class networkClass;

            try {
                networkClass = Class.forName("android.webkit.Network");

                if (networkClass == null) {
                    PLog.i("failed to get class for android.webkit.Network");
                    return false;
                }

                Method getInstanceMethod = networkClass.getMethod("getInstance", new Class[]{Context.class});
                if (getInstanceMethod == null) {
                    PLog.i("failed to get getInstance method");
                }
                network = getInstanceMethod.invoke(networkClass, new Object[]{webView.getContext()});
            } catch (Exception e) {
                PLog.i("error getting network: " + e);
                return false;
            }

            if (network == null) {
                PLog.i("error getting network: network is null");
                return false;
            }

            Object requestQueueObject = null;

            try {
                Field requestQueueField = networkClass.getDeclaredField("mRequestQueue");
                requestQueueObject = getFieldValueSafely(requestQueueField, network);
            } catch (Exception ex) {
                PLog.i("error getting field value");
                return false;
            }

            if (requestQueueObject == null) {
                PLog.i("Request queue is null");
                return false;
            }

            Field proxyHostField = null;

            try {
                Class requestQueueClass = Class.forName("android.net.http.RequestQueue");
                proxyHostField = requestQueueClass.getDeclaredField("mProxyHost");
            } catch (Exception e) {
                PLog.i("error getting proxy host field");
                return false;
            }

            // The field's accessible flag is saved and restored in finally, so the override lasts
            // only for the write.
            boolean temp = proxyHostField.isAccessible();

            try {
                proxyHostField.setAccessible(true);
                proxyHostField.set(requestQueueObject, proxyServer);
            } catch (Exception e) {
                PLog.i("error setting proxy host");
            } finally {
                proxyHostField.setAccessible(temp);
            }

            PLog.v("Setting proxy with <= 3.2 API successful!");
            return true;
        } catch (Exception e) {
            PLog.i("error org.apache.http.HttpHost: " + e);
            return false;
        }
    }

    /**
     * Walks WebView.mWebViewCore to WebViewCore.mBrowserFrame to BrowserFrame.sJavaBridge, then
     * calls that bridge's updateProxy with a new ProxyProperties(host, port, null). Any exception
     * along the chain is logged and returns false.
     */
    private static boolean setProxyICS(WebView webView, String host, int port) {
        try {
            PLog.v("Setting proxy with 4.0 API.");

            Class jwcjb = Class.forName("android.webkit.JWebCoreJavaBridge");
            Class params[] = new Class[1];
            params[0] = Class.forName("android.net.ProxyProperties");
            Method updateProxyInstance = jwcjb.getDeclaredMethod("updateProxy", params);

            Class wv = Class.forName("android.webkit.WebView");
            Field mWebViewCoreField = wv.getDeclaredField("mWebViewCore");
            Object mWebViewCoreFieldInstance = getFieldValueSafely(mWebViewCoreField, webView);

            Class wvc = Class.forName("android.webkit.WebViewCore");
            Field mBrowserFrameField = wvc.getDeclaredField("mBrowserFrame");
            Object mBrowserFrameInstance = getFieldValueSafely(mBrowserFrameField, mWebViewCoreFieldInstance);

            Class bf = Class.forName("android.webkit.BrowserFrame");
            Field sJavaBridgeField = bf.getDeclaredField("sJavaBridge");
            Object mJavaBridgeInstance = getFieldValueSafely(sJavaBridgeField, mBrowserFrameInstance);

            Class ppclass = Class.forName("android.net.ProxyProperties");
            params = new Class[3];
            params[0] = String.class;
            params[1] = int.class;
            params[2] = String.class;
            Constructor ppcont = ppclass.getConstructor(params);
            updateProxyInstance.invoke(mJavaBridgeInstance, ppcont.newInstance(host, port, null));

            PLog.v("Setting proxy with 4.0 API successful!");
            return true;
        } catch (Exception exp) {
            PLog.i("failed to set HTTP proxy: " + exp);
        }

        return false;
    }

    /**
     * Same bridge chain as setProxyICS, except the view is first converted with
     * WebViewClassic.fromWebView and mWebViewCore is read from that object rather than from
     * WebView.
     */
    private static boolean setProxyJB(WebView webView, String host, int port) {
        PLog.v("Setting proxy with 4.1 - 4.3 API.");

        try {
            Class webViewClass = Class.forName("android.webkit.WebView");
            Class webViewClassic = Class.forName("android.webkit.WebViewClassic");
            Class webViewCoreClass = Class.forName("android.webkit.WebViewCore");
            Class jwcjb = Class.forName("android.webkit.JWebCoreJavaBridge");
            Class browserFrame = Class.forName("android.webkit.BrowserFrame");
            Class proxyProperties = Class.forName("android.net.ProxyProperties");

            Method fromWebView = webViewClassic.getDeclaredMethod("fromWebView", webViewClass);
            Object webViewClassicInstance = fromWebView.invoke(null, webView);

            Field webViewCoreField = webViewClassic.getDeclaredField("mWebViewCore");
            Object mWebViewCoreInstance = getFieldValueSafely(webViewCoreField, webViewClassicInstance);

            Field browserFrameField = webViewCoreClass.getDeclaredField("mBrowserFrame");
            Object mBrowserFrameInstance = getFieldValueSafely(browserFrameField, mWebViewCoreInstance);

            Field sJavaBridgeField = browserFrame.getDeclaredField("sJavaBridge");
            Object mJavaBridgeInstance = getFieldValueSafely(sJavaBridgeField, mBrowserFrameInstance);

            Class[] params = new Class[3];
            params[0] = String.class;
            params[1] = int.class;
            params[2] = String.class;
            Constructor ppcont = proxyProperties.getConstructor(params);
            Object proxyPropertyInstance = ppcont.newInstance(host, port, null);

            params = new Class[1];
            params[0] = proxyProperties;
            Method updateProxyInstance = jwcjb.getDeclaredMethod("updateProxy", params);
            updateProxyInstance.invoke(mJavaBridgeInstance, proxyPropertyInstance);
        } catch (Exception ex) {
            PLog.i("Setting proxy with >= 4.1 API failed with error: " + ex.getMessage());
            return false;
        }

        PLog.v("Setting proxy with 4.1 - 4.3 API successful!");
        return true;
    }

    /**
     * Passes the application context because setSystemHttpProxy reads a field declared for
     * applicationClassName from it, so the context must be an instance of that class.
     */
    private static boolean setProxyKKPlus(WebView webView, String host, int port, String applicationClassName) {
        PLog.v("setProxyKKPlus: Setting proxy with >= 4.4 API.");
        Context appContext = webView.getContext().getApplicationContext();
        return setSystemHttpProxy(appContext, host, port, applicationClassName);
    }

    /**
     * Sets the JVM proxy properties for both http and https, which apply to the whole process,
     * then walks the app's registered broadcast receivers through LoadedApk.mReceivers and calls
     * onReceive with a PROXY_CHANGE_ACTION intent on each one whose class name contains
     * ProxyChangeListener. The properties stay set even when the reflection fails and false is
     * returned; true means the walk completed, even if no listener was found.
     */
    public static boolean setSystemHttpProxy(Context appContext, String hostname, int port, String applicationClassName) {
        PLog.v("setSystemHttpProxy: set system http proxy host=" + hostname + ", port=" + port + ", applicationClassName=" + applicationClassName);
        System.setProperty("http.proxyHost", hostname);
        System.setProperty("http.proxyPort", port + "");
        System.setProperty("https.proxyHost", hostname);
        System.setProperty("https.proxyPort", port + "");

        try {
            Class applicationClass = Class.forName(applicationClassName);
            // getField finds only public fields, inherited ones included, so mLoadedApk must be
            // public on applicationClassName or a superclass, and appContext must be an instance
            // of that class for get to succeed.
            Field loadedApkField = applicationClass.getField("mLoadedApk");
            loadedApkField.setAccessible(true);
            Object loadedApk = loadedApkField.get(appContext);
            Class loadedApkClass = Class.forName("android.app.LoadedApk");
            Field receiversField = loadedApkClass.getDeclaredField("mReceivers");
            receiversField.setAccessible(true);
            // The code treats mReceivers as a map whose values are ArrayMaps keyed by receiver
            // objects, hence the nested loops over values and then keys.
            ArrayMap receivers = (ArrayMap) receiversField.get(loadedApk);

            // Notify the WebView's proxy change listeners so they pick up the new proxy
            for (Object receiverMap : receivers.values()) {
                for (Object receiver : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = receiver.getClass();
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        // The intent carries only the action, with no extras.
                        Intent intent = new Intent(android.net.Proxy.PROXY_CHANGE_ACTION);
                        onReceiveMethod.invoke(receiver, appContext, intent);
                    }
                }
            }

            PLog.v("setSystemHttpProxy: Finished.");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "setSystemHttpProxy failed: " + e, e);
            PLog.i(e);
        }

        return false;
    }

    /**
     * Initializes the HTTP proxy of URLConnection object
     *
     * @param appContext context
     * @return Whether proxy settings were successful.
     */
    public static boolean initSystemHttpProxy(Context appContext) {
        // Local proxy service that handles the connection
        String proxyHostname = "127.0.0.1";

        // Dynamic port ensures the calls go through the current VPN.
        int proxyPort = SPVPNClient.getProxyPort();
        PLog.v("initSystemHttpProxy: set system http proxy host=" + proxyHostname + ", port=" + proxyPort);
        // Uses the platform Application class, so appContext must be an Application instance,
        // which the application context is.
        return setSystemHttpProxy(appContext, proxyHostname, proxyPort, "android.app.Application");
    }

    /**
     * Temporarily enables access so private fields can be read, then puts the previous flag back;
     * exceptions from get propagate to the caller.
     */
    private static Object getFieldValueSafely(Field field, Object classInstance) throws IllegalArgumentException, IllegalAccessException {
        boolean oldAccessibleValue = field.isAccessible();
        field.setAccessible(true);
        Object result = field.get(classInstance);
        field.setAccessible(oldAccessibleValue);
        return result;
    }
}
