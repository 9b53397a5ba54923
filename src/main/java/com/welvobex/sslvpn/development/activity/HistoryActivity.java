package com.welvobex.sslvpn.development.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garvira.PLog;
import com.mobile.emm.base.util.IntentExtraUtils;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.model.AuthServer;
import com.welvobex.sslvpn.development.model.GetPortal;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.services.LoginInfoDB;
import com.welvobex.sslvpn.development.tool.CredentialType;
import com.welvobex.sslvpn.development.tool.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 列表选择界面，两种用法：
 * type=server：保存过的网关地址，返回 ip、port、auto_connet、save_gateway；
 * 其他：portal 的认证服务器，返回 server、该认证方式保存的 loginInfo 和 mSelAuthServerId(列表位置)。
 */
public class HistoryActivity extends Activity {
    private static final String KEY_TITLE = "title";
    private static final String KEY_DETAIL = "detail";

    private final List<LoginInfo> gateways = new ArrayList<LoginInfo>();
    private List<AuthServer> authServers;
    private UserData userData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        findViewById(R.id.history_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.history_title);
        ListView list = (ListView) findViewById(R.id.history_list);
        list.setEmptyView(findViewById(R.id.history_empty));

        final boolean serverMode = "server".equals(getIntent().getStringExtra("type"));
        List<HashMap<String, String>> items;
        if (serverMode) {
            title.setText(R.string.history_title_server);
            items = loadGateways();
        } else {
            title.setText(R.string.history_title_auth);
            items = loadAuthServers();
        }
        list.setAdapter(new SimpleAdapter(this, items, R.layout.history_list_item,
                new String[]{KEY_TITLE, KEY_DETAIL},
                new int[]{R.id.history_item_title, R.id.history_item_detail}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (serverMode) {
                    returnGateway(gateways.get(position));
                } else {
                    returnAuthServer(position);
                }
            }
        });
    }

    private List<HashMap<String, String>> loadGateways() {
        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        LoginInfoDB db = LoginInfoDB.getInstance(this);
        for (String host : db.findHost(1)) {
            LoginInfo info = db.findByHost(host);
            if (info == null) {
                continue;
            }
            gateways.add(info);
            HashMap<String, String> item = new HashMap<String, String>();
            item.put(KEY_TITLE, info.getHost());
            item.put(KEY_DETAIL, getString(R.string.history_port, info.getPort()));
            items.add(item);
        }
        return items;
    }

    private List<HashMap<String, String>> loadAuthServers() {
        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        Bundle extras = getIntent().getExtras();
        GetPortal portal = IntentExtraUtils.getSerializable(extras, "portal");
        userData = IntentExtraUtils.getSerializable(extras, "userData");
        authServers = portal != null ? portal.getAuthsvr_list() : null;
        if (authServers == null) {
            PLog.w("HistoryActivity: no auth server in portal");
            return items;
        }
        for (AuthServer server : authServers) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put(KEY_TITLE, server.getName());
            item.put(KEY_DETAIL, server.getSubName());
            items.add(item);
        }
        return items;
    }

    private void returnGateway(LoginInfo info) {
        Intent data = new Intent();
        data.putExtra("ip", info.getHost());
        data.putExtra("port", String.valueOf(info.getPort()));
        data.putExtra("auto_connet", info.get_auto_connect());
        data.putExtra("save_gateway", info.get_save_gatway());
        setResult(RESULT_OK, data);
        finish();
    }

    private void returnAuthServer(int position) {
        AuthServer server = authServers.get(position);
        int port = userData != null ? userData.getPort() : 0;
        LoginInfo loginInfo = LoginInfoDB.getInstance(this).findByField(GlobalApp.alias_ip, port,
                server.getSubName(), server.getSubType(), null, CredentialType.chooseType(server));
        Bundle bundle = new Bundle();
        bundle.putSerializable("loginInfo", loginInfo);
        bundle.putSerializable("server", server);
        bundle.putInt("mSelAuthServerId", position);
        Intent data = new Intent();
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }
}
