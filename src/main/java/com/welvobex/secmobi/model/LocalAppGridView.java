/*
 * Fills a GridView with launchable installed apps and tracks which ones are checked, keyed by
 * package name. The constructor attaches the adapter and starts a worker thread that builds the
 * list in getLocalApp, either from the cached PublicData.appItemList or from the package manager.
 * The worker posts the finished list to the handler, which appends it to local_app_list, and then
 * sends THREAD_RETURN so the adapter refreshes. Checked packages come from SharedPreferences
 * booleans and from taps on tiles, and they are collected in appCheckStatus, which getAppListMap
 * exposes. In select-only mode only the checked apps are shown, followed by one tile that opens
 * LocalAppChoiceActivity.
 */
package com.welvobex.secmobi.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvobex.secmobi.activity.LocalAppChoiceActivity;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.garvira.PLog;
import com.garvira.comm.utils.SPIntentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalAppGridView {
    /**
     * Adapter that reads local_app_list directly. It must be refreshed after the list changes.
     */
    localAppAdapter ad = null;
    /**
     * Hint view. In select-only mode it is hidden at construction and shown again only when
     * loading ends with no checked app.
     */
    LinearLayout tip = null;
    private Context context = null;
    /**
     * Holds one boolean per package name, where true means the app was saved as checked.
     */
    private SharedPreferences sharep=null;

    /**
     * Caches a tile's views through setTag so that recycled convertViews skip findViewById.
     * pkgName is rewritten on every bind.
     */
    static class ViewHodler {
        public ImageView img;
        public String pkgName;  // app package name
        public ImageView select;  // is app checked?
        public TextView txt;
    }

    /**
     * One grid entry. In select-only mode, version_name "default_img_item" marks the add/modify
     * tile instead of a real app.
     */
    class appItem {
        public String app_name = "";
        public String pkg_name = "";
        public String version_name = "";
        public int version_code = 0;
        public Drawable icon = null;
        public boolean is_checked = false;

        @Override
        public String toString() {
            return "appItem{app_name='" + app_name + '\'' + ", pkg_name='" + pkg_name + '\'' + ", version_name='" + version_name + '\'' + ", version_code=" + version_code + ", icon=" + icon + ", is_checked=" + is_checked + '}';
        }
    }

    /**
     * Message code the worker sends when loading is done.
     */
    public static final int THREAD_RETURN = 12345678;
    /**
     * Package names containing this substring are dropped, but only in the package-manager branch.
     */
    private static final String WANGSHEN = "com.welvobex.sslvpn";
    private GridView gridView = null;
    /**
     * Acts as a set of checked packages: keys are present only with the value true, and unchecking
     * removes the key.
     */
    private HashMap<String, Boolean> appCheckStatus = null;
    /**
     * Changed only through the handler, so it is written on the same thread that the adapter reads
     * it from.
     */
    private List<appItem> local_app_list = null;
    private boolean showSelectAppsOnly = false;

    public LocalAppGridView(LinearLayout tip, GridView gridView, Context ctx, SharedPreferences sp, boolean show_selected) {
        this.gridView = gridView;
        this.context = ctx;
        this.sharep=sp;
        this.showSelectAppsOnly = show_selected;
        this.tip = tip;
        if(showSelectAppsOnly) {
        	this.tip.setVisibility(View.INVISIBLE);
        }
        // Both fields start null on a new instance, so this branch and the reload below always run
        // when the object is constructed.
        if (this.local_app_list == null) {
            this.local_app_list = new ArrayList<appItem>();
            this.appCheckStatus = new HashMap<String, Boolean>();
        }
        ad = new localAppAdapter();
        this.gridView.setAdapter(this.ad);
        if (this.local_app_list.isEmpty()) {
            PLog.e("reload localApp gridview");
            // The Handler field was bound to the constructing thread's Looper. The object must
            // therefore be constructed on a Looper thread such as the main thread, or the
            // handler's messages never arrive.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getLocalApp();
                    // getLocalApp posted its list append before this message was sent, so the
                    // queue runs the append first and the refresh sees the new items.
                    Message msg = handler.obtainMessage();
                    msg.what = THREAD_RETURN;
                    msg.obj = null;
                    handler.sendMessage(msg);
                }
            }).start();
        } else {
            PLog.e("load localApp gridview in cache");
        }
    }

    public HashMap<String, Boolean> getAppListMap() {
        return this.appCheckStatus;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case THREAD_RETURN: {
                    PLog.e("get local app success");
                    // A count of 1 in select-only mode means only the add/modify tile exists,
                    // meaning no app is checked, so the hint is shown.
                    if(ad.getCount()==1 && showSelectAppsOnly) {
                    	tip.setVisibility(View.VISIBLE);
                    }
                    ad.notifyDataSetChanged();
                }
                break;
                default: {
                    PLog.e("wrong return value" + msg.what);
                }
            }
        }
    };

    /**
     * Runs on the worker thread. It builds the list in a local variable and never touches
     * local_app_list directly.
     */
    private void getLocalApp() {
        final List<appItem> loaded = new ArrayList<appItem>();
        // One-shot flag: the flag is cleared and AppStoreThread.getLocalAppInfos is called, so
        // later loads skip that call.
        if (PublicData.needReloadLocalApp) {
            PLog.e("needReloadLocalApp");
            PublicData.needReloadLocalApp = false;
            AppStoreThread.getLocalAppInfos(context);
        }

        // Prefer the cached app list, fall back to the package manager
        if (PublicData.appItemList != null) {
            PLog.i("getLocalApp: get local from PublicData");
            int numApps = PublicData.appItemList.size();
            for (int i = 0; i < numApps; i++) {
                final LocalAppItem localApp = PublicData.appItemList.get(i);

                final appItem item = new appItem();
                item.app_name = localApp.getAppName();
                item.pkg_name = localApp.getPkgName();
                item.version_name = localApp.getVersion();
                item.version_code = localApp.getVersionCode();
                item.icon = localApp.getIcon();

                // The checked state is recorded in appCheckStatus before the launcher check, so a
                // saved app that fails that check still counts as checked but gets no tile. In
                // select-only mode, unchecked apps are skipped.
                if (sharep.getBoolean(item.pkg_name, false)) {
                    item.is_checked = true;
                    setCheckStatus(item.pkg_name, true);
                    PLog.e("load selected app : " + item.pkg_name);
                } else if (showSelectAppsOnly) {
                    continue;
                }

                // Skip invalid application
                if(SPIntentUtil.isAppLauncherIntentValid(context, item.pkg_name)) {
                    PLog.i("getLocalApp: add local public available app=" + item);
                    loaded.add(item);
                } else {
                    PLog.i("getLocalApp: Ignored invalid public available app=" + item);
                }
            }

        } else {
            PLog.i("getLocalApp by getInstalledPackages");
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            int count = packages.size();
            for (int i = 0; i < count; i++) {
                PackageInfo pinfo = packages.get(i);
                // Only non-system apps are considered. Updated system apps still carry
                // FLAG_SYSTEM, so they are excluded too.
                if ((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    final appItem item = new appItem();
                    item.app_name = pinfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                    item.pkg_name = pinfo.packageName;
                    item.version_name = pinfo.versionName;
                    item.version_code = pinfo.versionCode;
                    item.icon = pinfo.applicationInfo.loadIcon(context.getPackageManager());
                    // A substring match, not an equality test, so every package whose name
                    // contains this prefix is skipped.
                    if (item.pkg_name.contains(WANGSHEN)) {
                        continue;
                    }
                    if (sharep.getBoolean(item.pkg_name, false)) {
                        item.is_checked = true;
                        setCheckStatus(item.pkg_name, true);
                        PLog.e("load selected app : " + item.pkg_name);
                    } else if (this.showSelectAppsOnly) {
                        continue;
                    }

                    // Skip invalid application
                    if(SPIntentUtil.isAppLauncherIntentValid(context, item.pkg_name)) {
                        PLog.i("getLocalApp: add local selected app=" + item);
                        loaded.add(item);
                    } else {
                        PLog.i("getLocalApp: Ignored invalid selected app=" + item);
                    }
                }
            }
        }

        // The add/modify tile is always last, so the select-only list is never empty. Its pkg_name
        // is a display string, not a package.
        if (showSelectAppsOnly) {
            final appItem item = new appItem();
            item.app_name = context.getResources().getString(R.string.add_or_del);
            item.pkg_name = context.getResources().getString(R.string.add_or_del);
            item.version_name = "default_img_item";
            loaded.add(item);
        }
        // The whole batch is appended on the handler's thread in one step, so the adapter never
        // sees a partly filled list.
        handler.post(new Runnable() {
            @Override
            public void run() {
                local_app_list.addAll(loaded);
            }
        });
    }

    /**
     * Keeps appCheckStatus as a set. true adds the key once, false removes it, and repeated calls
     * change nothing; for example, true, true, false leaves the key absent.
     */
    private void setCheckStatus(String pkg_name, boolean status) {
        if (appCheckStatus.containsKey(pkg_name)) {
            if (status == false) {
                appCheckStatus.remove(pkg_name);
            }
        } else {
            if (status) {
                appCheckStatus.put(pkg_name, true);
            }
        }
    }

    public class localAppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return local_app_list.size();
        }

        @Override
        public Object getItem(int position) {
            return local_app_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0, so the adapter does not provide distinct item ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHodler holder;
            if (convertView == null) {
                convertView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.local_app_icon, null);
                holder = new ViewHodler();
                holder.img = (ImageView) convertView.findViewById(R.id.icon_pic);
                holder.txt = (TextView) convertView.findViewById(R.id.icon_name);
                holder.select = (ImageView) convertView.findViewById(R.id.icon_quick_lanuch);
                convertView.setTag(holder);
            } else {
                holder = (ViewHodler) convertView.getTag();
            }
            // Rebinding must overwrite pkgName because a recycled holder still carries the package
            // of its previous position.
            holder.pkgName = local_app_list.get(position).pkg_name;
            holder.txt.setText(local_app_list.get(position).app_name);
            if (showSelectAppsOnly) {
                holder.select.setVisibility(View.INVISIBLE);
                // This is a reference comparison. It matches the marker tile because both sides
                // are the same string literal, but a version name read from a package would not
                // match even with equal text.
                if (local_app_list.get(position).version_name == "default_img_item") {
                    holder.img.setImageResource(R.drawable.icon_add_modify);
                    holder.img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent urlIntent = new Intent(context, LocalAppChoiceActivity.class);
                            urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(urlIntent);
                        }
                    });
                } else {
                    holder.img.setImageDrawable(local_app_list.get(position).icon);
                    // The click handler reads the package name from the view's tag, so it uses
                    // whatever item was bound to the view most recently.
                    holder.img.setTag(local_app_list.get(position).pkg_name);
                    holder.img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String pkgName = (String) v.getTag();
                            AppLauncher.openApp(context, pkgName);
                        }
                    });
                }
            } else {
                holder.img.setImageDrawable(local_app_list.get(position).icon);
                // Draws the state read at load time. Taps below update the view and appCheckStatus
                // but not is_checked.
                if (local_app_list.get(position).is_checked) {
                    holder.select.setSelected(true);
                } else {
                    holder.select.setSelected(false);
                }
                // The same holder is stored on both the icon and the check mark, so tapping either
                // one toggles the same select view and package.
                holder.img.setTag(holder);
                holder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHodler vhd = (ViewHodler) v.getTag();
                        ImageView icon = vhd.select;
                        if (icon.isSelected()) {
                            icon.setSelected(false);
                        } else {
                            icon.setSelected(true);
                        }
                        // Records the state after the toggle, so the map always matches the check
                        // mark that was just drawn.
                        setCheckStatus(vhd.pkgName, icon.isSelected());
                        PLog.e(vhd.pkgName + " selected status:" + icon.isSelected());
                    }
                });
                holder.select.setTag(holder);
                holder.select.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHodler vhd = (ViewHodler) v.getTag();
                        ImageView icon = vhd.select;
                        if (icon.isSelected()) {
                            icon.setSelected(false);
                        } else {
                            icon.setSelected(true);
                        }
                        setCheckStatus(vhd.pkgName, icon.isSelected());
                        PLog.e(vhd.pkgName + " selected status:" + icon.isSelected());
                    }
                });
            }
            return convertView;
        }
    }
}
