/*
 * Bridges Java callers to the native secure-portal library through two channels: direct native
 * calls (`nativeExeCmd`, `nativeGetPort`) and a JSON-RPC exchange over a loopback TCP socket to
 * the local proxy port. `initLibrary` must run first. It starts a worker thread that pushes device
 * and storage information, the server log level and the bundled SSL fingerprints to the native
 * side, while the caller waits for the proxy port. Session, tunnel, bypass, certificate and
 * encryption setters each build a JSON request and send it through one of the two channels.
 * Loopback requests made before the proxy port exists are queued in a shared list and replayed
 * once a port is obtained.
 */
package com.garvira.sportal.jni;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.mobile.emm.base.util.UriUtils;
import com.garvira.PLog;
import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.net.SPIPRange;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.JDZYSKFUtils;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.IPHost;
import com.garvira.sportal.entry.SPLoadItem;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.entry.SPProxyServerOption;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserPolicy;
import com.garvira.sportal.gateway.GatewayLink;
import com.garvira.sportal.sdk.vpn.SPNCService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPLibBridge {

    private static final String TAG = "SPLibBridge";
    /**
     * Guards `initLibrary` so the setup thread starts once per process. It is cleared only by
     * `reInitLibrary`.
     */
    private static AtomicBoolean _initialized = new AtomicBoolean(false);

    /**
     * 重新初始化插件/执行初始化操作（强制执行）
     * @param context
     * @param logDir
     * @return true if library/plugin is already initialized, or false
     */
    public static boolean reInitLibrary(Context context, String logDir) {
        // Clearing the flag first forces `initLibrary` past its already-initialized check, so the
        // whole setup sequence runs again. An empty `logDir` falls back to the default log path on
        // external storage.
        _initialized.set(false);
        if (TextUtils.isEmpty(logDir))
            return initLibrary(context);
        else
            return initLibrary(context, logDir);
    }
    /**
     * 初始化插件/执行初始化操作
     * @param context
     * @return true if library/plugin is already initialized, or false
     */
    public static boolean initLibrary(Context context) {
        // The default log directory is `<sdcard>/Android/data/<package>/logs/`. The private
        // overload creates it on the worker thread.
        return initLibrary(context,
                SPFileUtil.getSdCardPath() + "/Android/data/" + context.getPackageName() + "/logs/");
    }

    /**
     * Returns false when this call started initialization and true when it was already done. The
     * caller is blocked for about 50 ms plus up to about 1 s inside `getProxyPort`, while the
     * device setup continues on a background thread.
     */
    private static boolean initLibrary(final Context context, String logDir) {

        PLog.w(TAG+".initLibrary: logDir="+logDir);

        if (!_initialized.get()) {

            PLog.w(TAG+".initLibrary: set _initialized true");
            // The flag is set before the thread starts, so a concurrent second call that reads it
            // afterwards returns true instead of starting another setup thread.
            _initialized.set(true);
            PLog.v("Init Jar Library, buildTime 2025-01-16 11:10:59"
                    + ", oem " + SPApplication.oemName());

            // The runnable carries the application context as `mUserObject`, so the background
            // work does not hold the caller's context. The steps below run in sequence on this
            // single thread.
            new Thread(new SPRunnable<Context>(context.getApplicationContext()){

                @Override
                public void run() {

                    SPOEM.loadXwalkLibs();

                    // An empty command with an empty JSON body goes to the native library before
                    // any other command on this thread.
                    exeCmdEx("", new JSONObject());

                    try {
                        // Storage probing failures are swallowed so that the device information
                        // below is still collected and sent.
                        SPFileUtil.probeStorage(mUserObject);
                    } catch (Throwable e) {
                    }

                    Map<String, String> deviceInfo = SPDeviceUtil.getDeviceInfo(mUserObject);
                    JSONObject jsonDevInfo = new JSONObject();
                    SPJSONUtil.put(jsonDevInfo, "os", "Android");
                    SPJSONUtil.put(jsonDevInfo, "os_version", android.os.Build.VERSION.RELEASE);
                    SPJSONUtil.put(jsonDevInfo, "dev_model", android.os.Build.MODEL);
                    SPJSONUtil.put(jsonDevInfo, "dev_id", deviceInfo.get("devid"));
                    SPJSONUtil.put(jsonDevInfo, "pkgname", LibSecurePortal.jniGetValue(mUserObject, "packagename"));
                    SPJSONUtil.put(jsonDevInfo, "wifi_mac", LibSecurePortal.jniGetValue(mUserObject, "wifi_mac"));
                    SPJSONUtil.put(jsonDevInfo, "os_version_code", Build.VERSION.SDK_INT);
                    SPJSONUtil.put(jsonDevInfo, "android_id", LibSecurePortal.jniGetValue(mUserObject, "android_id"));
                    SPJSONUtil.put(jsonDevInfo, "app_priv_path", LibSecurePortal.jniGetValue(mUserObject, "private_dir"));
                    // For two specific OEM names the IMEI comes from an OEM-specific source. Every
                    // other OEM uses the `imei` entry of the device information map.
                    SPJSONUtil.put(jsonDevInfo, "dev_imei", SPApplication.oemName().equals("gzxxzx") ?
                            JDZYSKFUtils.genDev(context) : SPApplication.oemName().equals("cym") ?
                            SPDeviceUtil.getExternalIMEI() : deviceInfo.get("imei"));

                    // The log directory is created before its absolute path is reported, so the
                    // native side receives a directory that can exist on disk.
                    File logDirFile = UriUtils.newFile(logDir);
                    logDirFile.mkdirs();

                    SPJSONUtil.put(jsonDevInfo, "log_dir", logDirFile.getAbsolutePath());
                    SPJSONUtil.put(jsonDevInfo, "droid_sdcard", SPFileUtil.getSdCardPath());
                    SPJSONUtil.put(jsonDevInfo, "droid_extsdcard", SPFileUtil.getExtSdCardPath(mUserObject));
                    SPJSONUtil.put(jsonDevInfo, "droid_native_dir", SPSystemUtil.getNativeLibraryDir(mUserObject));
                    // Only two OEM names add extra entries. One of them puts the Java context
                    // object itself into the JSON.
                    if (SPApplication.oemName().equals("cym")) {
                        SPJSONUtil.put(jsonDevInfo, "urlParameter",SPDeviceUtil.getUrlParameter());
                        SPJSONUtil.put(jsonDevInfo, "algVersionParameter",SPDeviceUtil.getAlgVersionParameter());
                        SPJSONUtil.put(jsonDevInfo, "appIdParameter",SPDeviceUtil.getAppIdParameter());
                    }else if (SPApplication.oemName().equals("hncourt")) {
                        SPJSONUtil.put(jsonDevInfo, "javaContext", context);
                    }
                    SPJSONUtil.put(jsonDevInfo, "droid_process_name", SPSystemUtil.getProcessName());

                    // `sys_set_info` delivers the collected device description in one native call.
                    // Its return code is not checked.
                    SPLibBridge.exeCmd("sys_set_info", jsonDevInfo.toString());

                    // Reads the native debug flag and log level name and applies them to `SPLog`,
                    // unless the server log level is disabled.
                    initServerLogLevel();

                    SPSystemUtil.sleepEx(200);

                    // An optional asset file supplies pinned SSL fingerprints. A missing or empty
                    // file skips the whole block.
                    String json_text = SPFileUtil.readAssetsText(mUserObject, "sportal_ssl.conf");
                    if (!TextUtils.isEmpty(json_text)) {
                        JSONObject json = SPJSONUtil.parseObject(json_text);
                        JSONArray fingerprints = (JSONArray) json.opt("fingerprints");

                        // The `fingerprints != null` test is part of the loop condition, so a file
                        // without that array simply runs no iterations.
                        for (int i = 0; fingerprints != null && i < fingerprints.length(); ++i) {
                            try {
                                JSONObject fp = (JSONObject) fingerprints.get(i);
                                String host = fp.optString("host");
                                // Accepts either `host` or `hostname`. For example,
                                // `{"hostname":"h","fingerprint":"f"}` gives host `h` with the
                                // default port 443.
                                if (TextUtils.isEmpty(host))
                                    host = fp.optString("hostname");

                                int port = fp.optInt("port", 443);
                                String finger = fp.optString("fingerprint");

                                // This thread is not the main thread, so the put goes
                                // synchronously through the loopback channel. If the proxy port is
                                // still 0, it is queued and replayed by the call just below.
                                SPLibBridge.putSSLFingerprint(host, port, finger);
                            } catch (Throwable e) {
                            }
                        }
                    }

                    // Flushes any loopback requests that were queued while the proxy port was
                    // unavailable, including fingerprints from the loop above.
                    performPendingTasks();
                }
            }).start();

            // A short pause gives the worker thread a head start before the caller begins polling
            // for the proxy port.
            SPSystemUtil.sleepEx(50);
            getProxyPort();

        } else {
            return true;
        }

        return false;
    }

    // proxy modes and SSL flags
    public static final int MODE_RELAY = 0;
    /**
     * Mode passed to `nativeGetPort` to obtain the local proxy's client port. This port is also
     * used by the loopback JSON-RPC channel.
     */
    public static final int MODE_PROXY_PROXY = 0x10;
    public static final int MODE_PROXY_MAPPING = 0x11;
    /**
     * The SSL flag layout puts the SMX algorithm number (1–4) in the low nibble, and bit 4 marks
     * two-way SSL. `setTunnelOptions` splits the two parts apart again.
     */
    public static final int SSL_FLAG_TWOWAY = (1 << 4);
    public static final int SSL_FLAG_SMX_SM1 = (1);
    public static final int SSL_FLAG_SMX_SM2 = (2);
    public static final int SSL_FLAG_SMX_SM3 = (3);
    public static final int SSL_FLAG_SMX_SM4 = (4);

    /**
     * 执行编码后的JSON命令，结果会放到JSON_ans字段
     * @param cmd 命令
     * @param json 参数
     * @param JSON_ans 返回值
     * @return 命令返回码
     */
    public static int exeCmd(String cmd, String json, byte[] JSON_ans) {
        // The answer buffer's length is passed to the native call as its capacity. A null buffer
        // gives capacity 0.
        int len = 0;
        if (JSON_ans != null) {
            len = JSON_ans.length;
        }

        if (TextUtils.isEmpty(json)) {
            json = "{}";
        }

        // Returns the native return code unchanged. Any answer JSON is written into `JSON_ans` as
        // bytes.
        return LibSecurePortal.nativeExeCmd(cmd, json, JSON_ans, len);
    }

    /**
     * Uses the direct native channel with a 10240-byte answer buffer. The result's `errcode` is
     * taken from `_errcode` inside the answer, defaulting to 0, so it replaces the native return
     * code stored just before it.
     */
    public static SPMsgRspEmpty exeCmdEx(String cmd, JSONObject req) {
        PLog.v("SPLibBridge.exeCmdEx cmd=%s, json=%s", cmd, req != null ? req.toString() : "");

        SPMsgRspEmpty rsp = new SPMsgRspEmpty();
        byte[] JSON_ans = new byte[10240];
        rsp.errcode = exeCmd(cmd, req != null ? req.toString() : "{}", JSON_ans);
        // The whole buffer is decoded, including any unused tail bytes after the answer text.
        rsp.json = SPJSONUtil.parseObject(new String(JSON_ans));
        rsp.errcode = rsp.json.optInt("_errcode", 0);
        rsp.errmsg = rsp.json.optString("_errmsg");
        return rsp;
    }

    /**
     * Substitutes `{}` for a null or empty body and discards any answer, returning only the native
     * return code.
     */
    private static int exeCmd(String cmd, String json) {
        return exeCmd(cmd, TextUtils.isEmpty(json) ? "{}" : json, null);
    }

    private static int exeCmd(String cmd) {
        return exeCmd(cmd, "{}", null);
    }

    // 调用代理命令, 返回值client_port为0时重试20次，20次后仍然为0本函数返回0
    /**
     * 调用代理命令，如果中间返回值为0，则每隔50ms重试一次，总时间最长约1s。<br/>
     * 最终结果仍为0则最终结果为0，最终结果不为0则代表client_port
     * @return client_port
     */
    public static int getProxyPort() {
        // Makes up to 21 native calls with a 50 ms sleep before each retry, so the wait is about 1
        // s at most. It stops at the first nonzero port.
        int port = LibSecurePortal.nativeGetPort(MODE_PROXY_PROXY, "", 0);
        for (int i = 0; i < 20 && port == 0; ++i) {
            SPSystemUtil.sleepEx(50);
            port = LibSecurePortal.nativeGetPort(MODE_PROXY_PROXY, "", 0);
        }
        return port;
    }

    /**
     * 获取代理映射 client_port
     * @param x 未使用
     * @param domain domain
     * @param y 端口
     * @return client_port
     */
    public static int openProxyMapping(int x, String domain, int y) {
        // The `x` argument is not read. Only the domain and port `y` reach the native mapping
        // request.
        return LibSecurePortal.nativeGetPort(MODE_PROXY_MAPPING, domain, y);
    }

    /**
     * 设置VPN地址
     * @param host 地址
     * @param port 端口
     * @param sni
     * @param ip_fixed 是否固定IP地址
     */
    public static void setVpnAddress(String host, int port, String sni, boolean ip_fixed) {
        final JSONObject rsp = new JSONObject();
        SPJSONUtil.put(rsp, "vpn_host", host);
        SPJSONUtil.put(rsp, "vpn_port", port);
        SPJSONUtil.put(rsp, "vpn_sni", sni);
        // The IP is reported as fixed (`"1"`) either when the caller says so or when the OEM
        // setting resolves the host only once.
        SPJSONUtil.put(rsp, "vpn_ip_fixed",
                (ip_fixed || SPOEM.isHostResolveOnce()) ? "1" : "0");

        SPRunnable<String> task = new SPRunnable<String>(rsp.toString()) {
            @Override
            public void run() {
                exeCmd("session_set_vpn", mUserObject);
            }
        };

        // On the main thread the native command runs on a new thread and this method returns at
        // once. On any other thread it runs synchronously before returning.
        if (SPSystemUtil.isRunInMainThread()) {
            new Thread(task).start();
        } else {
            task.run();
        }
    }

    /**
     * 高可用模式设置VPN地址
     * @param ip_host IP地址
     * @param port 端口
     */
    public static void setHaVpnAddress(String ip_host, int port) {
        // An empty host sends nothing at all.
        if (!TextUtils.isEmpty(ip_host)) {
            final JSONObject rsp = new JSONObject();
            SPJSONUtil.put(rsp, "vpn_host", ip_host);
            SPJSONUtil.put(rsp, "vpn_port", port);

            SPRunnable<String> task = new SPRunnable<String>(rsp.toString()) {
                @Override
                public void run() {
                    exeCmd("ha_set_vpn_address", mUserObject);
                }
            };

            if (SPSystemUtil.isRunInMainThread()) {
                new Thread(task).start();
            } else {
                task.run();
            }
        }
    }

    /**
     * 设置白名单绕行地址列表
     * @param addresses 白名单绕行地址列表
     * @param pkgnames 白名单app包名列表
     */
    public static void setBypass(final List<SPInetAddress> addresses, final List<String> pkgnames) {
        // The request is built inside the thread body, so list contents are read when the thread
        // runs, not when this method is called.
        Thread thread = new Thread() {

            public void run() {

                JSONObject req = new JSONObject();

                JSONArray jaddrs = new JSONArray();
                if (addresses != null && addresses.size() > 0) {
                    for (SPInetAddress inetAddr : addresses) {
                        JSONObject one = new JSONObject();
                        SPJSONUtil.put(one, "ip", inetAddr.ip);
                        // Each address carries a TCP port range. For example, `port1` 80 and
                        // `port2` 443 become `tcp:80-443`.
                        SPJSONUtil.put(one, "port", "tcp:" + inetAddr.port1 + "-" + inetAddr.port2);
                        jaddrs.put(one);
                    }
                }
                // Null or empty inputs still send empty `address` and `pkgname` arrays, so the
                // native side always receives both keys.
                SPJSONUtil.put(req, "address", jaddrs);

                JSONArray jpkgs = new JSONArray();
                if (pkgnames != null && pkgnames.size() > 0) {
                    for (String pkgname : pkgnames) {
                        jpkgs.put(pkgname);
                    }
                }
                SPJSONUtil.put(req, "pkgname", jpkgs);

                exeCmd("session_set_bypass", req.toString());

            }
        };

        // Off the main thread, `run()` is called directly, so the work happens synchronously on
        // the caller's thread and no new thread is started.
        if (SPSystemUtil.isRunInMainThread()) {
            thread.start();
        }
        else {
            thread.run();
        }
    }

    /**
     * 设置用户数据，例如服务配置，代理地址，VPN加密策略数据等
     * @param uid 用户ID
     * @param userInfo 用户信息
     * @param listTunnelInfo 隧道信息列表
     * @param listHostMapping 域名映射列表
     * @param vpnPolicy VPN加密策略
     * @param loadBalance 负载均衡
     * @param proxyOption 代理选项
     */
    public static void setUserData(final int uid, final Properties userInfo, final List<SPServiceInfo> listTunnelInfo,
                                   final List<IPHost> listHostMapping, final SPUserPolicy vpnPolicy, final List<SPLoadItem> loadBalance,
                                   final SPProxyServerOption proxyOption) {

        // A main-thread call re-invokes this same method on a new thread. There the main-thread
        // test is false, so the body below runs exactly once, off the main thread.
        if (SPSystemUtil.isRunInMainThread()) {
            new Thread() {
                public void run() {
                    setUserData(uid, userInfo, listTunnelInfo, listHostMapping,
                            vpnPolicy, loadBalance, proxyOption);
                }
            }.start();

            return;
        }

        JSONObject rsp = new JSONObject();

        // The uid is always sent as a string. Only a positive uid adds the rest of the session
        // data, so a uid of 0 or less sends just this field.
        SPJSONUtil.put(rsp, "uid", Integer.toString(uid));

        if (uid > 0) {
            SPJSONUtil.put(rsp, "oem_name", SPApplication.oemName());
            SPJSONUtil.put(rsp, "dns_gateway", SPNCService.DNS_GATEWAY ? "1" : "0");
            SPJSONUtil.put(rsp, "eid", userInfo.getProperty("eid", ""));
            SPJSONUtil.put(rsp, "auth_type", userInfo.getProperty("auth_type", ""));
            SPJSONUtil.put(rsp, "username", userInfo.getProperty("username", ""));
            SPJSONUtil.put(rsp, "ticket", userInfo.getProperty("ticket", ""));
            SPJSONUtil.put(rsp, "proto_version", userInfo.getProperty("proto_version", ""));

            String login_json = userInfo.getProperty("login_json", "");
            if (!TextUtils.isEmpty(login_json)) {
                // Login JSON that starts with `{` is treated as raw JSON and Base64-encoded. Any
                // other non-empty value is forwarded as given, for example an already encoded
                // string.
                SPJSONUtil.put(rsp, "login_json", (login_json.charAt(0) == '{') ?
                        Base64.encodeToString(login_json.getBytes(), Base64.NO_WRAP) : login_json);
            }

            SPJSONUtil.put(rsp,"tunnel_block_tlv",userInfo.getProperty("tunnel_block_tlv", "0"));

            String sslsmx_cipher = userInfo.getProperty("sslsmx_cipher", "");
            // Both `sslsmx_enable` and `sslsmx_version` receive this same number, derived from the
            // cipher string.
            int sslsmx_version = GatewayLink.getSSLSMXVersion(sslsmx_cipher);

            SPJSONUtil.put(rsp, "sslsmx_enable", String.valueOf(sslsmx_version));

            SPJSONUtil.put(rsp, "sslsmx_version", String.valueOf(sslsmx_version));
            SPJSONUtil.put(rsp, "sslsmx_alg_cipher", sslsmx_cipher);

            SPJSONUtil.put(rsp, "vspace_enable", vpnPolicy.vspaceEnable ? "1" : "0");
            SPJSONUtil.put(rsp, "vspace_algo", vpnPolicy.vspaceAlgo);

            SPJSONUtil.put(rsp, "net_hook_enable", userInfo.getProperty("net_hook_enable", "1"));


            JSONObject policy = new JSONObject();
            {

                // Without a policy DNS split object, an explicit `{"enable":"0"}` is sent, so the
                // key is always present.
                JSONObject dns_split = (vpnPolicy != null ? vpnPolicy.dnsSplit : null);
                if (dns_split == null) {
                    dns_split = new JSONObject();
                    SPJSONUtil.put(dns_split, "enable", "0");        // disable DNS Split
                }

                SPJSONUtil.put(policy, "dns_split", dns_split);
            }
            SPJSONUtil.put(rsp, "policy", policy);

            JSONArray jarraySvc = new JSONArray();
            for (SPServiceInfo svc : listTunnelInfo) {
                jarraySvc.put(svc.toJSON());
            }
            SPJSONUtil.put(rsp, "service", jarraySvc);

            JSONArray jarrayHost = new JSONArray();
            for (IPHost host : listHostMapping) {
                jarrayHost.put(host.ip + " " + host.host);
            }
            SPJSONUtil.put(rsp, "hosts", jarrayHost);

            SPJSONUtil.put(rsp, "inet_blocking_enable", vpnPolicy.inetBlockingEnable ? "1" : "0");
            JSONArray jarrayInetBlockingBlack = new JSONArray();
            for (SPIPRange ipRange : vpnPolicy.inetBlockingBlackList) {
                // Each blacklist range is sent as two dotted addresses joined by a dash, converted
                // from the numeric `start` and `end`.
                jarrayInetBlockingBlack.put(SPIPUtil.longToIP(ipRange.start) + "-" + SPIPUtil.longToIP(ipRange.end));
            }
            SPJSONUtil.put(rsp, "inet_blocking_blacks", jarrayInetBlockingBlack);

            JSONArray jarrayLoads = new JSONArray();
            if (loadBalance != null) {
                for (SPLoadItem load : loadBalance) {
                    JSONObject one = new JSONObject();
                    SPJSONUtil.put(one, "host", load.host);
                    // Port and load are converted to strings, like most numeric fields in this
                    // request.
                    SPJSONUtil.put(one, "port", String.valueOf(load.port));
                    SPJSONUtil.put(one, "load", String.valueOf(load.load));
                    jarrayLoads.put(one);
                }
            }
            SPJSONUtil.put(rsp, "loads", jarrayLoads);

            SPJSONUtil.put(rsp, "proxy_option",
                    (proxyOption != null ? proxyOption : new SPProxyServerOption().initialize()).toJSON());

            JSONArray jarray_vspace_whites = new JSONArray();
            JSONArray jarray_vspace_blacks = new JSONArray();
            // The whitelist and blacklist are filled only while the virtual space is enabled.
            // Otherwise both are sent as empty arrays.
            if (vpnPolicy.vspaceEnable) {

                if (vpnPolicy.vspaceWhiteList != null) {
                    // Splits on `;`, trims each item and drops empty ones. For example, `" a; ;b
                    // "` becomes `["a","b"]`.
                    String[] items = vpnPolicy.vspaceWhiteList.split(";");
                    for (String item : items) {
                        item = item.trim();
                        if (item.length() > 0) {
                            jarray_vspace_whites.put(item);
                        }
                    }
                }

                if (vpnPolicy.vspaceBlackList != null) {
                    String[] items = vpnPolicy.vspaceBlackList.split(";");
                    for (String item : items) {
                        item = item.trim();
                        if (item.length() > 0) {
                            jarray_vspace_blacks.put(item);
                        }
                    }
                }

            }

            SPJSONUtil.put(rsp, "vspace_whites", jarray_vspace_whites);
            SPJSONUtil.put(rsp, "vspace_blacks", jarray_vspace_blacks);

        }

        // User data goes over the loopback JSON-RPC channel, so it is queued if the proxy port is
        // not yet available.
        loopbackExeCmdEx("session_set_userdata", rsp);

        if (uid > 0) {
            // Runs only after the user data has been sent, and only for a positive uid on a rooted
            // device when the policy requests erasing.
            if (vpnPolicy != null && vpnPolicy.vspaceEraseOnRooted) {
                if (SPDeviceUtil.isRooted()) {
                    eraseVSpace();
                }
            }
        }
    }

    /**
     * 设置网关信息
     */
    public static void setNCConfig(String vpn_host, int vpn_port, String ipv4, String ipv6, boolean dns_gateway, List<SPServiceInfo> listTunnelInfo, List<String> listDnsServer, List<String> dns_domains) {

        // Runs synchronously on the caller's thread through the direct native channel.
        JSONObject req = new JSONObject();

        SPJSONUtil.put(req, "vpn_host", vpn_host);
        SPJSONUtil.putStr(req, "vpn_port", vpn_port);
        SPJSONUtil.put(req, "utun_ipv4", ipv4);
        SPJSONUtil.put(req, "utun_ipv6", ipv6);
        SPJSONUtil.put(req, "oem_name", SPApplication.oemName());
        SPJSONUtil.put(req, "dns_gateway", dns_gateway ? "1" : "0");

        // With the DNS gateway on, an empty `match_domains` array is added.
        if (dns_gateway) {
            SPJSONUtil.put(req, "match_domains", new JSONArray());
        }

        SPJSONUtil.put(req, "filter_enable", "1");
        JSONArray jarraySvc = new JSONArray();
        JSONArray jdns = new JSONArray();

        // Null service or DNS lists are sent as empty arrays.
        if (listTunnelInfo != null)
            for (SPServiceInfo svc : listTunnelInfo) {
                jarraySvc.put(svc.toJSON());
            }

        if (listDnsServer != null)
            for (String dns : listDnsServer) {
                jdns.put(dns);
            }

        SPJSONUtil.put(req, "service", jarraySvc);
        SPJSONUtil.put(req, "dns", jdns);

        PLog.d("setNCConfig: exeCmd session_set_ncdata json_req=%s", req.toString());
        exeCmd("session_set_ncdata", req.toString());
    }

    /**
     * 设置ssl证书，用于证书认证
     * @param pfxBase64 P12证书数据的Base64格式
     * @param password P12证书的密码
     * @param sslsmx_version SSL SMX 版本
     * @return return error code, 0 if success
     */
    public static int setSSLCertificate(String pfxBase64, String password, int sslsmx_version) {

        JSONObject req = new JSONObject();
        SPJSONUtil.put(req, "pfx_base64", pfxBase64);
        SPJSONUtil.put(req, "password", password);
        SPJSONUtil.put(req, "sslsmx_version", String.valueOf(sslsmx_version));
        // Returns the native return code directly. Zero means success, as the doc comment states.
        return exeCmd("ssl_certificate_set", req.toString());
    }

    /**
     * 放入指定host指定port域名的证书指纹
     * @param host host
     * @param port port
     * @param fingerprint 证书指纹hash
     */
    public static int putSSLFingerprint(String host, int port, String fingerprint) {
        final JSONObject req = new JSONObject();
        SPJSONUtil.put(req, "host", host);
        SPJSONUtil.putStr(req, "port", port);
        SPJSONUtil.put(req, "fingerprint", fingerprint);

        // On the main thread the put runs on a new thread and 0 is returned regardless of the
        // outcome. Elsewhere the caller gets the real `_errcode`.
        if (SPSystemUtil.isRunInMainThread()) {
            new Thread() {
                @Override
                public void run() {
                    loopbackExeCmdEx("ssl_fingerprint_put", req);
                }
            }.start();
            return 0;
        } else {
            return loopbackExeCmdEx("ssl_fingerprint_put", req).errcode;
        }
    }

    public static boolean checkSSLFingerprint(String host, int port, String servername, String fingerprint) {

        // The main-thread network check runs before any request is built.
        SPNetUtil.networkOnMainThreadException();

        JSONObject req = new JSONObject();
        SPJSONUtil.put(req, "host", host);
        SPJSONUtil.put(req, "servername", servername);
        SPJSONUtil.putStr(req, "port", port);
        SPJSONUtil.put(req, "fingerprint", fingerprint);
        // The check is sent as a generic `message` command, with `msgid` naming the operation.
        // Only a native return code of 0 counts as a match.
        SPJSONUtil.put(req, "msgid", "ssl_fingerprint_check");

        int code = exeCmd("message", req.toString());
        return (code == 0);
    }
    /**
     * 设置 SSL SMX 信息
     * @param cipher 加密算法
     * @param sktCert 容器 (container)
     * @param sktCid 应用 (app)
     * @param sktPin PIN码
     * @return
     */
    public static SPMsgRspEmpty setSSLSMX(String cipher, String sktCert, String sktCid, String sktPin) {
        JSONObject req = new JSONObject();
        SPJSONUtil.put(req, "cipher", SPStringUtil.opt(cipher));
        SPJSONUtil.put(req, "container", SPStringUtil.opt(sktCert));
        SPJSONUtil.put(req, "app", SPStringUtil.opt(sktCid));
        SPJSONUtil.put(req, "pin", SPStringUtil.opt(sktPin));
        // Goes through the loopback channel, so the caller must not be on the main thread. If the
        // proxy port is missing, an empty response with `errcode` 0 comes back.
        SPMsgRspEmpty rsp = loopbackExeCmdEx("sys_set_ssl_smx", req);
        return rsp;
    }

    /**
     * 设置连接网关的参数
     * @param proxy_mode mode for proxy
     * @param app_port local app port
     * @param ssl_smx ssl smx type code, 0 disabled
     * @param auth auth data in bytes
     * @return return error code, 0 if success
     */
    public static int setTunnelOptions(int proxy_mode, int app_port, int ssl_smx, byte[] auth) {

        JSONObject req = new JSONObject();

        SPJSONUtil.putStr(req, "mode", proxy_mode);
        SPJSONUtil.putStr(req, "app_port", app_port);
        // Splits the combined flag word. For example, `SSL_FLAG_TWOWAY | SSL_FLAG_SMX_SM2` (0x12)
        // gives `two_way` 1 and `ssl_smx` 2.
        SPJSONUtil.putStr(req, "two_way", (ssl_smx & SSL_FLAG_TWOWAY) > 0 ? 1 : 0);
        SPJSONUtil.putStr(req, "ssl_smx", ssl_smx & 0x0F);
        SPJSONUtil.putStr(req, "svcid", 0);
        // Missing auth data is sent as an empty string. Otherwise it is Base64 without line
        // breaks.
        SPJSONUtil.put(req, "auth", auth != null ? Base64.encodeToString(auth, Base64.NO_WRAP) : "");
        return exeCmd("tunnel_set_option", req.toString());
    }

    public static int getWhoami() {
        return exeCmd("session_get_whoami");
    }

    public static void eraseVSpace() {
        // Same threading rule as the other setters: asynchronous from the main thread, synchronous
        // elsewhere.
        if (SPSystemUtil.isRunInMainThread()) {
            new Thread() {
                @Override
                public void run() {
                    exeCmd("vspace_erase");
                }
            }.start();
        } else {
            exeCmd("vspace_erase");
        }
    }

    public static boolean isNetHooking() {
        // 返回JSON中 net > 0 表示网络已hook

        byte[] json_ans = new byte[128];
        // The native answer must fit in 128 bytes. A missing `net` key reads as 0, which means not
        // hooked.
        exeCmd("sys_get_hook", "{}", json_ans);

        JSONObject ansJson = SPJSONUtil.parseObject(new String(json_ans));

        return ansJson.optInt("net") > 0;
    }

    public static boolean isTunnelEnabled() {

        // 返回JSON中 tunnel_enable > 0 表示隧道已开启

        byte[] json_ans = new byte[128];
        // This query uses `set_tunnel_state` 0, while `setTunnelEnabled` sends the key `state`.
        // Both read `tunnel_enable` from the answer.
        exeCmd("session_set_tunnel", "{\"set_tunnel_state\":\"0\"}", json_ans);
        JSONObject ansJson = SPJSONUtil.parseObject(new String(json_ans));

        return ansJson.optInt("tunnel_enable") > 0;

    }

    public static boolean setTunnelEnabled(boolean enabled) {
        byte[] json_ans = new byte[128];
        // Sends state 1 to enable and 2 to disable. The return value is the tunnel state reported
        // after the change, not whether the call succeeded.
        exeCmd("session_set_tunnel", String.format(Locale.ENGLISH, "{\"state\":\"%d\"}", enabled ? 1 : 2),
                json_ans);

        JSONObject ansJson = SPJSONUtil.parseObject(new String(json_ans));

        return ansJson.optInt("tunnel_enable") > 0;
    }

    public static boolean isDebug() {
        // Uses the native return code itself as the debug indicator. `initServerLogLevel` instead
        // reads the `debug` field of the answer.
        return exeCmd("get_debug") != 0;
    }

    public static boolean encryptFile(boolean encrypt, String szFullPath, String szChiperPath, String szPassword) {
        byte[] json_ans = new byte[128];

        // Cipher tails are kept as files named by the MD5 of a path, inside a fixed directory on
        // external storage.
        String szEncDir = SPFileUtil.getSdCardPath() + "/Android/data/.secureportal/encrypt";
        UriUtils.newFile(szEncDir).mkdirs();

        long now = System.currentTimeMillis();
        // A timestamped backup copy of the source is taken first. It is deleted on success, and on
        // failure it is copied back over the original.
        File f0 = UriUtils.newFile(szFullPath + "." + now);

        SPFileUtil.copyFile(UriUtils.newFile(szFullPath), f0);

        boolean bRet = false;
        String szCipherTail = "";

        String fullPath = SPFileUtil.realpath(szFullPath);
        String ciperPath = SPFileUtil.realpath(szChiperPath);
        // An empty cipher path, or one equal to the source path (ignoring case), means the file is
        // transformed in place.
        if (TextUtils.isEmpty(ciperPath) || ciperPath.equalsIgnoreCase(fullPath))
            ciperPath = fullPath;

        String szCipherTailFile;

        if (encrypt) {
            // Encryption keys the tail file by the destination path, while decryption looks it up
            // by the source path. The tail therefore pairs up when the encrypted output is later
            // decrypted from that same path.
            szCipherTailFile = szEncDir + "/" + SPStringUtil.md5(ciperPath);
        } else {
            szCipherTailFile = szEncDir + "/" + SPStringUtil.md5(fullPath);
            szCipherTail = new String(SPFileUtil.readFile(szCipherTailFile));
        }

        JSONObject req = new JSONObject();
        SPJSONUtil.put(req, "encrypt", encrypt ? "1" : "0");
        SPJSONUtil.put(req, "src_file", fullPath);
        SPJSONUtil.put(req, "dst_file", ciperPath);
        SPJSONUtil.put(req, "password", Base64.encodeToString(szPassword.getBytes(), Base64.NO_WRAP));
        SPJSONUtil.put(req, "cipher_tail", szCipherTail);

        if (0 == exeCmd("vspace_crypt_file", req.toString(), json_ans)) {

            if (encrypt) {
                JSONObject ans = SPJSONUtil.parseObject(new String(json_ans));
                szCipherTail = ans.optString("cipher_tail");
                // The native answer's `cipher_tail` is saved for the later decrypt. After a
                // successful decrypt the tail file is deleted.
                SPFileUtil.writeFile(szCipherTailFile, szCipherTail.getBytes());
            } else {
                UriUtils.newFile(szCipherTailFile).delete();
            }

            bRet = true;
        }

        if (bRet)
            f0.delete();
        else {
            // On failure the possibly modified original is removed and replaced with the backup.
            UriUtils.newFile(fullPath).delete();
            SPFileUtil.copyFile(f0, UriUtils.newFile(fullPath));
        }

        return bRet;
    }

    public static String encryptString(boolean enc, String content, String password, String algo) {

        JSONObject req = new JSONObject();
        SPJSONUtil.put(req, "encrypt", enc ? "1" : "0");
        SPJSONUtil.put(req, "password", password);
        if (!TextUtils.isEmpty(algo)) {
            SPJSONUtil.put(req, "algorithm", algo);
        }

        if (enc) {
            // When encrypting, the plain content is Base64-encoded before sending. When
            // decrypting, the content must already be Base64 ciphertext.
            SPJSONUtil.put(req, "base64", Base64.encodeToString(content.getBytes(), Base64.NO_WRAP));
        } else {
            SPJSONUtil.put(req, "base64", content);
        }

        // A 64 KiB answer buffer limits the size of the result.
        byte[] json_ans = new byte[0x10000];
        if (0 == exeCmd("vspace_crypt_buffer", req.toString(), json_ans)) {

            JSONObject ans = SPJSONUtil.parseObject(new String(json_ans));
            String b64ans = ans.optString("base64");

            return enc ? b64ans : new String(Base64.decode(b64ans, Base64.NO_WRAP));
        }

        // Any native failure returns the input unchanged, so callers cannot tell failure apart
        // from an identical result without further checks.
        return content;
    }

    /**
     * 通过本地回环JSON-RPC与libSecurePortal通信
     * @param cmd
     * @param req
     * @return
     */
    public static SPMsgRspEmpty loopbackExeCmdEx(String cmd, JSONObject req) {

        SPMsgRspEmpty rsp = new SPMsgRspEmpty();
        {
            // The main-thread network check runs before any socket work.
            SPNetUtil.networkOnMainThreadException();
            rsp.json = loopbackJsonRpc(cmd, (req != null) ? req : new JSONObject());

            // A request queued for later, or a response that could not be read, produces an empty
            // JSON object, so `errcode` becomes 0 and `errmsg` is empty.
            rsp.errcode = rsp.json.optInt("_errcode", 0);
            rsp.errmsg = rsp.json.optString("_errmsg");
        }
        return rsp;
    }

    // 代理端口未就绪时暂存的JSON-RPC请求
    private static class JRPCTask {

        public JRPCTask(String cmd, JSONObject req) {
            this.cmd = cmd;
            this.req_json = req;
        }

        String cmd;
        JSONObject req_json;
    }

    /**
     * Ids are taken with `incrementAndGet`, so the first request carries id 2.
     */
    private static AtomicInteger _jsonrpc_id = new AtomicInteger(1);
    /**
     * Shared between the init worker thread and loopback callers. Requests are added when no proxy
     * port is available and drained by `performPendingTasks`.
     */
    private static List<JRPCTask> _jsonrpc_tasks = Collections.synchronizedList(new ArrayList<JRPCTask>());

    /**
     * Copies and clears the queue, then replays the copy in insertion order. A replay that still
     * finds no port adds itself back to the queue. Nested calls through `loopbackJsonRpc` find the
     * queue already empty.
     */
    private static synchronized void performPendingTasks() {
        List<JRPCTask> tasks = new ArrayList<JRPCTask>(_jsonrpc_tasks);
        _jsonrpc_tasks.clear();
        for (JRPCTask task : tasks) {
            PLog.v("performPendingTasks cmd=" + task.cmd);
            loopbackExeCmdEx(task.cmd, task.req_json);
        }
    }

    private static JSONObject loopbackJsonRpc(String cmd, JSONObject req) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Socket s = null;
        try {

            int client_port = getProxyPort();
            // A port below 1 means the proxy is not ready. The request is queued and an empty
            // result is returned at once, without waiting for a reply.
            if (client_port < 1) {
                _jsonrpc_tasks.add(new JRPCTask(cmd, req));
                return new JSONObject();
            }
            else {
                // Queued requests are sent before this one, so commands reach the native side in
                // the order they were issued.
                performPendingTasks();
            }

            s = new Socket();
            s.connect(new InetSocketAddress("127.0.0.1", client_port), 1000);
            // The connection attempt is limited to 1 s, and each read to 30 s.
            s.setSoTimeout(30000);

            byte[] buf = new byte[256];
            ByteBuffer buff1 = ByteBuffer.wrap(buf);

            // creates JSONRPC Request object

            JSONObject jreq = new JSONObject();
            SPJSONUtil.put(jreq, "jsonrpc", "2.0");
            SPJSONUtil.putStr(jreq, "id", _jsonrpc_id.incrementAndGet());
            SPJSONUtil.put(jreq, "method", cmd);
            SPJSONUtil.put(jreq, "params", req);

            byte[] bytes = jreq.toString().getBytes();

            // The request frame is the 4 bytes `JRPC`, then the body length as a big-endian int,
            // then the JSON body. For example, a 120-byte body gives the header `JRPC 00 00 00
            // 78`.
            buff1.order(ByteOrder.BIG_ENDIAN);
            buff1.put("JRPC".getBytes(), 0, 4);
            buff1.putInt(bytes.length);
            s.getOutputStream().write(buf, 0, 8);
            s.getOutputStream().write(bytes);
            s.getOutputStream().flush();

            // Resets the buffer position to 0, so `getInt` below reads the 4 length bytes that the
            // next read places at the start of `buf`.
            buff1.clear();
            // The reply must start with a 4-byte big-endian length. A short first read skips the
            // body, and the result becomes empty.
            if (4 == s.getInputStream().read(buf, 0, 4)) {

                int len = buff1.getInt();

                while (len > 0) {
                    // Reads at most 256 bytes at a time until the announced length is consumed or
                    // the stream ends.
                    int bytesread = s.getInputStream().read(buf, 0, Math.min(len, buf.length));

                    if (bytesread <= 0) {
                        break;
                    }

                    bos.write(buf, 0, bytesread);

                    len -= bytesread;
                }

            }

            s.close();

        } catch (Exception e) {
            PLog.v(e);
        }

        JSONObject json = SPJSONUtil.parseObject(bos.toString());

        // Only the `result` member of the JSON-RPC reply is returned. A reply without it, for
        // example an error reply, yields an empty object.
        JSONObject result = json.optJSONObject("result");
        if (result == null) {
            PLog.v("loopbackJsonRpc parse response JSON failed: ", bos.toString());
            result = new JSONObject();
        }

        return result;
    }

    private static String loopbackHttpExeCmd(String cmd, String param) {
        try {

            byte[] data = param.getBytes();

            // Posts the parameters to `/_inner/control/<cmd>` on the local proxy port, with short
            // timeouts of 1 s to connect and 2 s to read.
            final URL url = new URL("http://127.0.0.1:" + getProxyPort() + "/_inner/control/" + cmd);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(2000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Content-Length", String.valueOf(data.length));
            c.connect();
            c.getOutputStream().write(data);
            c.getOutputStream().flush();

            try {
                c.getOutputStream().close();
            } catch (Exception e) {
            }

            // The body is read to exactly the declared `Content-Length`. An unknown length of -1
            // makes this allocation throw, and the method returns `{}`.
            byte[] bytes = new byte[c.getContentLength()];
            int len = bytes.length;
            int offset_read = 0;

            while (len > 0) {
                int bytesread = c.getInputStream().read(bytes, offset_read, len);

                if (bytesread < 1) {
                    break;
                }

                len -= bytesread;
                offset_read += bytesread;
            }

            try {
                c.getInputStream().close();
                c.disconnect();
            } catch (Exception e) {

            }

            return new String(bytes);
        } catch (Exception e) {
            PLog.v(e);
        }

        return "{}";
    }
    
    // Debug
    private static String sServerLogLevelName;
    /**
     * Defaults to true, so the level reported by the native side is applied unless a caller turns
     * this off beforehand.
     */
    private static boolean sServerLogLevelEnabled = true;

    public static void setServerLogLevelName(String logLevelName) {
        sServerLogLevelName = logLevelName;
    }

    public static String getServerLogLevelName() {
        return sServerLogLevelName;
    }

    public static void setServerLogLevelEnabled(boolean enabled) {
        sServerLogLevelEnabled = enabled;
    }

    public static boolean isServerLogLevelEnabled() {
        return sServerLogLevelEnabled;
    }

    public static void initServerLogLevel() {
        // Uses the direct native channel, so it works before the proxy port exists.
        SPMsgRspEmpty rsp = exeCmdEx("get_debug", new JSONObject());
        boolean is_debug = rsp.json.optInt("debug") == 1;
        String levelByName = rsp.json.optString("log_level_name");

        PLog.w(TAG + ".initServerLogLevel: isDebug=" + is_debug + ", levelByName=" + levelByName);

        // The name is stored even when it is not applied, so `getServerLogLevelName` reflects the
        // native setting either way.
        setServerLogLevelName(levelByName);

        if (sServerLogLevelEnabled) {
            setSPLogLevelName(levelByName, is_debug);
        } else {
            PLog.w(TAG + ".initServerLogLevel: Server log level is not enabled");
        }
    }

    public static void setSPLogLevelName(String levelByName, boolean isDebug) {

        PLog.w(TAG + ".setSPLogLevelName: " + levelByName + ", isDebug=" + isDebug);

        // Only the level name changes `SPLog`. The debug flag is used just in the log line above.
        SPLog.setLevelByName(levelByName);

        PLog.w("SPLibBridge.setSPLogLevelName: SPLog.level=" + SPLog.level);
    }

    public static String getSecureStringValue(String configName) {
        String ret = "";
        
        // An empty key returns an empty string without calling the native library.
        if (TextUtils.isEmpty(configName)) {
            PLog.w("SPLibBridge.getSecureStringValue: key is empty");
            return ret;
        }

        JSONObject json_req = new JSONObject();
        SPJSONUtil.put(json_req, "key", configName);
        // The answer must fit in 256 bytes. The native return code is only logged.
        byte[] json_ans = new byte[256];

        int code = exeCmd("get_secure_string_value", json_req.toString(), json_ans);
        PLog.i("SPLibBridge.getSecureStringValue: res_count=" + code);

        JSONObject ansJson = SPJSONUtil.parseObject(new String(json_ans));

        if (ansJson != null) {
            ret = ansJson.optString("value");
        } else {
            PLog.w("SPLibBridge.getSecureStringValue: Parsed json is null for key=" + configName);
        }
        
        // An empty value is returned as is, and only a warning is logged, so callers must treat an
        // empty string as "not available".
        if (TextUtils.isEmpty(ret)) {
            PLog.w("SPLibBridge.getSecureStringValue: value is empty from json=" + ansJson + ", for key=" + configName);
        }
        
        return ret;
    }
}
