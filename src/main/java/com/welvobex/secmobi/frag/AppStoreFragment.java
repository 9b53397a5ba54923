package com.welvobex.secmobi.frag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevel.common.base.log;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.download.SPDownloadManager;
import com.welvobex.secmobi.model.AppLauncher;
import com.welvobex.secmobi.model.AppStoreThread;
import com.welvobex.secmobi.model.AppstoreItem;
import com.welvobex.secmobi.model.AppstoreList;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.tool.PublicData;

import java.util.List;

/**
 * 应用商店: the gateway's apps (AppStoreThread fills storeList). An installed app opens, a new or
 * changed one is downloaded (download list, from where it installs).
 */
public class AppStoreFragment extends AbsFragment {
    public static AppstoreList storeList = null;
    /** the fragment whose list is on screen, refreshed when the store thread reports */
    private static AppStoreFragment sShown;

    private StoreAdapter adapter;

    public static AppStoreFragment newInstance() {
        return new AppStoreFragment();
    }

    /**
     * Fetches the store list and the install state of its apps; cb gets both results.
     */
    public static void initStoreList(Context context, final AppStoreThread.IAppStoreThread cb) {
        if (storeList == null) {
            storeList = new AppstoreList();
        }
        new AppStoreThread(new AppStoreThread.IAppStoreThread() {
            @Override
            public void TaskAppListSuccess() {
                refreshShown();
                cb.TaskAppListSuccess();
            }

            @Override
            public void TaskAppStatusSuccess(Boolean showRedPot) {
                refreshShown();
                cb.TaskAppStatusSuccess(showRedPot);
            }
        }, context).doWork();
        refreshShown(); // doWork emptied the shared list
    }

    private static void refreshShown() {
        if (sShown != null && sShown.adapter != null) {
            sShown.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int layoutResID() {
        return R.layout.frag_app_store;
    }

    @Override
    protected void onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) mRootView.findViewById(R.id.app_store_list);
        list.setEmptyView(mRootView.findViewById(R.id.app_store_empty));
        adapter = new StoreAdapter();
        list.setAdapter(adapter);
        sShown = this;
        IntentFilter filter = new IntentFilter("appstore.updateui");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(appChanged, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(appChanged, filter);
        }
    }

    @Override
    public void onDestroyView() {
        if (sShown == this) {
            sShown = null;
        }
        getActivity().unregisterReceiver(appChanged);
        super.onDestroyView();
    }

    /** AppStoreService: a package was added, replaced or removed; the install state and red dot follow */
    private final BroadcastReceiver appChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() instanceof MainPageActivity) {
                ((MainPageActivity) getActivity()).appStoreInit();
            }
        }
    };

    private List<AppstoreItem> items() {
        return storeList == null ? null : storeList.getAppstore();
    }

    private void onAction(AppstoreItem item) {
        if (item.isInstalled && !item.needUpdate) {
            AppLauncher.openApp(getActivity(), item.pkgname);
        } else {
            // the gateway names the package by its path on the gateway
            String url = item.appfile;
            if (url.startsWith("/") && PublicData.userData != null) {
                url = "https://" + PublicData.userData.getIp() + ":" + PublicData.userData.getPort() + url;
            }
            log.i("AppStoreFragment: download " + item.pkgname + " from " + url);
            SPDownloadManager.add(getActivity(), url, true, null);
        }
    }

    private class StoreAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items() == null ? 0 : items().size();
        }

        @Override
        public Object getItem(int position) {
            return items().get(position);
        }

        @Override
        public long getItemId(int position) {
            return items().get(position).appid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_app_store, parent, false);
            }
            final AppstoreItem item = items().get(position);
            ((TextView) convertView.findViewById(R.id.item_app_title)).setText(item.title);
            ((TextView) convertView.findViewById(R.id.item_app_detail)).setText(
                    item.version + (item.comment == null ? "" : "  " + item.comment));
            Button action = (Button) convertView.findViewById(R.id.item_app_action);
            if (!item.isInstalled) {
                action.setText(R.string.store_install);
            } else if (item.needUpdate) {
                action.setText(R.string.store_update);
            } else {
                action.setText(R.string.store_open);
            }
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAction(item);
                }
            });
            return convertView;
        }
    }
}
