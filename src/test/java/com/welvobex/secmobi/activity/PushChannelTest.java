package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.secmobi.model.MqttService;
import com.welvobex.secmobi.utils.VpnClientUtil;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.security.Permission;

/**
 * The MQTT push channel to the gateway, started on the login screen, a pushed message shown,
 * closed when the app exits; and the connection state in the status bar.
 */
@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {
    private GatewayServer gw;

    @Before
    public void freshProcess() {
        VpnClientUtil.setVpnLoginSuccessful(false);   // a static an earlier test's login set
        VpnClientUtil.setVpnLoginProcessing(false);
    }

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    /** The app ends itself with System.exit on exit; this stops it there (SecurityException). */
    @SuppressWarnings("removal")
    private static void exitTrapped(Runnable r) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            r.run();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    private static String notificationText(int id) {
        ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        Notification n = nm.getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void pushChannelConnectsShowsAMessageAndClosesOnExit() throws Exception {
        gw = AppPath.gateway();
        // the device id (the push topic) comes from ANDROID_ID on a device without IMEI and MAC
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<VpnAddrActivity> first = Robolectric.buildActivity(VpnAddrActivity.class).setup();
        VpnAddrActivity a = first.get();
        AppPath.idle();
        AppPath.click(AppPath.dialog(), android.app.AlertDialog.BUTTON_NEGATIVE);   // privacy consent
        assertEquals(a.getString(R.string.notification_offline), notificationText(100));
        AppPath.connect(a, AppPath.HOST, String.valueOf(gw.port()));
        LoginActivity l = AppPath.follow(a, LoginActivity.class);

        Intent[] started = new Intent[1];
        AppPath.waitFor("MqttService started", () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(MqttService.class.getName())) started[0] = i;
            }
            return started[0] != null;
        });
        ServiceController<MqttService> mqtt = Robolectric.buildService(MqttService.class, started[0]).create().startCommand(0, 1);
        AppPath.waitFor("the subscription", () -> gw.log().toString().contains("MQTT subscribe client="));
        String subscribed = null;
        for (String line : gw.log()) if (line.startsWith("MQTT subscribe client=")) subscribed = line;
        String device = subscribed.substring("MQTT subscribe client=".length(), subscribed.indexOf(' ', 22));
        assertEquals("MQTT subscribe client=" + device + " topic=" + device, subscribed);

        AppPath.login(l, "alice", "Alice@2024");
        AppPath.follow(l, MainPageActivity.class);
        assertEquals(a.getString(R.string.notification_connected), notificationText(100));
        assertEquals(1, gw.publish(device, "今晚 22:00 网关维护"));
        AppPath.waitFor("the pushed message", () -> "今晚 22:00 网关维护".equals(notificationText(131)));

        exitTrapped(() -> first.pause().stop().destroy());   // the user leaves the first screen: the app exits
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(MqttService.class.getName(), stopped.getComponent().getClassName());
        mqtt.destroy();
        AppPath.waitFor("the disconnect", () -> gw.log().contains("MQTT disconnect client=" + device));
        assertNull(notificationText(100));
        assertTrue(a.getSharedPreferences("mqtt_config", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
