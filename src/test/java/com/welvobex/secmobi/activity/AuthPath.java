package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;

import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.activity.HistoryActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** Test helper for the login types: screens started for a result, the auth-server choice. */
final class AuthPath {
    private AuthPath() {
    }

    /** The screen `from` started for a result, brought up. */
    static <T extends Activity> T forResult(Activity from, Class<T> cls) {
        AppPath.idle();
        ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
        assertNotNull("no screen started for a result", next);
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        T t = Robolectric.buildActivity(cls, next.intent).setup().get();
        AppPath.idle();
        return t;
    }

    /** Hands the finished screen's result back to the screen that asked for it. */
    static void answer(Activity from, Activity child) {
        assertTrue("the screen did not finish", child.isFinishing());
        ShadowActivity.IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();   // the same start, in the list of all starts
        shadowOf(from).receiveResult(req.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppPath.idle();
    }

    /** Clicks the row of a list whose texts contain the given one. */
    static void pick(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppPath.texts(row).contains(text)) {
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                AppPath.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + AppPath.texts(list));
    }

    /** The user's way to another auth server: the auth-server list (HistoryActivity) and back. */
    static void chooseServer(LoginActivity l, String name) {
        l.findViewById(R.id.btn_select_login_auth).performClick();
        HistoryActivity h = forResult(l, HistoryActivity.class);
        ListView list = (ListView) h.findViewById(R.id.history_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        pick(list, name);
        answer(l, h);
    }

    /** A SecID authenticator app installed on the device (a package with a launcher activity). */
    static void installSecId(Activity a) {
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        PackageInfo app = new PackageInfo();
        app.packageName = "com.pribevel.id";
        pm.installPackage(app);
        ComponentName main = new ComponentName("com.pribevel.id", "com.pribevel.id.MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** The request `from` sent to the SecID app: its intent, taken off the lists of started screens. */
    static Intent secIdRequest(Activity from) throws Exception {
        AppPath.waitFor("a request to the SecID app", () -> {
            ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
            return next != null && next.intent.getComponent() != null
                    && "com.pribevel.id".equals(next.intent.getComponent().getPackageName());
        });
        ShadowActivity.IntentForResult ask = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        return ask.intent;
    }

    /** The SecID app's answer to a request. */
    static void secIdAnswers(Activity from, Intent request, Intent answer) {
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, answer);
        AppPath.idle();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
