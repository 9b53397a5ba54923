package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.sdk.app.SPGestureActivity;
import com.garvira.sportal.sdk.gesture.SPGestureControl;
import com.garvira.sportal.sdk.gesture.SPGestureData;
import com.garvira.sportal.sdk.gesture.SPGestureHolder;
import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.tool.PublicData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

/**
 * The gesture lock of judy's policy (gateway data file: gesture_login): set right after
 * login, asked again when the app comes back after the expiry, reset from the More tab
 * (SPGestureActivity), opened by fingerprint; five wrong patterns erase it and close the app.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {
    private static final String PATTERN = "0125";
    private static final int EXPIRES = 1000;
    private GatewayServer gw;
    private Activity[] screens;

    @Before
    public void freshProcess() {
        PublicData.userDataRsp = null;
    }

    @After
    public void stop() {
        SPGestureHolder.clearPopup();   // statics of the gesture SDK outlive the test's application
        SPGestureControl.stopVerify();
        SPGestureData.setLastTime(0L);
        if (gw != null) gw.stop();
    }

    /** Login as judy (her lock expiring after 1 s here); the lock pops up at once and a pattern is set (twice). */
    private MainPageActivity loggedInWithPattern() throws Exception {
        gw = AppPath.gateway(d -> d.getJSONArray("users").getJSONObject(9).getJSONObject("mpolicy").put("gesture_expires", EXPIRES));
        VpnAddrActivity a = AppPath.consented();
        AppPath.connect(a, AppPath.HOST, String.valueOf(gw.port()));
        LoginActivity l = AppPath.follow(a, LoginActivity.class);
        AppPath.login(l, "judy", "Judy@2024");
        MainPageActivity m = AppPath.follow(l, MainPageActivity.class);
        screens = new Activity[]{a, l, m};
        AppPath.waitFor("the gesture lock", SPGestureControl::isPopuping);
        assertTrue(SPGestureControl.isEnabled());
        draw(PATTERN);
        draw(PATTERN);
        assertFalse(SPGestureControl.isPopuping());
        assertEquals(SPStringUtil.gestureEncrypt(PATTERN), SPGestureData.getPassword(m));
        return m;
    }

    /** Home pressed, some time away (the lock's clock is the wall clock), the main page back in front. */
    private void awayAndBack(MainPageActivity m, long awayMillis) throws InterruptedException {
        for (Activity s : screens) InstrumentationRegistry.getInstrumentation().callActivityOnStop(s);
        Thread.sleep(awayMillis);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(m);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static Dialog lock() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no gesture lock", SPGestureControl.isPopuping() && d.isShowing());
        return d;
    }

    private static String hint(View root) {
        return ((TextView) root.findViewById(com.garvira.libsportal.R.id.sportal_guesture_hint)).getText().toString();
    }

    /** Draws the points (0..8, row by row) on the showing lock. */
    private static void draw(String pattern) {
        draw(lock().getWindow().getDecorView(), pattern);
    }

    private static void draw(View root, String pattern) {
        View g = ((ViewGroup) root.findViewById(com.garvira.libsportal.R.id.sportal_guesture_gplayer)).getChildAt(0);
        float cell = Math.min(g.getWidth(), g.getHeight()) / 3f;
        assertTrue("the pattern view has no size", cell > 0);
        float left = (g.getWidth() - cell * 3) / 2, top = (g.getHeight() - cell * 3) / 2;
        long t = SystemClock.uptimeMillis();
        for (int k = 0; k < pattern.length(); k++) {
            int p = pattern.charAt(k) - '0';
            int action = k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            g.dispatchTouchEvent(MotionEvent.obtain(t, t, action,
                    left + cell * (p % 3) + cell / 2, top + cell * (p / 3) + cell / 2, 0));
        }
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        AppPath.idle();
    }

    @Test
    public void lockSetAtLoginIsAskedAgainWhenTheAppComesBack() throws Exception {
        MainPageActivity m = loggedInWithPattern();

        m.findViewById(R.id.main_btn_tab_other).performClick();
        AppPath.idle();
        assertEquals(View.VISIBLE, m.findViewById(R.id.gesture_edit).getVisibility());
        assertEquals("重置手势", ((TextView) m.findViewById(R.id.gesture)).getText().toString());

        awayAndBack(m, 0);   // within the expiry: no lock
        assertFalse(SPGestureControl.isPopuping());
        awayAndBack(m, EXPIRES + 100);
        View root = lock().getWindow().getDecorView();
        draw("0124");
        assertEquals(m.getString(com.garvira.libsportal.R.string.sportal_gesture_failed, 4), hint(root));
        draw(PATTERN);
        assertFalse(SPGestureControl.isPopuping());
        assertFalse(m.isFinishing());
    }

    @Test
    public void setupRejectsShortAndMismatchedPatternsAndFiveWrongOnesCloseTheApp() throws Exception {
        gw = AppPath.gateway();
        MainPageActivity m = UserDataTest.loggedIn(gw, "judy", "Judy@2024");
        AppPath.waitFor("the gesture lock", SPGestureControl::isPopuping);
        View root = lock().getWindow().getDecorView();
        draw("012");
        assertEquals(m.getString(com.garvira.libsportal.R.string.sportal_gesture_input_invalid, 4), hint(root));
        draw(PATTERN);
        draw("0124");
        assertEquals(m.getString(com.garvira.libsportal.R.string.sportal_gesture_input_dismatch), hint(root));
        assertEquals("", SPGestureData.getPassword(m));
        draw(PATTERN);
        draw(PATTERN);
        assertFalse(SPGestureControl.isPopuping());

        SPGestureControl.replaceVerify(m, true, null);   // what a forced re-check shows
        AppPath.waitFor("the lock again", SPGestureControl::isPopuping);
        for (int i = 0; i < 5; i++) draw("0124");
        assertFalse(SPGestureControl.isPopuping());
        assertEquals("", SPGestureData.getPassword(m));
        assertTrue(m.isFinishing());
    }

    @Test
    public void moreTabResetsThePatternAndFingerprintOpensTheLock() throws Exception {
        MainPageActivity m = loggedInWithPattern();
        m.findViewById(R.id.main_btn_tab_other).performClick();
        AppPath.idle();
        m.findViewById(R.id.gesture_edit).performClick();
        SPGestureActivity setup = AppPath.follow(m, SPGestureActivity.class);
        View root = setup.getWindow().getDecorView();
        assertEquals(setup.getString(com.garvira.libsportal.R.string.sportal_gesture_input_old), hint(root));
        draw(root, "0124");   // not the old one
        assertFalse(setup.isFinishing());
        draw(root, PATTERN);
        draw(root, "3678");
        draw(root, "3678");
        assertTrue(setup.isFinishing());
        assertEquals(SPStringUtil.gestureEncrypt("3678"), SPGestureData.getPassword(m));

        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        FingerprintManager fpm = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager fp = Shadow.extract(fpm);
        fp.setIsHardwareDetected(true);
        fp.setDefaultFingerprints(1);
        awayAndBack(m, EXPIRES + 100);
        assertEquals(View.VISIBLE, lock().findViewById(com.garvira.libsportal.R.id.sportal_fp_icon).getVisibility());
        fp.authenticationSucceeds();
        AppPath.idle();
        assertFalse(SPGestureControl.isPopuping());
    }
}
