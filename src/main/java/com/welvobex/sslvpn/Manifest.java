package com.welvobex.sslvpn;

/**
 * Only the string values matter to code that checks these permissions; the field names are
 * Java-side only. The prefixes differ (secmobi, sslvpn, welnenia), so each value must stay exactly
 * as written or checks using the old text stop matching.
 */
public final class Manifest 
{
    public static final class permission 
    {
        public static final String BookmarkActivity="com.welvobex.secmobi.permission.BookmarkActivity";
        public static final String CreateShortcuts="com.welvobex.secmobi.permission.CreateShortcuts";
        public static final String freerdpcoreSessionRequestHandSPLoginActivitylerActivity="com.welvobex.secmobi.permission.freerdpcoreSessionRequestHandSPLoginActivitylerActivity";
        public static final String MainPageActivity="com.welvobex.secmobi.permission.MainPageActivity";
        public static final String SessionRequestHandlerActivity="com.welvobex.secmobi.permission.SessionRequestHandlerActivity";
        public static final String ShortcutsActivity="com.welvobex.secmobi.permission.ShortcutsActivity";
        public static final String SPAppReceiver="com.welvobex.sslvpn.permission.SPAppReceiver";
        public static final String SplashActivity="com.welvobex.secmobi.permission.SplashActivity";
        public static final String VpnAddrActivity="com.welvobex.secmobi.permission.VpnAddrActivity";
        public static final String NetworkStateReceiver="com.welnenia.freerdpcore.application.NetworkStateReceiver";
        public static final String AlarmReceiver="com.welvobex.secmobi.model.AlarmReceiver";
        public static final String SPSecIDProvider="com.welvobex.sslvpn.SPSecIDProvider";
    }
}
