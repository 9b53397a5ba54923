/*
 * Turns VPN SDK utility requests into JSON commands for the native bridge and reads each result
 * from the bridge's errcode and json fields. It covers log level and flushing, file encryption,
 * SSL fingerprint pinning, PFX extraction, reading and signing with a hardware key certificate,
 * VPN address lookup, gateway heartbeat and connectivity probes. The certificate reader keeps its
 * last good result and PIN in static fields, so a later read with the same PIN skips the native
 * call. The directory set through setDBDir is passed into that read.
 */
package com.garvira.sportal.sdk;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.mobile.emm.base.util.UriUtils;
import com.garvira.PLog;
import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.entry.SPMessageCallbackEx;
import com.garvira.comm.entry.SPX509Info;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.vpn.SPToolConnectTask;
import com.garvira.sportal.service.PortalSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SPVPNTool {
    private static final String TAG = "SPVPNTool";

    /**
     * Holds the last certificate read whose subject CN was non-empty. getTFCertInfo returns it
     * while the PIN equals prePin and its signature is non-empty. This class only sets it and
     * never clears it.
     */
    private static AtomicReference<SPX509Info> mX509Info = new AtomicReference<>(null);

    // 设置VPN日志等级
    public static void setLogcatLevel(int level) {
        Log.w(TAG, "setLogcatLevel: level=" + level);
        String jCmd = "";

        // Maps Android levels to native commands: 0 and VERBOSE give trace, DEBUG gives debug,
        // INFO and WARN give info, ERROR and 8 give error. Any other value, such as 7, returns
        // without changing SPLog.level or the native level.
        switch (level) {
        case 0:
        case Log.VERBOSE:
            SPLog.level = level;
            jCmd = "log_set_trace";
            break;

        case Log.DEBUG:
            SPLog.level = level;
            jCmd = "log_set_debug";
            break;

        case Log.WARN:
        case Log.INFO:
            SPLog.level = level;
            jCmd = "log_set_info";
            break;

        case Log.ERROR:
        case 8:
            SPLog.level = level;
            jCmd = "log_set_error";
            break;

        default:
            return;
        }

        SPLibBridge.exeCmd(jCmd, "{}", null);
    }

    public static String setLogFlush() {
        JSONObject jReq = new JSONObject();
        SPJSONUtil.put(jReq, "action", "flush");

        // Returns the path of the flushed log file when the native call succeeds with a body,
        // otherwise an empty string. Both the certificate read and the signing methods call this
        // after their native key operation.
        SPMsgRspEmpty result = SPLibBridge.exeCmdEx("sys_log_perform", jReq);
        if (result.errcode == 0 && result.json != null) {
            return result.json.optString("filepath");
        }

        return "";
    }

    /* 加密文件
     * inputFile: 输入文件路径
     * outputFile: 输出文件路径
     * keyString: 密钥串
     * 返回: true-成功, false-失败
     */
    public static boolean encryptFile(String inputFile, String outputFile, String keyString) {
        // The same bridge call both encrypts and decrypts; true selects encryption and decryptFile
        // passes false.
        return SPLibBridge.encryptFile(true, inputFile, outputFile, keyString);
    }

    public static boolean decryptFile(String inputFile, String outputFile, String keyString) {
        return SPLibBridge.encryptFile(false, inputFile, outputFile, keyString);
    }

    /* 设置ssl指纹
     * host: 主机
     * port: 端口
     * fingerprint: 信任的服务端指纹
     */
    public static boolean putSSLFingerprint(String host, int port, String fingerprint) {
        // An empty host is rejected here because a null host at the native layer means "clear
        // all", as clearSSLFingerprint relies on.
        if (TextUtils.isEmpty(host)) {
            return false;
        }

        // The native call reports success with 0.
        return (SPLibBridge.putSSLFingerprint(host, port, fingerprint) == 0);
    }

    /* 清除SSL指纹
     */
    public static void clearSSLFingerprint() {
        // host为null时, 底层清除所有
        SPLibBridge.putSSLFingerprint(null, 0, "");
    }

    /* 判定ssl指纹是否匹配
     * host: 主机
     * port: 端口
     * fingerprint: 服务端指纹
     * logPath: 输出对应指纹通道的日志
     */
    public static boolean checkSSLFingerprint(String host, int port, String fingerprint, String logPath) {
        // The bridge takes (host, port, servername, fingerprint): the host is the server name; the
        // native check has no log path.
        return SPLibBridge.checkSSLFingerprint(host, port, host, fingerprint);
    }

    /* 提取pfx中的pem证书
     * password: 证书密码
     * returns: pem证书字符串数组
     */
    public static String[] extractPEMs(Context context, byte[] pfx, String password) {
        // Loads the native library with the given context before the loopback command is sent.
        SPLibBridge.initLibrary(context);

        JSONObject jReq = new JSONObject();
        // The PFX goes out as unwrapped Base64. Each returned entry is Base64-decoded into a PEM
        // string using the platform default charset.
        SPJSONUtil.put(jReq, "pfx_base64", android.util.Base64.encodeToString(pfx, android.util.Base64.NO_WRAP));
        SPJSONUtil.put(jReq, "password", password);

        SPMsgRspEmpty result = SPLibBridge.loopbackExeCmdEx("sys_ssl_extract_pfx", jReq);
        List<String> vArr = new ArrayList<String>();
        // If the call fails or the array is missing, an empty array is returned, never null.
        if (result.errcode == 0) {
            JSONArray jArr = result.json.optJSONArray("pem_base64");
            for (int i = 0; (jArr != null && i < jArr.length()); i++) {
                vArr.add(new String(android.util.Base64.decode(jArr.optString(i), android.util.Base64.NO_WRAP)));
            }
        }

        String[] strArr = new String[vArr.size()];

        return vArr.toArray(strArr);
    }

    public static boolean specifyTFVendor(String tfVendor) {
        // 不支持厂商切换
        return false;
    }

    /**
     * Sent as skfDBDir on every certificate read; it stays empty until setDBDir is called.
     */
    private static String dbDir = "";

    public static void setDBDir(String dir) {
        dbDir = dir;
    }

    public static String getDBDir() {
        return dbDir;
    }

    /**
     * PIN of the last successful read. On a cache check, pin.equals is called on the argument, so
     * a null pin throws once a certificate is cached.
     */
    private static String prePin;

    public static SPX509Info getTFCertInfo(String pin, String app, String container) {
        // Trims or rotates the external sdfEngine.log before the native key read adds to it.
        checkedSDCardLog();

        if (mX509Info.get() != null && pin.equals(prePin) && !TextUtils.isEmpty(mX509Info.get().signature)) {
            return mX509Info.get();
        }

        SPX509Info x509Info = new SPX509Info();
        JSONObject jReq = new JSONObject();
        SPJSONUtil.put(jReq, "pin", pin);
        SPJSONUtil.put(jReq, "app", app);
        SPJSONUtil.put(jReq, "container", container);
        SPJSONUtil.put(jReq, "oem", SPApplication.oemName());
        SPJSONUtil.put(jReq, "skfDBDir", getDBDir());

        SPMsgRspEmpty result = SPLibBridge.loopbackExeCmdEx("sys_ssl_read_key", jReq);
        setLogFlush();

        if (result.errcode == 0) {
            // prePin is updated on every successful read, even when the result is then not cached
            // for lack of a CN.
            prePin = pin;
            x509Info.key_serial = result.json.optString("key_serial");

            String x509PEMBase64 = result.json.optString("pem");
            x509Info.pem = new String(android.util.Base64.decode(x509PEMBase64.getBytes(), android.util.Base64.NO_WRAP));
            x509Info.version = result.json.optInt("version");
            // The native times are in seconds and are multiplied by 1000 to get milliseconds, e.g.
            // 1700000000 becomes 1700000000000.
            x509Info.notBefore = result.json.optLong("not_before") * 1000;
            x509Info.notAfter = result.json.optLong("not_after") * 1000;

            x509Info.subject = result.json.optString("subject_name");
            x509Info.subject = SPStringUtil.decodeHexMixed(x509Info.subject);

            x509Info.issuer = result.json.optString("issuer_name");
            x509Info.issuer = SPStringUtil.decodeHexMixed(x509Info.issuer);
            x509Info.sn = result.json.optString("sn");
            x509Info.signature = result.json.optString("signature");

            // 从subject中提取CN字段, 如: ".../CN=xxx/..." ==> "xxx"
            int idxCN = x509Info.subject.indexOf("CN=");
            // The test is > 0, so a subject that begins with "CN=" keeps the whole subject as its
            // CN. Example: "/C=X/CN=user1/O=Y" finds CN= at 5, substring(8) gives "user1/O=Y", and
            // cutting at the "/" at 5 leaves "user1".
            if (idxCN > 0) {
                x509Info.subject_cn = x509Info.subject.substring(idxCN + 3);

                int idxEnd = x509Info.subject_cn.indexOf("/");
                // If CN is the last field there is no "/", and the rest of the subject is kept as
                // is.
                if (idxEnd > 0) {
                    x509Info.subject_cn = x509Info.subject_cn.substring(0, idxEnd);
                }
            } else {
                x509Info.subject_cn = x509Info.subject;
            }

            if (!TextUtils.isEmpty(x509Info.subject_cn)) {
                mX509Info.set(x509Info);
            }
        }
        else {
            // On failure the native error message is placed in subject; the other fields keep
            // their defaults and nothing is cached.
            x509Info.subject = result.errmsg;
        }

        return x509Info;
    }

    // 使用硬件产生签名摘要
    public static boolean getTFKeyCertSign(String pin, String app, String container, String strCertB64, JSONObject jReq) {
        // On success this fills the caller's request with the certificate, the signature and a
        // type chosen by OEM name. On failure it returns false and leaves jReq untouched.
        SPMsgRspEmpty result = getTFKeyCertSignImpl(pin, app, container, strCertB64);
        setLogFlush();
        if (result.errcode == 0) {
            SPJSONUtil.put(jReq, "auth_cert_base64", result.json.optString("pem"));
            SPJSONUtil.put(jReq, "auth_cert_sign", result.json.optString("signature"));
            // One OEM name selects the OpenSSL SHA256 type; every other name gets the SKF type.
            if (SPApplication.oemName().equals("maipu")) {
                SPJSONUtil.put(jReq, "auth_cert_type", "SM2_SM3_SM2_OPENSSL_SHA256");
            } else {
                SPJSONUtil.put(jReq, "auth_cert_type", "SM2_SM3_SM2_SKF");
            }

            return true;
        }

        return false;
    }

    // 使用硬件产生签名摘要
    public static boolean getTFKeyCertSign(String pin, String app, String container, String strCertB64, Properties jReq) {
        // Same flow as the JSONObject overload, but the fields are written into a Properties
        // object.
        SPMsgRspEmpty result = getTFKeyCertSignImpl(pin, app, container, strCertB64);
        setLogFlush();
        if (result.errcode == 0) {
            jReq.put("auth_cert_base64", result.json.optString("pem"));
            jReq.put("auth_cert_sign", result.json.optString("signature"));
            if (SPApplication.oemName().equals("maipu")) {
                jReq.put("auth_cert_type", "SM2_SM3_SM2_OPENSSL_SHA256");
            } else {
                jReq.put("auth_cert_type", "SM2_SM3_SM2_SKF");
            }
            return true;
        }

        return false;
    }

    public static SPMsgRspEmpty getTFKeyCertSignImpl(String pin, String app, String container, String strCertB64) {
        JSONObject jReq = new JSONObject();
        SPJSONUtil.put(jReq, "container", container);
        SPJSONUtil.put(jReq, "app", app);
        SPJSONUtil.put(jReq, "pin", pin);

        String strNewCertB64 = SPStringUtil.opt(strCertB64);
        // The pem field is sent only when the certificate string is non-empty after
        // SPStringUtil.opt.
        if (strNewCertB64.length() > 0) {
            SPJSONUtil.put(jReq, "pem", strNewCertB64);
        }

        SPMsgRspEmpty result = SPLibBridge.loopbackExeCmdEx("sys_ssl_sign_cert", jReq);
        return result;
    }

    // 获取VPN连接地址(ip:port)
    public static String getVpnAddress() {
        JSONObject jReq = new JSONObject();

        // Builds "ip:port" from the session response, or returns an empty string if the command
        // fails.
        SPMsgRspEmpty result = SPLibBridge.exeCmdEx("session_get_vpn", jReq);
        String vpnAddress = "";
        if (result.errcode == 0) {
            vpnAddress = result.json.optString("vpn_ip") + ":" + result.json.optString("vpn_port");
        }
        return vpnAddress;
    }

    // 通过sac_heartbeat判断VPN网络状态
    public static Boolean getSDKNetStatus() {
        // Probes the HA float host and port. A missing errorCode defaults to 1, so an empty
        // result, such as when not logged in, reads as down.
        JSONObject jsonObject = getHaStatus(PortalSession.vpnHAFloatHost(), PortalSession.vpnHAFloatPort());
        PLog.i("   SPVPNTool getSDKNetStatus json: " + jsonObject);
        if (jsonObject != null) {
            // 0：正常，1：异常
            return jsonObject.optInt("errorCode", 1) == 0;
        } else {
            return false;
        }
    }

    public static JSONObject getHaStatus(String host, int port) {
        PLog.i("   SPVPNTool getHaStatus start ");
        // The cast picks the Context overload of instance.
        PortalSession m_instance = PortalSession.instance((Context) null);
        // This object is shared with the worker thread and returned on every path. After a timeout
        // it has no errorCode unless the worker has already written one.
        final JSONObject haJson = new JSONObject();
        if (!m_instance.isLogin()) {
            return haJson;
        }

        GatewayReq req = new GatewayReq("sac_heartbeat");
        // The request carries the current session ticket for the heartbeat.
        req.ticket_str = SPStringUtil.opt(m_instance.me().ticketstr);

        FutureTask<JSONObject> futureTask = new FutureTask<>(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                GatewayRsp resp = GatewayBroker.request(req, host, port, "");
                PLog.i("   SPVPNTool getHaStatus resp: " + resp.toString());
                if (resp.errcode == 0) {
                    haJson.put("errorCode", 0);
                } else {
                    haJson.put("errorCode", 1);
                    haJson.put("haJson", resp.json);
                }
                return haJson;
            }
        });

        try {
            // The worker is a plain thread that is not stopped on timeout, so a slow request keeps
            // running after this method returns.
            Thread thread = new Thread(futureTask);
            thread.start();
            // Waits at most 4000 ms; an execution failure or a timeout returns the shared object.
            return futureTask.get(4000, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | TimeoutException e) {
            return haJson;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            return haJson;
        }
    }

    public static void probeConnectivity(List<String> targetHost, SPMessageCallbackEx callback) {
        // One counter, starting at the host count, is shared by all the tasks, and each host gets
        // its own thread. An empty list starts no threads and never calls the callback here.
        AtomicInteger taskCount = new AtomicInteger(targetHost.size());

        for (String address : targetHost) {
            new Thread(new SPToolConnectTask(taskCount, address, callback)).start();
        }
    }

    public static void setSSLSM4CBCMode(boolean smx4CBC) {
        JSONObject jReq = new JSONObject();
        // true sends "cbc" and false sends "ecb" to the native SSL layer.
        SPJSONUtil.put(jReq, "sm4_mode", smx4CBC ? "cbc" : "ecb");
        SPLibBridge.loopbackExeCmdEx("sys_set_ssl_smx", jReq);
    }

    // 当sdfEngine.log超过200M时，则删除该文件
    // 超过100M时，则重命名为.1保存（sdfEngine.log.1）
    private static void checkedSDCardLog() {
        // Runs only when external storage is mounted; otherwise the log is left alone.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String sdPath = Environment.getExternalStorageDirectory().getPath();

            String strFile = "/sdfEngine.log";
            File logFile = UriUtils.newFile(sdPath + strFile);
            if (!logFile.exists()) {
                return;
            }
            // 100 MiB is 104857600 bytes and 200 MiB is 209715200 bytes.
            long size = 1024 * 1024 * 100;
            long size2 = 1024 * 1024 * 200;

            // A file of 200 MiB or more is deleted outright. From 100 MiB up to that, it is
            // renamed to .1, and below 100 MiB it is left alone.
            if (logFile.length() >= size2) {
                logFile.delete();
                return;
            }

            if (logFile.length() >= size && logFile.length() < size2) {
                newLogName(logFile.getName(), sdPath);
            }
        }
    }

    private static void newLogName(String logName, String sdcard) {
        // Any old .1 file is deleted first so the rename has a free target.
        File delFile = UriUtils.newFile(sdcard, logName + ".1");
        if (delFile.exists()) {
            delFile.delete();
        }
        UriUtils.newFile(sdcard, logName).renameTo(UriUtils.newFile(sdcard, (logName + ".1")));
    }
}
