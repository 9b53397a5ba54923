package com.welvobex.secmobi.model;

/**
 * One app of the gateway's app store, with its local install state.
 */
public class AppstoreItem {
    public int appid;
    public String pkgname;
    public String title;
    public String version;
    public long mtime;
    public String comment;
    public long filesize;
    public String iconfile;
    public String appfile;
    public int downloads;
    public long pubtime;

    public String sourceDir;
    public boolean isInstalled;
    /** mtime of the installed package, in seconds (0 = not installed) */
    public long app_pkg_mtime;
    public boolean needUpdate;
}
