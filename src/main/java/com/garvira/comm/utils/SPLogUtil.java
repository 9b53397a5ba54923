/*
 * Collects a device fingerprint and uploads a log file as a multipart POST, with popups for
 * progress and results. uploadLog is the entry point. It checks the file, moves itself off the UI
 * thread and shows a waiting popup. It then builds device-info JSON, may send the log to the VPN
 * server through upLogToVpn, posts it to a fixed log server and reports the outcome. Both uploads
 * write the same body: uploadLogHeader, the raw file bytes from writeLog, then uploadLogTail, all
 * tied to the boundary named in the Content-Type header. toGBK and toUtf8 are standalone encoding
 * helpers.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.mobile.emm.base.util.UriUtils;
import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.net.SPHttpClient;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.comm.view.SPPopupWaiting;
import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.secid.uniq.SPUniqueIDUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPLogUtil {
    private static final String TAG = "SPLogUtil";

    /**
     * Arguments for a one-shot logcat dump: -d prints the current buffer and exits, and -s with
     * the tag specs limits output to the listed tags plus fatal, error and warning lines.
     */
    private static String[] LOGCAT_CMD = new String[]{"logcat", "-d", "-s",
            "vpncore:V", "vpnclient:V", "sportal:V", "secm:V", "secmobi:V",
            "*:F", "*:E", "*:W"};

    /**
     * Default UI texts for the popups and toast. uploadLog replaces every one of them with English
     * text when the locale is English. Because they are static, the English values stay in place
     * for later calls in the same process.
     */
    private static String title_waiting = "请稍后";
    private static String status = "正在收集日志信息";
    private static String collect_err = "收集设备信息失败: ";
    private static String uploading_log = "正在上传日志信息";
    private static String upload_err = "上传失败";
    private static String logserv_err1 = "日志服务器异常(错误码 ";
    private static String logserv_err2 = "),请联系管理员.";
    private static String tips = "提示";
    private static String connect_err = "无法连接日志服务器";
    private static String log_err = "收集或上传日志失败: ";
    private static String cancel = "取消";
    private static String retry = "重试";
    private static String init_log_err = "日志文件生成失败";

    /**
     * Runs the whole collect-and-upload flow. An empty ticket or svrHost skips only the VPN
     * upload; the log-server upload and its result popup happen either way. Every path after the
     * popup is shown ends by closing it on the main thread and showing a result box or a retry
     * box.
     */
    public static void uploadLog(final Context context, final String logPath, final String svrHost, final int svrPort, final String authUser, final String ticket) {
        if (SPApplication.isLocale_En()) {
            title_waiting = "Waitting";
            status = "Collecting log...";
            collect_err = "Collected log error: ";
            uploading_log = "uploading log info";
            upload_err = "upload error";
            logserv_err1 = "log server error(Error Code ";
            logserv_err2 = "),please contact adminstrator.";
            tips = "Info";
            connect_err = "connect log server error";
            log_err = "collect or upload log error: ";
            cancel = "cancel";
            retry = "retry";
            init_log_err = "megre log file failed";
        }

        File file = UriUtils.newFile(logPath);
        // A missing path, a directory or a zero-length file stops here with a toast, before any
        // worker thread or popup is created.
        if (!file.exists() || file.isDirectory() || file.length() == 0) {
            Toast.makeText(context.getApplicationContext (), init_log_err + ":" + logPath, Toast.LENGTH_SHORT).show();
            return;
        }

        PLog.d(TAG, "uploadLog file path is " + logPath);

        // Called on the UI thread, the method restarts itself on a new worker thread and returns
        // at once, so the sleep and network calls below run off the main thread. The restarted
        // call sees a non-main thread and falls through, repeating the locale and file checks on
        // the way.
        boolean initOnUiThread = SPSystemUtil.isRunInMainThread();

        if (initOnUiThread) {
            new Thread() {
                public void run() {
                    uploadLog(context, logPath, svrHost, svrPort, authUser, ticket);
                }
            }.start();
            return;
        }

        // The popup is created inside a main-thread runnable, so it is handed back through an
        // AtomicReference. Later runnables and this worker read it from there to update or close
        // it.
        final AtomicReference<SPPopupWaiting> msgbox = new AtomicReference<SPPopupWaiting>();
        SPIntentUtil.runOnMainThread(new Runnable() {
            public void run() {
                msgbox.set(SPPopupWaiting.popup(context, title_waiting, null, null));
                msgbox.get().setMessage(status);
            }
        }, 0);

        // Pauses the worker for one second after queuing the popup runnable and before device data
        // is gathered.
        SPSystemUtil.sleepEx(1000);
        /** 1. 获取设备信息 **/
        JSONObject devInfo = SPUniqueIDUtil.getDeviceFP(context);

        SPJSONUtil.put(devInfo, "svr.host", svrHost);
        // The port goes in through putStr, while the other server fields use put.
        SPJSONUtil.putStr(devInfo, "svr.port", svrPort);
        SPJSONUtil.put(devInfo, "svr.username", authUser);
        SPJSONUtil.put(devInfo, "app.oem", SPOEM.oemName());

        SPTunStatus vpnTunStatus = SPVPNClient.getTunnelStatus();
        // Tunnel status is added only when the status reports a non-empty VPN host.
        if(!TextUtils.isEmpty(vpnTunStatus.vpn_host)){
            SPJSONUtil.put(devInfo, "vpn.tunnel.status", vpnTunStatus.toJSON());
        }

        // 设备管理员信息
        JSONArray arr = new JSONArray();
        // Any failure while listing device-admin packages is swallowed. dev.admins is still
        // written, as an empty or partly filled array.
        try {
            List<String> adminPkgs = SPSystemUtil.getActiveAdminPkgnames (context);

            for (String pkgName : adminPkgs) {
                arr.put (pkgName);
            }

        } catch (Exception e) {
        }
        SPJSONUtil.put(devInfo, "dev.admins", arr);

        // Serializes devInfo with an indent of 2. A JSON failure here closes the popup, shows
        // collect_err with the exception text and ends the flow before any upload.
        try {
            // 输出UTF-8
            String strJSON = devInfo.toString(2);
            byte[] jsonBytes = strJSON.getBytes();

        } catch (Exception ex) {
            SPIntentUtil.runOnMainThread(new Runnable() {
                public void run() {
                    msgbox.get().close(0);
                    SPPopupMsgBox.popup(context, "", collect_err + ex.getLocalizedMessage());
                }
            }, 0);
            return;
        }

        // Unlike the other popup calls, this setMessage runs directly on the worker thread rather
        // than being posted to the main thread.
        msgbox.get().setMessage(uploading_log);

        // upLogToVpn catches its own exceptions and only logs its result, so its outcome never
        // stops the log-server upload below.
        if (TextUtils.isEmpty(ticket) || TextUtils.isEmpty(svrHost)) {
            PLog.d(TAG, "user is not login, do not upload log to vpn");
        } else {
            upLogToVpn(logPath, svrHost, svrPort, authUser, ticket);
        }

        // The log-server endpoint is fixed here; only the VPN upload address is built from svrHost
        // and svrPort.
        String path = "https://logserver.example:8443/upload.php";
        final String errmsg;
        try {
            String str = new StringBuilder().append(path).toString();
            PLog.v(TAG, "Upload log to " + str);
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            // Connect and read each time out after 8000 ms. A timeout is an IOException and is
            // reported as connect_err in the catch below.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Connection", "Keep-Alive");

            // For HTTPS the connection uses a trust manager and hostname verifier from
            // SPHttpClient instead of the platform defaults. The protocol name depends on the API
            // level: TLS below Gingerbread, SSL from Gingerbread up.
            if (str.startsWith("https")) {
                HttpsURLConnection sslconn = (HttpsURLConnection) conn;

                TrustManager trustManager = SPHttpClient.getsDefaultTrustManager(context);

                SSLContext sslContext = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                        ? SSLContext.getInstance("TLS")
                        : SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[] { trustManager },
                        new java.security.SecureRandom());
                sslconn.setSSLSocketFactory(sslContext.getSocketFactory());
                sslconn.setHostnameVerifier(SPHttpClient.getDefaultHostnameVerifier());
            }
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            // This boundary must match the one hard-coded in uploadLogHeader and uploadLogTail.
            // Changing one without the others makes the body unparseable as multipart.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
            // The upload name joins whichever of svrHost and authUser are non-empty with the local
            // time. With host h and user u it is vpn-android-h-u-<time>.txt; with neither it is
            // vpn-android-<time>.txt.
            SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date currentDate = new Date(System.currentTimeMillis());
            String formatCurrentDate = formatDate.format(currentDate);
            String fileName;
            if (!TextUtils.isEmpty(svrHost)) {
                if (!TextUtils.isEmpty(authUser)) {
                    fileName = "vpn-android-" + svrHost + "-" + authUser + "-" + formatCurrentDate + ".txt";
                } else {
                    fileName = "vpn-android-" + svrHost + "-" + formatCurrentDate + ".txt";
                }
            } else {
                if (!TextUtils.isEmpty(authUser)) {
                    fileName = "vpn-android-" + authUser + "-" + formatCurrentDate + ".txt";
                } else {
                    fileName = "vpn-android-" + formatCurrentDate + ".txt";
                }
            }

            // The body is streamed in three parts after connect: the form header, the file bytes,
            // then the closing boundary. Closing the output stream completes the request, so
            // getResponseCode can read the reply.
            conn.connect();

            conn.getOutputStream().write(uploadLogHeader(fileName, ticket).getBytes());
            conn.getOutputStream().flush();
            writeLog(logPath, conn.getOutputStream());
            conn.getOutputStream().write(uploadLogTail().getBytes());
            conn.getOutputStream().close();
            byte[] buf = new byte[10240];
            int response = conn.getResponseCode();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            PLog.v(TAG, "Upload " + str + " log response code=" + response);

            // Reads until Content-Length bytes have arrived. When the length is unknown (-1) or 0,
            // the test length < 1 keeps looping until read returns 0 or -1. For example, a length
            // of 25000 with full reads takes three reads: 10240, 10240 and 4520.
            if (200 == response) {
                int len;
                int total = 0;
                // length == -1 unknown
                int length = conn.getContentLength();

                InputStream inputStream = conn.getInputStream();
                while ((total < length) || (length < 1)) {
                    len = inputStream.read(buf);
                    if (len <= 0)
                        break;
                    total += len;
                    outStream.write(buf, 0, len);
                }
                conn.getInputStream().close();
                conn.disconnect();
                // Only the msg field of the JSON reply is shown, wrapped in big tags, under the
                // tips title.
                JSONObject json = SPJSONUtil.parseObject(outStream.toString());
                PLog.v(TAG, json.toString());

                final StringBuilder msgtitle = new StringBuilder();
                final StringBuilder msgtxt = new StringBuilder();

                String msg = json.optString("msg");
                msgtitle.append(tips);
                msgtxt.append("<big>").append(msg).append("</big>");

                SPIntentUtil.runOnMainThread(new Runnable() {
                    public void run() {
                        msgbox.get().close(0);
                        SPPopupMsgBox.popup(context, msgtitle.toString(),
                                msgtxt.toString());
                    }
                }, 0);
                return;
            }

            // Any status other than 200 shows upload_err, with the numeric code placed between
            // logserv_err1 and logserv_err2. For a 500, the text reads "(Error Code 500)," in the
            // middle.
            final int rspcode = response;
            SPIntentUtil.runOnMainThread(new Runnable() {
                public void run() {
                    msgbox.get().close(0);
                    SPPopupMsgBox.popup(context, upload_err, logserv_err1 + rspcode
                            + logserv_err2);
                }
            }, 0);
            return;

        } catch (Exception e) {
            // IOExceptions, including timeouts and refused connections, show the generic
            // connect_err. Any other exception shows its own localized message.
            if (e instanceof IOException)
                errmsg = connect_err;
            else
                errmsg = e.getLocalizedMessage();
        }

        // The error box offers cancel and retry texts. The listener's onDismissNegative calls
        // uploadLog again with the same arguments, which reruns the whole flow from the file
        // check.
        SPIntentUtil.runOnMainThread(new Runnable() {
            public void run() {
                msgbox.get().close(0);
                SPPopupMsgBox.msgbox(context, tips, log_err
                                + errmsg, new SPPopupClosedListener() {

                            public void onDismissNegative(DialogInterface dialog) {
                                super.onDismissPositive(dialog);
                                uploadLog(context, logPath, svrHost, svrPort, authUser, ticket);
                            }
                        }, cancel, retry, null);
            }
        }, 0);
    }

    /**
     * Posts the same multipart body to the /rest/log/ path of the VPN server at svrHost:svrPort.
     * Every outcome is only written to the log: success, a status other than 200, or an exception.
     * Nothing is returned or shown to the user.
     */
    private static void upLogToVpn (String logPath, String svrHost, int svrPort, String authUser, String ticket) {
        try {
            Context context = SPApplication.appContext();
            if (context == null) {
                PLog.e(TAG, "upLogToVpn: context is null");
            }

            // The address always starts with https, so the SSL setup branch below always runs for
            // this request.
            String serverAddr = "https://" + svrHost + ":" + svrPort + "/rest/log/";
            String path = "" + serverAddr;
            String str = new StringBuilder().append(path).toString();
            PLog.v(TAG, "Upload log to " + str);
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Connection", "Keep-Alive");

            if (str.startsWith("https")) {
                HttpsURLConnection sslconn = (HttpsURLConnection) conn;

                TrustManager trustManager = SPHttpClient
                        .getsDefaultTrustManager(context);

                SSLContext sslContext = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? SSLContext
                        .getInstance("TLS") : SSLContext.getInstance("SSL");

                sslContext.init(null, new TrustManager[] { trustManager },
                        new java.security.SecureRandom());

                sslconn.setSSLSocketFactory(sslContext.getSocketFactory());
                sslconn.setHostnameVerifier(SPHttpClient
                        .getDefaultHostnameVerifier());
            }

            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");

            SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date currentDate = new Date(System.currentTimeMillis());
            String formatCurrentDate = formatDate.format(currentDate);
            String fileName;
            if (!TextUtils.isEmpty(svrHost)) {
                if (!TextUtils.isEmpty(authUser)) {
                    fileName = "vpn-android-" + svrHost + "-" + authUser + "-" + formatCurrentDate + ".txt";
                } else {
                    fileName = "vpn-android-" + svrHost + "-" + formatCurrentDate + ".txt";
                }
            } else {
                if (!TextUtils.isEmpty(authUser)) {
                    fileName = "vpn-android-" + authUser + "-" + formatCurrentDate + ".txt";
                } else {
                    fileName = "vpn-android-" + formatCurrentDate + ".txt";
                }
            }

            // Streams the body in the same order as uploadLog: header, file bytes, tail, then
            // close to finish the request.
            conn.connect();

            conn.getOutputStream().write(uploadLogHeader(fileName, ticket)
                    .getBytes());
            conn.getOutputStream().flush();

            // write log file into output stream
            writeLog(logPath, conn.getOutputStream());

            conn.getOutputStream().write(uploadLogTail().getBytes());
            conn.getOutputStream().close();

            int response = conn.getResponseCode();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            PLog.v(TAG, "Upload " + str +
                    " log response code=" + response);

            byte[] buf = new byte[10240];

            // On 200 the reply is drained by the same length rule as in uploadLog, parsed and
            // logged; nothing else uses it.
            if (200 == response) {
                int len;
                int total = 0;
                // length == -1 unknown
                int length = conn.getContentLength();

                InputStream inputStream = conn.getInputStream();
                while ((total < length) || (length < 1)) {
                    len = inputStream.read(buf);
                    if (len <= 0)
                        break;
                    total += len;
                    outStream.write(buf, 0, len);
                }
                conn.getInputStream().close();
                conn.disconnect();
                JSONObject json = SPJSONUtil.parseObject(outStream.toString());
                PLog.v(TAG, "upload log to vpn response: " + json.toString());
                return;
            }
            PLog.v(TAG, "Upload log to vpn error.");
        } catch (Exception e) {
            PLog.v(TAG, "Upload log to vpn Exception error");
        }
    }

    /**
     * Builds every part of the multipart body that comes before the file bytes. That is a method
     * field fixed to upload-clientlog, a token field holding the ticket, then the file part's
     * disposition and text/plain type, ending in a blank line. Each part opens with two hyphens,
     * the boundary and CRLF. A null token is appended as the text null.
     */
    private static String uploadLogHeader(String filename, String token) {
        String end = "\r\n";
        String boundary = "*****";
        String twoHyphens = "--";
        String method = "upload-clientlog";
        StringBuilder sb = new StringBuilder();
        sb.append(twoHyphens);
        sb.append(boundary);
        sb.append(end);
        sb.append("Content-Disposition: form-data; name=\"method\"").append(
                end);
        sb.append(end);
        sb.append(method);
        sb.append(end);
        sb.append(twoHyphens);
        sb.append(boundary);
        sb.append(end);
        sb.append("Content-Disposition: form-data; name=\"token\"").append(
                end);
        sb.append(end);
        sb.append(token);
        sb.append(end);
        sb.append(twoHyphens);
        sb.append(boundary);
        sb.append(end);
        sb.append("Content-Disposition: form-data; name=\"file\";filename=\"")
                .append(filename).append("\"").append(end);
        sb.append("Content-Type: text/plain").append(end);
        sb.append(end);

        return sb.toString();
    }

    /**
     * Ends the body with a CRLF that closes the file content, then two hyphens, the boundary, two
     * more hyphens and CRLF, which is the multipart terminator for that same boundary.
     */
    private static String uploadLogTail() {
        String end = "\r\n";
        String boundary = "*****";
        String twoHyphens = "--";
        StringBuilder sb = new StringBuilder();
        sb.append(end);
        sb.append(twoHyphens);
        sb.append(boundary);
        sb.append(twoHyphens);
        sb.append(end);
        return sb.toString();
    }

    /**
     * Copies the file to the output in 10240-byte chunks, flushing after each one, until read
     * returns -1. It closes only its input stream; the output stays open so the caller can append
     * the tail.
     */
    private static void writeLog(String filePath, OutputStream output)
            throws IOException {
        PLog.v(TAG, "upload file " + filePath);
        int len;
        byte[] buf = new byte[10240];
        InputStream inputStream = UriUtils.newFileInputStream(filePath);
        
        while (true) {
            len = inputStream.read(buf);
            if (-1 == len)
                break;
            output.write(buf, 0, len);
            output.flush();
        }
        inputStream.close();
    }

    /**
     * Encodes the string to GBK bytes and decodes them back. Characters GBK cannot encode return
     * as the encoder's replacement character. The result is null if the charset is unsupported,
     * after the stack trace is printed.
     */
    public static String toGBK(String str) {
        String strz = null;
        try {
            strz = new String(str.getBytes("GBK"), "GBK");
        } catch (UnsupportedEncodingException e1) {

            e1.printStackTrace();
        }
        return strz;
    }

    /**
     * Decodes the bytes as UTF-8, with malformed sequences replaced, and re-encodes them with the
     * platform default charset, which on Android is UTF-8.
     */
    public static byte[] toUtf8(byte[] textBuffer)  {
        String text = null;
        try {
            text = new String(textBuffer, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text.getBytes();
    }
}
