package com.garvira.sportal.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用商店中的一个应用(sac_app_list 的 applist 一项)。mtime、pubtime 为秒。
 */
public class SPAppInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 应用的一个启动入口 */
    public static class Launcher implements Serializable {
        private static final long serialVersionUID = 1L;
        public String label = "";
        public String clsname = "";
    }

    public int appid = 0;
    public String pkgname = "";
    public String title = "";
    public String version = "";
    public String comment = "";
    public long mtime = 0;
    public long filesize = 0;
    public int downloads = 0;
    public long pubtime = 0;
    public String iconfile = "";
    public String appfile = "";
    public List<Launcher> launchers = new ArrayList<>();

    public static SPAppInfo fromBrokerJSON(JSONObject json) {
        SPAppInfo info = new SPAppInfo();
        info.appid = json.optInt("appid");
        info.pkgname = json.optString("package_name");
        info.title = json.optString("title");
        info.version = json.optString("version");
        info.comment = json.optString("comment");
        info.mtime = json.optLong("mtime");
        info.filesize = json.optLong("filesize");
        info.downloads = json.optInt("downloads");
        info.pubtime = json.optLong("pubtime");
        info.iconfile = json.optString("iconfile");
        info.appfile = json.optString("appfile");

        JSONArray arr = json.optJSONArray("launchers");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj == null) continue;
            Launcher launcher = new Launcher();
            launcher.label = obj.optString("label");
            launcher.clsname = obj.optString("clsname");
            info.launchers.add(launcher);
        }
        return info;
    }

    @Override
    public String toString() {
        return "SPAppInfo[appid=" + appid + ", pkgname=" + pkgname + ", version=" + version
                + ", mtime=" + mtime + "]";
    }
}
