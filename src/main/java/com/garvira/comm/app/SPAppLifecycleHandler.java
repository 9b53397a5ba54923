/*
 * Tracks an application's activities through Android lifecycle callbacks using a single lazily
 * created instance. Two counters drive its state: activities created but not destroyed (alive) and
 * activities started but not stopped (active). When the active count moves between zero and
 * non-zero, the handler notifies foreground/background listeners and runs an optional hook on a
 * new thread. It also keeps a set of live activities so callers can finish them, and records the
 * most recently resumed activity. Nothing is counted until registerToApplication has been called.
 */
package com.garvira.comm.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.garvira.PLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SPAppLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private static final String TAG = "SPAppLifecycleHandler";
    /**
     * Set on every resume and on a foreground switch that has listeners. Cleared only when no
     * created activity remains.
     */
    public static Activity topActivity;
    public static Runnable activedHook;
    private Context mContext;
    /**
     * Both counters are clamped at zero on decrement, so stop or destroy events for activities
     * created before registration cannot drive them negative.
     */
    private int mAlives = 0;
    private int mActives = 0;
    private boolean mFirstTime = true;
    private boolean mIsAlive = false;
    private boolean mIsActivated = false;
    private List<OnAppActivateListener> mActivateListeners = new ArrayList<>();
    private List<OnActivityResumeListener> mResumeListeners = new ArrayList<>();
    private static SPAppLifecycleHandler _instance = null;
    /**
     * Set by registerToApplication; unregisterToApplication does nothing unless it is true.
     */
    private static boolean sAppLifecycleRegistered = false;
    /**
     * A HashSet, so each activity instance appears at most once. Entries are removed in
     * onActivityDestroyed.
     */
    Set<Activity> mCreatedActivitySet = new HashSet<>();

    private SPAppLifecycleHandler() {
    }

    public static boolean isActivated() {
        return instance().mIsActivated;
    }

    public static void registerToApplication(Application app) {
        // Unregistering first keeps a repeated call from adding this handler to the Application
        // twice. It also resets the counters, so counting restarts from zero.
        unregisterToApplication(app);

        SPAppLifecycleHandler handler = instance();
        // The application context is stored because background notifications pass a Context rather
        // than an Activity.
        handler.mContext = app.getApplicationContext();
        PLog.i("registerToApplication: handler=" + handler);
        app.registerActivityLifecycleCallbacks(handler);
        app.registerComponentCallbacks(handler);
        sAppLifecycleRegistered = true;
    }

    public static boolean isAppLifecycleRegistered() {
        return sAppLifecycleRegistered;
    }

    /**
     * Returns how many activities were tracked before finishing, not how many were finished. For
     * example, with 3 tracked and 1 excluded, the result is still 3.
     */
    public static int finishActivities(String... excludedActivityNames) {
        return instance().finishCreatedActivitySet(excludedActivityNames);
    }
    public static int finishAllActivities() {
        return finishActivities();
    }

    /**
     * Resets the counters and flags directly without calling any listener, so no background event
     * is delivered on unregister.
     */
    public static void unregisterToApplication(Application app) {
        if (!isAppLifecycleRegistered()) {
            return;
        }

        SPAppLifecycleHandler handler = instance();
        handler.mActives = 0;
        handler.mAlives = 0;
        handler.mIsAlive = false;
        handler.mIsActivated = false;

        app.unregisterActivityLifecycleCallbacks(handler);
        app.unregisterComponentCallbacks(handler);
    }

    public static void addActivateListener(OnAppActivateListener listener) {
        SPAppLifecycleHandler handler = instance();
        // Duplicates are rejected by equals, so adding the same listener twice still notifies it
        // only once per switch.
        if (!handler.mActivateListeners.contains(listener)) {
            handler.mActivateListeners.add(listener);
        }
    }
    public static void removeActivateListener(OnAppActivateListener listener) {
        SPAppLifecycleHandler handler = instance();
        handler.mActivateListeners.remove(listener);
    }
    public static void addResumeListener(OnActivityResumeListener listener) {
        SPAppLifecycleHandler handler = instance();
        if (!handler.mResumeListeners.contains(listener)) {
            handler.mResumeListeners.add(listener);
        }
    }
    public static void removeResumeListener(OnActivityResumeListener listener) {
        SPAppLifecycleHandler handler = instance();
        handler.mResumeListeners.remove(listener);
    }


    // ---------------

    private static synchronized SPAppLifecycleHandler instance() {
        // Lazy creation is guarded by the method's class-level lock, so concurrent first callers
        // all get the same object.
        SPAppLifecycleHandler handler = null;
        if (_instance == null) {
            handler = new SPAppLifecycleHandler();
            _instance = handler;
        } else {
            handler = _instance;
        }
        return handler;
    }

    /**
     * Only records the flag; unlike activation changes, alive changes notify no one.
     */
    private void updateAliveState(boolean isAnyAlive, Activity activity) {
        if (mIsAlive != isAnyAlive) {
            mIsAlive = isAnyAlive;
        }
    }

    /**
     * Acts only when the flag flips. For example, a second activity starting moves the count from
     * 1 to 2, the flag stays true, and nothing fires. topActivity is assigned inside the listener
     * loop, so with no listeners it is not updated here. The hook thread starts once per flip, not
     * once per listener.
     */
    private void updateActivationState(boolean isAnyActive, Activity activity) {
        if (mIsActivated != isAnyActive) {
            mIsActivated = isAnyActive;
            for (OnAppActivateListener listener : mActivateListeners) {
                if (mIsActivated) {
                    topActivity = activity;
                    listener.onAppEnterForeground(activity);
                } else {
                    listener.onAppEnterBackground(mContext);
                }
            }
            // runs on every foreground/background switch
            if (activedHook != null) {
                Thread thread = new Thread(SPAppLifecycleHandler.activedHook);
                thread.start();
            }
        }
    }

    // --------------- application lifecycle callback
    public void onPowerOff(Context context) {
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    // ---------------activity lifecycle callback -- START

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mAlives++;
        updateAliveState((mAlives > 0), activity);
        PLog.v(TAG + ".onActivityCreated: " + activity);
        mCreatedActivitySet.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mActives++;
        // When switching from activity A to B, Android starts B before stopping A, so the count
        // goes 1→2→1 and no background event fires in between.
        updateActivationState((mActives > 0), activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivity = activity;
        if (mFirstTime) {
            mFirstTime = false;
        }

        for (OnActivityResumeListener l : mResumeListeners) {
            l.onActivityResume(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mActives = Math.max(0, mActives - 1);
        updateActivationState((mActives > 0), activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mAlives = Math.max(0, mAlives - 1);
        updateAliveState((mAlives > 0), activity);
        // topActivity is kept while any created activity remains alive, even if that activity is
        // stopped.
        if (mAlives <= 0) {
            topActivity = null;
        }
        PLog.v(TAG + ".onActivityDestroyed: " + activity);
        mCreatedActivitySet.remove(activity);
    }

    public int finishCreatedActivitySet(String... excludedActivityNames) {
        int count = mCreatedActivitySet.size();
        PLog.w(TAG + ".finishAllActivity: count=" + count);
        PLog.w(TAG + ".finishAllActivity: excludedActivityNames=" + Arrays.toString(excludedActivityNames));
        int finishCount = 0;
        for (Activity activity : mCreatedActivitySet) {
            String className = activity.getClass().getName();
            boolean excluded = false;
            // A null array means nothing is excluded. Null names are skipped, and matching uses
            // the exact fully qualified class name.
            if (excludedActivityNames != null) {
                for (String ss : excludedActivityNames) {
                    if (ss != null && ss.equals(className)) {
                        excluded = true;
                        break;
                    }
                }
            }
            if (excluded) {
                PLog.w(TAG + ".finishAllActivity: Skipped excluded activity " + className);
            } else if (!activity.isFinishing()) {
                PLog.w(TAG + ".finishAllActivity: finish activity " + activity);
                activity.finish();
                finishCount++;
            } else {
                PLog.w(TAG + ".finishAllActivity: Had been finished activity " + activity);
            }
        }

        PLog.w(TAG + ".finishAllActivity: Finished count=" + finishCount);
        return count;
    }
    // ---------------activity lifecycle callback -- END

    public interface OnAppActivateListener {
        void onAppEnterForeground(Activity activity);

        void onAppEnterBackground(Context context);
    }

    public interface OnActivityResumeListener {
        void onActivityResume(Activity activity);
    }
}
