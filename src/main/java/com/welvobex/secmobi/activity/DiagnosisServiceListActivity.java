package com.welvobex.secmobi.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.model.ServiceExt;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 诊断: the user's services with their server, ports and the state of the way they are reached
 * (NC tunnel services show the tunnel state).
 */
public class DiagnosisServiceListActivity extends FragmentActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Language.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_diagnosis_service_list);
        findViewById(R.id.diagnosis_service_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView list = (ListView) findViewById(R.id.diagnosis_service_list);
        list.setEmptyView(findViewById(R.id.diagnosis_service_empty));
        list.setAdapter(new SimpleAdapter(this, buildRows(), android.R.layout.simple_list_item_2,
                new String[]{"name", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    private List<Map<String, String>> buildRows() {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        if (PublicData.userDataRsp == null || PublicData.userDataRsp.getService_ext_list() == null) {
            return rows;
        }
        for (ServiceExt svc : PublicData.userDataRsp.getService_ext_list()) {
            String server = svc.getServer_name();
            if (server == null || server.isEmpty()) {
                server = svc.getIp_list();
            }
            Map<String, String> row = new HashMap<String, String>();
            row.put("name", svc.getService_name());
            row.put("detail", server + "  " + svc.getPort_list() + "\n" + stateText(svc));
            rows.add(row);
        }
        return rows;
    }

    private String stateText(ServiceExt svc) {
        switch (svc.getAccess_type()) {
            case 1:
                return getString(R.string.diagnosis_access_nc) + ": " + ncStateText(SPNCServiceManagement.getNCState());
            case 4:
                return getString(R.string.diagnosis_access_rdp);
            default:
                return getString(R.string.diagnosis_access_proxy);
        }
    }

    private String ncStateText(int state) {
        switch (state) {
            case SPNCServiceManagement.STATE_CONNECTED:
                return getString(R.string.diagnosis_nc_connected);
            case SPNCServiceManagement.STATE_CONNECTING:
                return getString(R.string.diagnosis_nc_connecting);
            case SPNCServiceManagement.STATE_STOPED:
                return getString(R.string.diagnosis_nc_stopped);
            default:
                return getString(R.string.diagnosis_nc_error);
        }
    }
}
