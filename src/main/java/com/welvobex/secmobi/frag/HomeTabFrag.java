package com.welvobex.secmobi.frag;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevel.common.base.log;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.model.LocalAppGridView;
import com.welvobex.secmobi.model.ServiceImageDB;
import com.welvobex.secmobi.service.VpnTools;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.model.ServiceExt;
import com.welvobex.sslvpn.development.tool.PublicData;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页: the user's services (PublicData.userDataRsp, hidden ones left out) and the local apps
 * chosen for quick launch (LocalAppChoiceActivity).
 */
public class HomeTabFrag extends AbsFragment {
    /** quick-launch choice: one boolean per package */
    public static final String QUICK_LAUNCH_PREFS = "quick_launch_apps";

    private final List<ServiceExt> services = new ArrayList<ServiceExt>();
    private ServiceAdapter adapter;

    @Override
    protected int layoutResID() {
        return R.layout.frag_home_tab;
    }

    @Override
    protected void onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) mRootView.findViewById(R.id.home_service_list);
        list.setEmptyView(mRootView.findViewById(R.id.home_service_empty));
        adapter = new ServiceAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openService(services.get(position));
            }
        });
        loadServices();
    }

    @Override
    public void onResume() {
        super.onResume();
        // the quick-launch choice may have changed in LocalAppChoiceActivity
        new LocalAppGridView((LinearLayout) mRootView.findViewById(R.id.home_quick_tip),
                (GridView) mRootView.findViewById(R.id.home_quick_grid), getActivity(),
                getActivity().getSharedPreferences(QUICK_LAUNCH_PREFS, Context.MODE_PRIVATE), true);
    }

    /**
     * The user data was (re)loaded: show its services and fetch their icons.
     */
    public void homefragNotifyDataSetChanged() {
        if (adapter == null) {
            return;
        }
        loadServices();
        if (PublicData.userDataRsp != null && PublicData.userDataRsp.getService_ext_list() != null
                && getActivity() instanceof MainPageActivity) {
            ((MainPageActivity) getActivity()).saveServiceIcon();
        }
    }

    private void loadServices() {
        services.clear();
        if (PublicData.userDataRsp != null && PublicData.userDataRsp.getService_ext_list() != null) {
            for (ServiceExt svc : PublicData.userDataRsp.getService_ext_list()) {
                if (!svc.isHide()) {
                    services.add(svc);
                }
            }
        }
        log.d("HomeTabFrag: " + services.size() + " services");
        adapter.notifyDataSetChanged();
    }

    /**
     * A service bound to an app starts that app; an RDP service needs the remote desktop, which
     * this client does not have; any other service opens in the built-in browser.
     */
    private void openService(ServiceExt svc) {
        log.i("HomeTabFrag.openService: id=" + svc.getId() + ", access=" + svc.getAccess_type());
        if (svc.bind_app_pkgname != null && !svc.bind_app_pkgname.isEmpty()) {
            if (!VpnTools.startNewApp(getActivity(), svc.bind_app_pkgname)) {
                Toast.makeText(getActivity(), getString(R.string.home_app_not_installed, svc.bind_app_pkgname),
                        Toast.LENGTH_LONG).show();
            }
        } else if (svc.getAccess_type() == 4) {
            Toast.makeText(getActivity(), R.string.home_rdp_unsupported, Toast.LENGTH_LONG).show();
        } else {
            ServiceListFragment.openWebService(getActivity(), svc);
        }
    }

    /** same names as MainPageActivity.saveServiceIcon stores */
    private static String iconName(ServiceExt svc) {
        return svc.getIcon() == 0 ? svc.getId() + ".png" : svc.getIcon() + "_h.png";
    }

    private class ServiceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return services.size();
        }

        @Override
        public Object getItem(int position) {
            return services.get(position);
        }

        @Override
        public long getItemId(int position) {
            return services.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_home_service, parent, false);
            }
            ServiceExt svc = services.get(position);
            ((TextView) convertView.findViewById(R.id.item_service_name)).setText(svc.getService_name());
            ImageView icon = (ImageView) convertView.findViewById(R.id.item_service_icon);
            Bitmap bm = ServiceImageDB.getInstance(parent.getContext()).queryImage(iconName(svc));
            if (bm != null) {
                icon.setImageBitmap(bm);
            } else {
                icon.setImageResource(android.R.drawable.ic_menu_compass);
            }
            return convertView;
        }
    }
}
