package com.welvobex.secmobi.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribevel.common.base.log;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.R;
import com.garvira.comm.entry.SPMessageCallbackEx;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class NetworkDetectionActivity extends Activity {


    private TextView internet_address_tv = null;
    private TextView test_address_tv = null;
    private TextView test_result_tv = null;
    private TextView vpn_address_tv = null;
    private TextView vpn_result_tv = null;
    private TextView wanip_title = null;
    private LinearLayout wanip_linear = null;
    private LinearLayout ll_result = null;
    private ImageView back = null;

    private List<String> urls = null;
    /**
     * Maps each probed address to its latest status text; keys come from the address list and from
     * callback urls.
     */
    private HashMap<String, String> probe_infos = null;

    private String test_info = "";
    private String test_result = "";
    private String vpn_info = "";
    private String vpn_result = "";

    /**
     * Cleared by showResult on any failed entry; the result panel is shown only while it is still
     * true.
     */
    private boolean is_ok = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Language.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.i("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connective);

        internet_address_tv = (TextView) findViewById(R.id.iaddress_tv);
        test_address_tv = (TextView) findViewById(R.id.test_address_tv);
        test_result_tv = (TextView) findViewById(R.id.test_result_tv);
        vpn_address_tv = (TextView) findViewById(R.id.vpn_address_tv);
        vpn_result_tv = (TextView) findViewById(R.id.vpn_result_tv);
        wanip_title = (TextView) findViewById(R.id.wanip_title);
        wanip_linear = (LinearLayout) findViewById(R.id.wanip_linear);

        back = (ImageView) findViewById(R.id.dimension_back);
        ll_result = (LinearLayout) findViewById(R.id.ll_detect_result);


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.e("finish");
                finish();
            }
        });

        // 定制版本不显示出口IP
        if (GlobalApp.isOemJtyh()) {
            internet_address_tv.setVisibility(View.GONE);
        } else {
            // The string parameter is not read by doInBackground.
            new InternetAddressAT().execute("");
        }

        probe_infos = new HashMap<>();

        urls = new ArrayList<>();
        // Public web sites come first; the per-build branches below append the VPN-side addresses.
        urls.add("https://www.taobao.com");
        urls.add("https://www.baidu.com");
        urls.add("http://www.qq.com");

        if (GlobalApp.isOemJtyh()) {
            urls.add("ssl://vpn.bank-one.example:443");
            urls.add("http://home.vpn.bank-one.example");

        } else if (GlobalApp.isOemZsh()) {
            urls.add("ssl://vpn.energy-corp.example:443");
            // The Zsh build adds the caller's vpnAddress extra exactly as given, and only when it
            // is non-empty.
            String vpnAddress = getIntent().getStringExtra("vpnAddress");
            if (!TextUtils.isEmpty(vpnAddress)) {
                urls.add(vpnAddress);
            }

        } else {
            if (!TextUtils.isEmpty(GlobalApp.login_data.server_addrs) &&
                    GlobalApp.login_data.server_port != 0)
                urls.add("ssl://" + GlobalApp.login_data.server_addrs + ":" + GlobalApp.login_data.server_port);
        }

        specialConnect(urls);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.i("Destroy!");
    }

    private void showResult() {
        // All four strings are rebuilt from the full map on each call, so a callback that updates
        // one address re-renders every row.
        test_info = "";
        test_result = "";
        vpn_info = "";
        vpn_result = "";
        for (Map.Entry<String, String> pair : probe_infos.entrySet()) {
            if (!pair.getKey().contains("ssl://")) {
                // A <br/> separator is added only when the string already has content, so the
                // first row gets none.
                if (!TextUtils.isEmpty(test_info)) {
                    test_info = test_info + "<br/>";
                }

                if (!TextUtils.isEmpty(test_result)) {
                    test_result = test_result + "<br/>";
                }

                // Web rows end with a slash after the address; the VPN rows below do not.
                test_info = test_info + getResources().getString(R.string.visit) + " " + pair.getKey() + "/";
                // A status counts as failed only when it equals the localized fail string exactly;
                // connecting and any other text pass through uncolored.
                if (!pair.getValue().equals(getResources().getString(R.string.fail))) {
                    test_result = test_result + pair.getValue();
                } else {
                    is_ok = false;
                    test_result = test_result + "<font color='red'>" + pair.getValue() + "</font>";
                }
            } else {

                if (!TextUtils.isEmpty(vpn_info)) {
                    vpn_info = vpn_info + "<br/>";
                }

                if (!TextUtils.isEmpty(vpn_result)) {
                    vpn_result = vpn_result + "<br/>";
                }

                vpn_info = vpn_info + getResources().getString(R.string.visit) + " " + pair.getKey();
                if (!pair.getValue().equals(getResources().getString(R.string.fail))) {
                    vpn_result = vpn_result + pair.getValue();
                } else {
                    is_ok = false;
                    vpn_result = vpn_result + "<font color='red'>" + pair.getValue() + "</font>";
                }
            }
        }

        if (GlobalApp.isOemBDGov()) {
            String ip_pattern = "ssl://((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})(\\.((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})){3}\\:[0-9]{0,5}"; //ip 括号必须
            Pattern p = Pattern.compile(ip_pattern);
            Matcher matcher = p.matcher(vpn_info);
            if (matcher.find()) {
                // The first matched address text is used as the pattern, and every occurrence of
                // it is replaced by a fixed label, so the BDGov build shows no server IP.
                vpn_info = vpn_info.replaceAll(matcher.group(0), "VPN服务器");
            }
        }

        // Html.fromHtml renders the <br/> separators and the red font tags built above.
        test_address_tv.setText(Html.fromHtml(test_info));
        test_result_tv.setText(Html.fromHtml(test_result));
        vpn_address_tv.setText(Html.fromHtml(vpn_info));
        vpn_result_tv.setText(Html.fromHtml(vpn_result));
    }

    /**
     * 开始连通性测试，界面展示连通性信息
     */
    private void specialConnect(List<String> addrs) {
        // 连通性验证维护列表
        for (String url : addrs) {
            // Seeding each address as connecting makes every row visible before any probe answers.
            probe_infos.put(url, getResources().getString(R.string.notification_connecting));
        }

        showResult();

        SPVPNTool.probeConnectivity(addrs, new SPMessageCallbackEx() {
            @Override
            public void onMessageCallback(String url, String status) {
                // Callbacks arriving after the screen starts finishing are dropped, so the views
                // of a closing activity are not updated.
                if (isFinishing()) return;
                // Callbacks with an empty url are ignored; a url not in the list would still be
                // added as a new row.
                if (!TextUtils.isEmpty(url)) {
                    probe_infos.put(url, status);
                    showResult();
                    if (is_ok) {
                        // The panel is shown only while no failure has been seen; nothing here
                        // hides it again.
                        ll_result.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * 获取出口IP及归属地、运营商
     */
    private class InternetAddressAT extends AsyncTask<String, String, SPMsgRspEmpty> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background call, showing a detecting placeholder.
            internet_address_tv.setText(getResources().getString(R.string.wan_ip) + " " + getResources().getString(R.string.detecting));
        }

        @Override
        protected SPMsgRspEmpty doInBackground(String... arg0) {
            JSONObject jsonInObj = new JSONObject();
            // The command is sent with an empty JSON object; onPostExecute reads _errcode,
            // public_ip, location and carrier from the response JSON.
            return SPLibBridge.exeCmdEx("tools_probe_ipinfo", jsonInObj);
        }

        @Override
        protected void onPostExecute(SPMsgRspEmpty result) {
            if (isFinishing()) return;
            JSONObject jsonRet = result.json;
            // Success needs _errcode to equal the string 0; any other value shows the detect-fail
            // text.
            if (jsonRet.opt("_errcode").equals("0")) {
                log.i("internet address: " + jsonRet.toString());
                // optString yields an empty string for a missing field, so an absent part only
                // leaves an extra space in the line.
                String carrier = jsonRet.optString("carrier");
                String location = jsonRet.optString("location");
                String public_ip = jsonRet.optString("public_ip");
                internet_address_tv.setText(getResources().getString(R.string.wan_ip) + " " + public_ip + " " + location + " " + carrier);
            } else {
                log.e("reslove internet address error.");
                internet_address_tv.setText(getResources().getString(R.string.wan_ip) + " " + getResources().getString(R.string.detect_fail));
            }
        }
    }
}
