package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the gateway stand-in (its data file, optionally edited) and the app's walk from the
 * launcher screen through Connect and the login screen, the way a user goes.
 */
public final class AppPath {
    static final String HOST = "127.0.0.1";

    interface Edit {
        void apply(JSONObject data) throws Exception;
    }

    private AppPath() {
    }

    /** The gateway stand-in on a free port with the data file that ships beside it. */
    static GatewayServer gateway() throws Exception {
        return gateway(d -> { });
    }

    /** The gateway stand-in with an edited copy of its data file. */
    static GatewayServer gateway(Edit edit) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/com/welvobex/gateway/gateway-data.json")),
                StandardCharsets.UTF_8);
        JSONObject data = new JSONObject(text);
        edit.apply(data);
        return GatewayServer.start(0, new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Runs the main looper and lets the app's worker threads work until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what + "; dialog: " + dialogText());
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** First start: the launcher screen with the privacy consent agreed and both permissions granted. */
    static VpnAddrActivity consented() {
        freshFileProvider();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        VpnAddrActivity a = Robolectric.buildActivity(VpnAddrActivity.class).setup().get();
        idle();
        click(dialog(), android.app.AlertDialog.BUTTON_NEGATIVE);   // "同意"
        return a;
    }

    /**
     * FileProvider keeps its roots (paths under this test's temporary directories) in a static
     * cache, which would outlive the test inside one test JVM: a new process starts without it.
     */
    static void freshFileProvider() {
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void connect(VpnAddrActivity a, String host, String port) {
        type(a, R.id.portal_ip, host);
        type(a, R.id.portal_port, port);
        a.findViewById(R.id.portal_connect_button).performClick();
    }

    /**
     * Waits for the activity to start the next screen and brings that screen up. Robolectric keeps
     * one list of started activities for the whole app, so what other screens still open start
     * meanwhile (e.g. a system settings page) is passed over.
     */
    static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(cls.getSimpleName(), () -> {
            for (Intent i; next[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    next[0] = i;
                }
            }
            return next[0] != null;
        });
        T t = Robolectric.buildActivity(cls, next[0]).setup().get();
        idle();
        return t;
    }

    /** Launcher → consent → address of the gateway → Connect → the login screen. */
    static LoginActivity toLogin(GatewayServer gw) throws Exception {
        VpnAddrActivity a = consented();
        connect(a, HOST, String.valueOf(gw.port()));
        return follow(a, LoginActivity.class);
    }

    /** Types the credentials on the login screen and presses the login button. */
    static void login(LoginActivity l, String user, String password) {
        type(l, R.id.login_user, user);
        type(l, R.id.login_password, password);
        l.findViewById(R.id.login_button).performClick();
    }

    static void check(Activity a, int id, boolean on) {
        CheckBox box = (CheckBox) a.findViewById(id);
        if (box.isChecked() != on) {
            box.performClick();
        }
    }

    /** The latest dialog if it is showing, else null. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static String dialogText() {
        Dialog d = dialog();
        return d == null ? "" : texts(d.getWindow().getDecorView()).toString();
    }

    static void waitForDialog(String text) throws Exception {
        waitFor("a dialog with " + text, () -> dialogText().contains(text));
    }

    static void click(Dialog d, int which) {
        assertNotNull("no dialog", d);
        Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which);
        b.performClick();
        idle();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Runs a gateway call off the main thread (the app refuses network on it) and returns its result. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            return ex.submit(call).get(30, TimeUnit.SECONDS);
        } finally {
            ex.shutdown();
        }
    }

    /**
     * A port where no gateway answers: every connection is dropped at once. (The port stays held,
     * so no other server on this machine can take it while the test runs.)
     */
    public static ServerSocket deadGateway() throws Exception {
        ServerSocket s = new ServerSocket(0);
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    s.accept().close();
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return s;
    }
}
