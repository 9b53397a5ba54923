/*
 * Loads the secure_portal native library once, when the class is initialized, and declares native
 * methods for log writing, port lookup and command execution. jniGetValue returns device and
 * storage values by key. jniNotifyCallback sends each topic/content pair to local broadcast
 * receivers and to VpnSessionManager, then checks the content for a new HA VPN address. When that
 * address differs from the session's current one and the user is logged in, a background thread
 * renews the session there, stores the new address and restarts the NC service with it.
 */
package com.garvira.sportal.jni;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.dispatch.VpnSessionManager;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.garvira.sportal.service.PortalSession;

import org.json.JSONObject;

public class LibSecurePortal {
    public static final String ACTION_SESSION_NOTIFY = "com.garvira.sdk.session.notification";
    protected static boolean vspaceHooked;
    protected static boolean tunnelHooked;

    public static native int nativeLogWrite(byte[] log, int n);

    /**
     * Matches name exactly against a fixed set of keys. Unknown keys return the initial empty
     * string, and so does a null name, because its NullPointerException is caught below. Example:
     * "sdcard" while storage is unmounted also returns "".
     */
    public static String jniGetValue(Context context, String name) {
        String retVal = "";
        try {
            if (name.equals("packagename")) {
                return SPApplication.getPkgName(context);
            } else if (name.equals("android_id")) {
                String aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                retVal = aid;
            } else if (name.equals("wifi_mac")) {
                String mac = SPNetUtil.getWifiMac(context);
                retVal = mac;
            } else if (name.equals("private_dir")) {
                retVal = context.getFilesDir().getAbsolutePath();
            } else if (name.equals("sdcard")) {
                // Both mounted and read-only-mounted states count as available. Any other state
                // leaves retVal empty.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    retVal = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            } else if (name.equals("extsdcard")) {
                retVal = SPStringUtil.opt(SPFileUtil.getExtSdCardPath(context));
            }
        } catch (Exception ex) {
        }
        // Every exception is swallowed, so callers only ever see a string. It is whatever retVal
        // held when the failure happened.
        return retVal;
    }


    /**
     * Synchronized on the class, so notifications are handled one at a time in the order
     * broadcast, VpnSessionManager, HA check. The HA renewal runs on its own thread and does not
     * hold this lock. Without an application context, none of the three steps run.
     */
    public static synchronized void jniNotifyCallback(String subject, String content) {
        PLog.v("LibSecurePortal.jniNotifyCallback topic=%s, content=%s", subject, content);

        Context context = SPApplication.appContext();
        if (context == null) {
            return;
        }

        Bundle data = new Bundle();
        data.putString("topic", subject);
        data.putString("content", content);
        SPIntentUtil.sendLocalBroadcast(context, ACTION_SESSION_NOTIFY, data);

        VpnSessionManager.notifyVpnSessionChanged(subject, content);

        checkHaStatus(content);
    }


    /**
     * The substring test skips JSON parsing for content that cannot carry an HA address. A missing
     * ha_vpn_port gives optInt 0, which fails the port > 0 test. Example:
     * {"ha_vpn_host":"h2","ha_vpn_port":443} while the session holds h1:443 differs in host, so
     * renewal starts. h2:443 again would do nothing. A null or malformed jsonString is caught and
     * logged below.
     */
    private static void checkHaStatus(final String jsonString) {
        try {
            if (jsonString.contains("ha_vpn_host")) {
                final JSONObject jsonContent = new JSONObject(jsonString);
                final String host = jsonContent.optString("ha_vpn_host");
                final int port = jsonContent.optInt("ha_vpn_port");

                PLog.i("checkHaStatus   jsonContent=%s , vpnHost= %s, port=%d ", jsonContent.toString(), PortalSession.vpnHost(), PortalSession.vpnPort());

                if (!TextUtils.isEmpty(host) && port > 0 &&
                        (!PortalSession.vpnHost().equals(host) || PortalSession.vpnPort() != port)) {

                    final PortalSession session = PortalSession.instance((Context) null);
                    if (session.isLogin()) {
                        // The gateway request runs off the calling thread. The thread uses only
                        // the final locals session, host, port and jsonContent.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                GatewayReq req = new GatewayReq("sp_vpn_session_renew");
                                req.ticket_str = SPStringUtil.opt(session.me().ticketstr);
                                GatewayRsp resp = GatewayBroker.request(req, host, port, "");
                                PLog.i(" LibSecurePortal.jniNotifyCallback resp : %s", resp.toString());

                                // Only errcode 0 commits the address. PortalSession must be
                                // updated before the NC data is rewritten, because the rewrite
                                // reads vpnHost() and vpnPort() back from PortalSession.
                                if (resp.errcode == 0) {
                                    SPLibBridge.setHaVpnAddress(host, port);
                                    PortalSession.setHaVpnAddress(host, port);

                                    PLog.i("checkHaStatus  update  address=%s", jsonContent.toString());
                                    PLog.i("checkHaStatus  SPVPNClient.needsVPNTunnel()=" + SPVPNClient.needsVPNTunnel() + ", context: " + (SPNCServiceManagement.getInstanceContext() != null));
                                    try {
                                        // The NC service is restarted only when a VPN tunnel is
                                        // needed and the service has a context. Otherwise only the
                                        // stored address changes.
                                        if (SPVPNClient.needsVPNTunnel() && SPNCServiceManagement.getInstanceContext() != null) {
                                            PLog.i(" checkHaStatus  needs  vpn : %s", SPNCServiceManagement.mNCData.toString());
                                            SPNCServiceManagement.mNCData.vpn_host = PortalSession.vpnHost();
                                            SPNCServiceManagement.mNCData.vpn_port = PortalSession.vpnPort();

                                            PLog.i(" checkHaStatus  stop  nc : %s", SPNCServiceManagement.mNCData.toString());
                                            // The stop and start are separated by a 200 ms sleep.
                                            // An interruption during the sleep is caught, and then
                                            // startNC is not reached.
                                            SPNCServiceManagement.stopNC(SPNCServiceManagement.getInstanceContext());
                                            Thread.sleep(200);
                                            PLog.i(" checkHaStatus  start  nc");
                                            SPNCServiceManagement.startNC(SPNCServiceManagement.getInstanceContext(), SPNCServiceManagement.mNCData);
                                        }
                                    } catch (Exception e) {
                                        PLog.e(" LibSecurePortal.jniNotifyCallback ha nc failed : " + e.toString());
                                    }
                                }
                            }
                        });
                        thread.start();
                    }
                }

            }
        } catch (Exception e) {
            PLog.e(" LibSecurePortal.jniNotifyCallback ha failed : " + e.toString());
        }
    }


    /**
     * Catching Throwable keeps an UnsatisfiedLinkError from failing class initialization. If
     * loading fails, each native method throws UnsatisfiedLinkError when it is called instead.
     */
    protected static synchronized void loadLib() {
        try {
            System.loadLibrary("secure_portal");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads any named library and logs a failure rather than throwing, so callers cannot tell from
     * here whether it loaded.
     */
    public static void systemLoadLibrary(String libName) {
        try {
            PLog.i("LibSecurePortal.systemLoadLibrary: name=" + libName);
            System.loadLibrary(libName);
        } catch (Throwable e) {
            PLog.e("LibSecurePortal.systemLoadLibrary failed: name=" + libName + ", ex=" + e, e);
        }
    }

    public static native int nativeGetPort(int type, String host, int port);
    public static native int nativeExeCmd(String cmd, String cfg, byte[] ret, int n);

    static {
        loadLib();
    }
}
