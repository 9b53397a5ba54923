package com.welvobex.secmobi.frag;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.pribevel.common.base.log;
import com.welvobex.secmobi.activity.ProxyWebActivity;
import com.welvobex.sslvpn.development.model.ServiceExt;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.UserData;
import com.garvira.comm.entry.SPMessageCallback;
import com.garvira.sportal.gateway.GatewayBrokerSAC;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Opening a web service of the service list in ProxyWebActivity, with its single sign-on:
 * the gateway's web SSO URL (sac_websso_url) when it gives one, the user's credentials as URL
 * parameters (urlPara, SSO type 7) and as variables sso_username / sso_password / sso_url in
 * front of the gateway's SSO script (PublicData.ssoInjectScript) injected into the page.
 * The credentials are those of the local-user login (UserData.getlocalUserLogin*).
 */
public class ServiceListFragment {
    /** "username=..&password=.." of the service being opened; "" without SSO */
    public static String urlPara = "";
    /** gateway web SSO URL by service id */
    private static final SparseArray<String> sWebProxyUrls = new SparseArray<String>();

    private ServiceListFragment() {
    }

    /**
     * Opens the service in ProxyWebActivity; an SSO service first asks the gateway for its web
     * SSO URL.
     */
    public static void openWebService(final Activity activity, final ServiceExt svc) {
        final UserData userData = PublicData.userData;
        if (userData == null) {
            log.e("openWebService: no userData");
            return;
        }
        userData.setServiceRDP(svc);
        userData.its_sso_url = "";
        sWebProxyUrls.remove(svc.getId());
        if (!svc.its_sso_enable) {
            urlPara = "";
            startWeb(activity);
            return;
        }
        String user = nonNull(userData.getlocalUserLoginName());
        String pass = nonNull(userData.getlocalUserLoginPasswd());
        try {
            urlPara = "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8");
        } catch (Exception e) {
            urlPara = "";
        }
        final Handler main = new Handler(Looper.getMainLooper());
        GatewayBrokerSAC.getWebSSOURL(userData.getIp(), userData.getPort(),
                userData.getLoginResponse().getStringTicket(), user, pass, svc.getId(),
                new SPMessageCallback() {
                    @Override
                    public void onMessageCallback(final int msgid, final String msg) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (msgid == 0 && !TextUtils.isEmpty(msg)) {
                                    sWebProxyUrls.put(svc.getId(), msg);
                                } else {
                                    log.w("openWebService: no web sso url, errcode=" + msgid);
                                }
                                startWeb(activity);
                            }
                        });
                    }
                });
    }

    private static void startWeb(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        activity.startActivity(new Intent(activity, ProxyWebActivity.class));
    }

    /**
     * The gateway web SSO URL fetched for this service, "" if none.
     */
    public static String ssoWebProxySubmit(int svcId) {
        return nonNull(sWebProxyUrls.get(svcId));
    }

    /**
     * The JS that signs the user in on the page of this SSO service, "" if none.
     */
    public static String ssoJSInject(int svcId, String url) {
        ServiceExt svc = findService(svcId);
        if (svc == null || !svc.its_sso_enable || TextUtils.isEmpty(PublicData.ssoInjectScript)
                || PublicData.userData == null) {
            return "";
        }
        return "var sso_username=" + JSONObject.quote(nonNull(PublicData.userData.getlocalUserLoginName()))
                + ";var sso_password=" + JSONObject.quote(nonNull(PublicData.userData.getlocalUserLoginPasswd()))
                + ";var sso_url=" + JSONObject.quote(nonNull(url)) + ";\n"
                + PublicData.ssoInjectScript;
    }

    private static ServiceExt findService(int svcId) {
        if (PublicData.userDataRsp == null || PublicData.userDataRsp.getService_ext_list() == null) {
            return null;
        }
        for (ServiceExt svc : PublicData.userDataRsp.getService_ext_list()) {
            if (svc.getId() == svcId) {
                return svc;
            }
        }
        return null;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
