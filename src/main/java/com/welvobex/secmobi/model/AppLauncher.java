package com.welvobex.secmobi.model;

import android.content.Context;

import com.welvobex.sslvpn.development.tool.PublicData;
import com.garvira.comm.utils.SPIntentUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activities the gateway names for one store app (PublicData.appLauncherList).
 */
public class AppLauncher {
    public String pkgname;
    private final List<String> clsnames = new ArrayList<String>();

    public void addLauncher(String label, String clsname) {
        clsnames.add(clsname);
    }

    /**
     * Starts the app: through the first launcher the gateway gave for it, else its own launcher
     * intent.
     */
    public static void openApp(Context context, String pkg) {
        String clsname = null;
        if (PublicData.appLauncherList != null) {
            for (AppLauncher launcher : PublicData.appLauncherList) {
                if (pkg.equals(launcher.pkgname) && !launcher.clsnames.isEmpty()) {
                    clsname = launcher.clsnames.get(0);
                    break;
                }
            }
        }
        SPIntentUtil.loadApp(context, pkg, clsname, null);
    }
}
