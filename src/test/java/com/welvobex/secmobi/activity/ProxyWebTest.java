package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.garvira.sportal.sdk.SPVPNClient;
import com.welvobex.gateway.GatewayServer;
import com.welvobex.secmobi.download.DownItem;
import com.welvobex.secmobi.download.DownloadDB;
import com.welvobex.secmobi.download.UserDownListActivity;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.tool.PublicData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A web service of the home tab opens in ProxyWebActivity, the WebView going through the
 * local proxy; an SSO service opens the gateway's web SSO URL and gets the user's credentials
 * with the gateway's SSO script injected; an HTTP auth request asks the user (popup_ntlm_auth);
 * a file the page offers downloads through the local proxy into the download list.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyWebTest {
    private GatewayServer gw;

    @Before
    public void freshProcess() {
        PublicData.userDataRsp = null;
        PublicData.ssoInjectScript = null;
    }

    @After
    public void stop() {
        if (gw != null) gw.stop();
        // the WebView proxy is set process-wide
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static ProxyWebActivity open(MainPageActivity m, int position) throws Exception {
        while (shadowOf(m).getNextStartedActivity() != null) ;   // the tunnel's consent and the like
        ((ListView) m.findViewById(R.id.home_service_list)).performItemClick(null, position, 0);
        return AppPath.follow(m, ProxyWebActivity.class);
    }

    private static String injected(WebView web, String url) {
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        String js = shadowOf(web).getLastLoadedUrl();
        if (!js.startsWith("javascript:")) return "";
        int start = js.indexOf("atob('") + 6;
        String b64 = js.substring(start, js.indexOf("')", start));
        return new String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void servicesOpenThroughTheLocalProxyWithSso() throws Exception {
        gw = AppPath.gateway();
        MainPageActivity m = UserDataTest.loggedIn(gw, "alice", "Alice@2024");
        UserDataTest.waitForServices(m, "办公门户", "邮件系统", "内网全通", "远程桌面", "文件共享");
        AppPath.waitFor("the SSO script", () -> PublicData.ssoInjectScript != null);

        // 办公门户: http, no SSO
        ProxyWebActivity p = open(m, 0);
        WebView web = (WebView) p.findViewById(R.id.vpn_webview);
        assertEquals("http://oa.corp.example:80/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
        assertEquals(String.valueOf(SPVPNClient.getProxyPort()), System.getProperty("https.proxyPort"));
        assertTrue(SPVPNClient.getProxyPort() > 0);
        assertEquals("", injected(web, "http://oa.corp.example:80/index.html"));
        p.findViewById(R.id.btn_exit).performClick();
        assertTrue(p.isFinishing());

        // 邮件系统: SSO, the gateway's web SSO URL and the credentials injected after the load
        p = open(m, 1);
        web = (WebView) p.findViewById(R.id.vpn_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://mail.corp.example") && url.contains("?sso_ticket="));
        assertTrue(gw.log().contains("PMSG sac_websso_url -> errcode=0"));
        String js = injected(web, url);
        assertTrue(js, js.startsWith("var sso_username=\"alice\";var sso_password=\"Alice@2024\";var sso_url=" + JSONObject.quote(url) + ";"));
        assertTrue(js, js.endsWith(PublicData.ssoInjectScript));
        assertFalse(PublicData.ssoInjectScript.isEmpty());   // the gateway's sso-js
    }

    @Test
    public void httpAuthRequestAsksTheUser() throws Exception {
        gw = AppPath.gateway();
        MainPageActivity m = UserDataTest.loggedIn(gw, "alice", "Alice@2024");
        UserDataTest.waitForServices(m, "办公门户", "邮件系统", "内网全通", "远程桌面", "文件共享");
        ProxyWebActivity p = open(m, 0);
        WebView web = (WebView) p.findViewById(R.id.vpn_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        final List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answers.add(user + "/" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };

        client.onReceivedHttpAuthRequest(web, handler, "oa.corp.example", "CORP");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_user)).setText(" bob ");
        ((EditText) d.findViewById(R.id.edit_pwd)).setText("Bob@2024x");
        d.findViewById(R.id.btn_ok).performClick();
        assertFalse(d.isShowing());

        client.onReceivedHttpAuthRequest(web, handler, "oa.corp.example", "CORP");
        d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_cancl).performClick();
        assertFalse(d.isShowing());
        assertEquals("[bob/Bob@2024x, cancel]", answers.toString());
    }

    /** name → state of the downloads, in the list shown or in the download database */
    private static String downloads(ListView list) {
        Map<String, Integer> rows = new TreeMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DownItem it = (DownItem) list.getItemAtPosition(i);
            rows.put(String.valueOf(it.name), it.downstat);
        }
        return rows.toString();
    }

    private static String downloads(DownloadDB db) {
        Map<String, Integer> rows = new TreeMap<>();
        for (DownItem it : db.queryDownloadList()) rows.put(String.valueOf(it.name), it.downstat);
        return rows.toString();
    }

    @Test
    public void pageDownloadComesThroughTheLocalProxyIntoTheList() throws Exception {
        gw = AppPath.gateway();
        MainPageActivity m = UserDataTest.loggedIn(gw, "alice", "Alice@2024");
        UserDataTest.waitForServices(m, "办公门户", "邮件系统", "内网全通", "远程桌面", "文件共享");
        ProxyWebActivity p = open(m, 0);
        DownloadListener page = shadowOf((WebView) p.findViewById(R.id.vpn_webview)).getDownloadListener();
        DownloadDB db = new DownloadDB(p);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        page.onDownloadStart("http://oa.corp.example:80/docs/report.txt", "", "attachment", "text/plain", 0);
        assertEquals("手机没有SD卡，无法下载！", ShadowToast.getTextOfLatestToast());
        assertTrue(db.queryDownloadList().isEmpty());

        // oa.corp.example resolves only behind the gateway: the file can only come through the proxy
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page.onDownloadStart("http://oa.corp.example:80/docs/report.txt", "", "attachment", "text/plain", 0);
        page.onDownloadStart("http://oa.corp.example:80/docs/gone.txt", "", "attachment", "text/plain", 0);
        UserDownListActivity l = Robolectric.buildActivity(UserDownListActivity.class).setup().get();
        ListView list = (ListView) l.findViewById(R.id.user_download_list);
        AppPath.waitFor("report done, gone failed after its tries; " + downloads(db),
                () -> downloads(db).equals("{gone.txt=4, report.txt=11}"));
        AppPath.idle();
        assertEquals("{gone.txt=4, report.txt=11}", downloads(list));
        assertEquals(4, Collections.frequency(gw.log(), "HTTP GET /docs/gone.txt"));   // not on the server: 4 tries
        for (DownItem it : db.queryDownloadList()) {
            if (it.downstat == 11) {
                assertEquals("2024 年第一季度报告\n营收与支出见附表。\n",
                        new String(Files.readAllBytes(new File(it.path_local).toPath()), StandardCharsets.UTF_8));
            }
        }
    }
}
