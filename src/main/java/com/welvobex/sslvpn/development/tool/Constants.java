/*
 * Shared constant values: numeric resource-package types, point states, file and path names for
 * resource and software downloads, settings-item codes with their defaults, the preferences file
 * name and a few request codes. Nothing here holds state; each value matters only by matching the
 * code that reads it, so changing one changes behaviour wherever it is compared or stored.
 */
package com.welvobex.sslvpn.development.tool;

public class Constants {
    //分为两类，一类代表资源文件的类型，一类代表系统设置项和默认值
    //一、资源文件类型
    //loading图片的压缩包类型
    public static final int TYPE_LOADING = 1;
    //主页面背景图片的压缩包类型
    public static final int TYPE_BACKGROUND = 2;
    //二级界面背景图片的压缩包类型
    public static final int TYPE_LISTBACKGROUND = 3;
    //自定义Logo图片压缩包类型
    public static final int TYPE_LOGO = 4;
    /**
     * Three point states; the values must stay distinct because they are compared, not ordered.
     */
    public static final int POINT_STATE_NORMAL = 0;
    public static final int POINT_STATE_SELECTED = 1;
    public static final int POINT_STATE_WRONG = 2;

    public static final String PIC_VERSION_DEFAULT = "android/pic/def.json";
    public static final String VPN_RESOURCE_TEST = "http://203.0.113.46/app/"; //vpn资源包下载地址 测试
    /**
     * Relative download paths that begin and end with a slash, for resource packages here and
     * software packages in VPN_SOFTWARE below.
     */
    public static final String VPN_RESOURCE = "/download/mobile/resource/"; //vpn资源包下载地址
    public static final String DEFAULT_V = "default_v.png"; //resource default picture vertical
    public static final String DEFAULT_H = "default_h.png"; //resource default picture horizon
    public static final String BACKGROUND = "background.png";
    public static final String BACKGROUND_H = "background_h.png";
    public static final String LISTBACKGROUND = "listbackground.png"; //one level list background, "vertical"
    public static final String LISTBACKGROUND_H = "listbackground_h.png"; //for horizon screen
    public static final String VERSION_DEFAULT = "version.xml";//资源包服务器的version.xml


    //three setting menu items
    public static final String SETTING_VERSION_CODE = "1001";//系统版本号的INDEX
    public static final String SETTING_VERSION_DEFAULT = "1.0";//默认应用版本号
    /**
     * Each settings item is a string code plus the value used when nothing is stored; the codes
     * are strings, so they must be compared with equals.
     */
    public static final String SETTING_HELP_CODE = "2001";
    public static final String SETTING_HELP_DEFAULT_VALUE = "0";
    public static final String SETTING_BG_CODE = "3001";
    public static final String SETTING_BG_DEFAULT_VALUE = "0";

    public static final String VERSION_SOFTWARE = "sslvpn-version.xml"; //app软件包更新服务器version.xml
    public static final String VERSION_SOFTWARE_NAME = "android-version.xml"; //marketplace软件包更新服务器version.xml
    public static final String VPN_SOFTWARE = "/download/mobile/software/"; //vpn软件包下载地址

    /**
     * Name of the SharedPreferences file; renaming it would leave values saved under the old name
     * unread.
     */
    public static final String PreferencesName = "com.welvobex.sslvpn.sp.sslvpn";

    /*
    * change password
     */
    public static final int CHG_PASSWD = 8;

    /*
    * get history
     */
    public static final int GET_HISTORY = 5;

    /***
    get server info
     */
    public static final int GET_SERVER = 6;

    /***
     * init password
     */
    public static final int INIT_PASSWD = 7;
}
