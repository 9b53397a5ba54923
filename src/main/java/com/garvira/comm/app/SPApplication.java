/*
 * Holds process-wide static settings for the client: OEM name, locale, device-ID suffix and the
 * application context. As the app's Application class, it installs compatibility support before
 * creation and registers the activity lifecycle handler on create. When the app does not use this
 * class, callers can run init or ensureInit instead to set the context and start the dispatcher.
 */
package com.garvira.comm.app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.garvira.PLog;
import com.garvira.comm.compat.MultiDex;
import com.garvira.comm.compat.SPCompatUtil;
import com.garvira.sportal.dispatch.VpnClientDispatcher;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.Locale;

public class SPApplication extends Application {
    private static final String TAG = "SPApplication";
    static boolean sInitialized = false;
    private static Context appContext;
    private static Locale appLocale;
    private static String oemName = "";
    private static String sdkDevIDSuffix = "";

    public static String oemName() {
        return oemName;
    }

    /**
     * Stores the same trimmed, null-safe name as setOEMName, but additionally calls
     * SPLibBridge.reInitLibrary with the given context.
     */
    public static void setSdkOem(String oemName, Context context) {
        SPApplication.oemName = oemName != null ? oemName.trim() : "";
        SPLibBridge.reInitLibrary(context, "");
    }
    public static void setOEMName(String oemName) {
        // The parameter shadows the field, so this line only rewrites the local; the next line
        // stores it.
        oemName = oemName != null ? oemName.trim() : "";
        SPApplication.oemName = oemName;
    }

    public static void setLocale(Locale locale) {
        SPApplication.appLocale = locale;
    }

    public static boolean isLocale_En() {
        String s = (null == appLocale) ? "" : appLocale.toString();
        // True for any non-null locale whose string has at least 2 characters and whose language
        // is not Chinese. For example, fr_FR gives true, zh_CN gives false, and null gives false.
        Boolean ret = (null != appLocale) && s.length() >= 2 && !appLocale.getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage());
        return ret;
    }

    public static String getSdkDevIDSuffix() {
        return sdkDevIDSuffix;
    }

    public static void setSdkDevIDSuffix() {
        sdkDevIDSuffix = "_sdk";
    }


    @Override
    public void onCreate() {
        super.onCreate();
        spInitApp(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Compatibility setup and MultiDex run here, before onCreate. A MultiDex failure is logged
        // and swallowed so startup continues.
        SPCompatUtil.init();
        try {
            MultiDex.install(this);
        } catch (Throwable e) {
            PLog.e(TAG, "attachBaseContext: Failed", e);
        }
    }

    //---------------

    public static void spInitApp(Application app) {
        // A null app is ignored. Registering again re-registers the lifecycle handler and resets
        // its counters.
        if (app != null) {
            appContext = app.getApplicationContext();
            SPAppLifecycleHandler.registerToApplication(app);
        }
    }

    public static int finishActivities(String... excludedActivityNames) {
        return SPAppLifecycleHandler.finishActivities(excludedActivityNames);
    }
    public static int finishAllActivities() {
        return SPAppLifecycleHandler.finishAllActivities();
    }

    //---------------
    public static Context appContext() {
        return appContext;
    }
    public static void ensureAppContext() {
        if (null == appContext) {
            PLog.e(TAG, "ensureAppContext: appContext is null");
            throw new IllegalStateException("appContext is null, please call setAppContext(Context context)");
        }
    }
    public static void setAppContext(Context ctx) {
        // Only the first non-null context is kept, and later calls are ignored. The application
        // context is preferred, with ctx used only if it has none.
        if (ctx != null && appContext == null) {
            Context context = ctx.getApplicationContext();
            if (context != null) {
                appContext = context;
            } else {
                appContext = ctx;
            }
        }
    }

    public static void ensureInit(Context context) {
        // init runs at most once through this path, while a direct call to init always reruns it.
        if (!sInitialized) {
            init(context);
        }
    }
    public static void init(Context context) {
        Log.i(TAG, "init: context=" + context);
        setAppContext(context);
        SPCompatUtil.init();
        VpnClientDispatcher.init(context);
        // The flag is set only after the dispatcher init returns, so if that call throws,
        // ensureInit will retry on its next call.
        sInitialized = true;
    }

    public static String getPkgName(Context cxt) {
        return cxt != null ? cxt.getPackageName() : "";
    }
}
