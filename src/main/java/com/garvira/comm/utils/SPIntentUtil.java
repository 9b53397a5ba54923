/*
 * Wraps common Android actions in static helpers that mostly log or swallow failures: posting work
 * to the main thread through one lazily created shared Handler, going home, launching apps, file
 * pickers, APK installs and uninstalls, and local broadcasts. The Bundle form of
 * sendLocalBroadcast goes through runOnMainThread, so delivery happens later on the main thread,
 * not during the call. The reflective start helpers start activities through any object whose own
 * class declares the matching method.
 */
package com.garvira.comm.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.mobile.emm.base.util.UriUtils;
import com.garvira.PLog;
import com.garvira.comm.compat.FileProvider;
import com.garvira.comm.compat.LocalBroadcastManagerCompat;
import com.garvira.libsportal.R;
import com.garvira.sportal.log.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class SPIntentUtil {
    private static final String TAG = "SPIntentUtil";

    /**
     * Shared main-thread Handler created on first post; the two methods that touch it are
     * synchronized on the class, so it is created once.
     */
    private static AtomicReference<Handler> mMainHandler = new AtomicReference<Handler>(null);

    /**
     * Negative delays are clamped to 0; the runnable is always posted, even from the main thread,
     * so it never runs inside this call.
     */
    public synchronized static void runOnMainThread(Runnable runnable, long delayMillis) {
        if (runnable == null) {
            return;
        }
        if (mMainHandler.get() == null) {
            mMainHandler.set(new Handler(Looper.getMainLooper()));
        }
        if (delayMillis <= 0) {
            delayMillis = 0;
        }
        mMainHandler.get().postDelayed(runnable, delayMillis);
    }

    /**
     * Does nothing before the first post, since no Handler exists yet, and removes only callbacks
     * posted through the shared handler.
     */
    public synchronized static void removeMainCallbacks(Runnable runnable) {
        if (mMainHandler.get() == null) {
            return;
        }
        if (runnable == null) {
            return;
        }
        mMainHandler.get().removeCallbacks(runnable);
    }


    /**
     * Starts a new unmanaged Thread when called on the main thread, otherwise runs the runnable
     * synchronously on the caller's thread, so callers cannot count on it returning before the
     * work is done.
     */
    public static void runOnNoneMainThread(Runnable runnable) {
        if (SPSystemUtil.isRunInMainThread()) {
            new Thread(runnable).start();
        } else {
            runnable.run();
        }
    }

    public static void gotoHome(Context context) {
        // An Activity sends its whole task to the back; true allows this even when it is not the
        // task root.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.moveTaskToBack(true);
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // The new-task flag is required because the launch goes through the application
            // context, not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);

            // With more than one home app the user gets a chooser, with one the intent starts
            // directly, and with none nothing happens.
            if (resInfo.size() > 1) {
                Intent sender = Intent.createChooser(intent, "请选择以下程序打开");
                sender.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.getApplicationContext().startActivity(sender);
            } else if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.getApplicationContext().startActivity(intent);
            }

        }
    }

    /**
     * Reports whether packageName, or this app's own package when empty, declares a MAIN activity
     * in the BYOD_LAUNCHER category; any exception yields false.
     */
    public static boolean isInTianjiSpace(Context context, String packageName) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                packageName = context.getPackageName();
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory("android.intent.category.BYOD_LAUNCHER");
            intent.setPackage(packageName);
            List<ResolveInfo> appList = context.getApplicationContext().getPackageManager().queryIntentActivities(intent, 0);
            if (appList != null && appList.size() > 0) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Opens a chooser for any openable file, using intentAction in place of ACTION_GET_CONTENT
     * when given; the pick returns to the activity's onActivityResult under requestCode. Returns
     * false after a toast when nothing can handle the chooser.
     */
    public static boolean chooseFile(Activity activity, int requestCode, String intentAction) {
        Intent getIntent;
        if (TextUtils.isEmpty(intentAction)) {
            getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            getIntent = new Intent(intentAction);
        }
        getIntent.setType("*/*");
        getIntent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent intent = Intent.createChooser(getIntent, "请选择上传文件");

        // A vendor file picker is added as an extra chooser entry only when it resolves on this
        // device.
        Intent myFiles = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        myFiles.putExtra("CONTENT_TYPE", "*/*");
        myFiles.addCategory(Intent.CATEGORY_DEFAULT);
        if (activity.getPackageManager().resolveActivity(myFiles, 0) != null) {
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{myFiles});
        }
        try {
            activity.startActivityForResult(
                    intent,
                    requestCode);
            return true;
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "没有合适的文件管理器", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Makes an implicit service intent explicit only when exactly one service matches; zero or
     * several matches return null. The input intent is copied, not modified.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentServices(implicitIntent, 0);

        if (resInfo == null || resInfo.size() != 1) {
            return null;
        }

        ResolveInfo serviceInfo = resInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    /**
     * Opens the system uninstall screen for packageName; any failure is swallowed, so the caller
     * gets no signal.
     */
    public static void uninstall(Context context, String packageName) {
        try {
            Uri packageURI = Uri.fromParts("package", packageName, null);
            Intent uninstallIntent =
                    new Intent(Intent.ACTION_DELETE, packageURI);
            context.startActivity(uninstallIntent);
        } catch (Exception ex) {
        }
    }

    /**
     * Registers receiver for a single action with the local broadcast manager; failures are
     * logged, not thrown.
     */
    public static void registLocalReceiver(Context context, String action, BroadcastReceiver receiver) {
        try {
            LocalBroadcastManagerCompat.getInstance(context).registerReceiver(receiver,
                    new IntentFilter(action));
        } catch (Throwable tr) {
            PLog.w("registLocalReceiver failed: " + tr);
        }
    }

    public static void unregistLocalReceiver(Context context, BroadcastReceiver receiver) {
        try {
            LocalBroadcastManagerCompat.getInstance(context).unregisterReceiver(receiver);
        } catch (Throwable tr) {
            PLog.v(tr);
        }
    }

    /**
     * Sends on the calling thread and returns the manager's result; unlike the other broadcast
     * helpers it does not catch exceptions.
     */
    public static boolean sendLocalBroadcast(Context context, Intent intent) {
        PLog.d("SPIntentUtil.sendLocalBroadcast: intent=%s ", intent);
        return LocalBroadcastManagerCompat.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Posts the send to the main thread with no delay, so it returns before receivers run; errors
     * while building or sending are only logged.
     */
    public static void sendLocalBroadcast(final Context context, final String action, final Bundle extras) {

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(action);
                    intent.putExtras(extras);
                    PLog.d("SPIntentUtil sendLocalBroadcast extras : %s ", extras);
                    sendLocalBroadcast(context, intent);
                } catch (Throwable tr) {
                    PLog.v(tr);
                }
            }
        }, 0);
    }

    /**
     * Starts class_name in package_name when a class is given, otherwise the package's launcher
     * intent; only the launcher path can yield null, which logs and shows a toast. The new-task
     * flag lets a non-Activity context start it, and any exception is logged and shown as a toast.
     */
    public static void loadApp(Context context, String package_name, String class_name, Bundle extras) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent appIntent = null;
            if (!TextUtils.isEmpty(class_name)) {
                appIntent = new Intent(Intent.ACTION_MAIN);
                appIntent.setComponent(new ComponentName(package_name, class_name));
            } else {
                appIntent = pm.getLaunchIntentForPackage(package_name);
            }
            if (appIntent == null) {
                Log.w(TAG, "loadApp: Not found launcher intent fpr pkgname=" + package_name);
                ToastUtils.show(context, context.getString(R.string.sportal_vpn_start_app_launcher_intent_not_found) + "[" + package_name + "]");
                return;
            }
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (extras != null) {
                appIntent.putExtras(extras);
            }
            Log.i(TAG, "loadApp: intent=" + appIntent);
            context.startActivity(appIntent);
        } catch (Exception e) {
            Log.e(TAG, "loadApp failed: " + e, e);
            ToastUtils.show(context, context.getString(R.string.sportal_vpn_start_app_failed) + "[" + package_name + "]");
        }
    }

    /**
     * True when the package manager returns a launch intent for pkgName, meaning the package is
     * found and has a launcher activity.
     */
    public static boolean isAppLauncherIntentValid(Context context, String pkgName) {
        return context.getPackageManager().getLaunchIntentForPackage(pkgName) != null;
    }

    public static void openFile(Context context, String fileFullName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", UriUtils.newFile(fileFullName));
                // A null URI is only logged; the install intent is still started with null data.
                if (contentUri == null) {
                    Log.w(TAG, "openFile: uri is null");
                }
                Intent viewIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                viewIntent.setData(contentUri);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(viewIntent);
            } else {
                Uri contentUri = Uri.fromFile(UriUtils.newFile(fileFullName));
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);

                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                viewIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");

                context.startActivity(viewIntent);
            }
        } catch (Exception ex) {
            // Any failure, including no activity to handle the intent, ends in a toast that shows
            // the exception message when there is one.
            ex.printStackTrace();
            String msg = ex.getMessage();
            if (!TextUtils.isEmpty(msg)) {
                Toast.makeText(context, "打开失败: " + msg, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "打开失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        SPPermissionUtil.requestPermissions(activity,
                permissions,
                requestCode);
    }

    /**
     * Looks up startActivity(Intent) only among methods declared by thiz's own runtime class, so
     * an inherited one is not found and gives false; true means the call returned normally, and
     * exceptions thrown by the target are caught too.
     */
    public static boolean startActivity(Object thiz, Intent intent) {
        try {
            Method method = thiz.getClass().getDeclaredMethod("startActivity", new Class[]{Intent.class});
            if (method != null) {
                method.invoke(thiz, new Object[]{intent});
                return true;
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Same lookup for startActivityForResult(Intent, int) on the runtime class itself; any lookup
     * or invocation failure gives false.
     */
    public static boolean startActivityForResult(Object thiz, Intent intent, int requestCode) {
        try {
            Method method = thiz.getClass().getDeclaredMethod("startActivityForResult", new Class[]{Intent.class, int.class});
            if (method != null) {
                method.invoke(thiz, new Object[]{intent, requestCode});
                return true;
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Same as above for the overload that also takes an options Bundle.
     */
    public static boolean startActivityForResult(Object thiz, Intent intent, int requestCode, Bundle options) {

        try {
            Method method = thiz.getClass().getDeclaredMethod("startActivityForResult", new Class[]{Intent.class, int.class, Bundle.class});
            if (method != null) {
                method.invoke(thiz, new Object[]{intent, requestCode, options});
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }
}
