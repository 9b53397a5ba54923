package com.welvobex.secmobi.activity;

import static com.welvobex.secmobi.activity.AppPath.click;
import static com.welvobex.secmobi.activity.AppPath.dialog;
import static com.welvobex.secmobi.activity.AppPath.dialogText;
import static com.welvobex.secmobi.activity.AppPath.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The first start — privacy consent with its two statements, the permission prompts, the address screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    @Test
    public void consentWithStatementsThenPermissionPromptsThenAddressScreen() {
        VpnAddrActivity a = Robolectric.buildActivity(VpnAddrActivity.class).setup().get();
        idle();
        Dialog consent = dialog();
        assertTrue(dialogText(), dialogText().contains("隐私政策与用户许可协议"));

        // the two statement links open the asset pages; "I have read" brings the consent back
        TextView content = (TextView) consent.findViewById(R.id.tv_content);
        Spanned spanned = (Spanned) content.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] pages = {"本政策说明客户端收集哪些信息", "在使用本SSL VPN客户端之前，请您仔细阅读本协议"};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(content);
            idle();
            assertTrue(dialogText(), dialogText().contains(pages[i]));
            click(dialog(), AlertDialog.BUTTON_NEGATIVE);   // 我已阅读
            assertEquals(consent, dialog());
        }

        click(consent, AlertDialog.BUTTON_NEGATIVE);   // 同意
        assertTrue(((android.widget.CheckBox) a.findViewById(R.id.checkBox_chose_secrecy)).isChecked());
        String[] prompts = {a.getString(R.string.request_devices_permission), a.getString(R.string.request_storage_permission)};
        String[] perms = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE};
        for (int i = 0; i < 2; i++) {
            assertTrue(dialogText(), dialogText().contains(prompts[i]));
            click(dialog(), AlertDialog.BUTTON_POSITIVE);   // 继续
            ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
            assertArrayEquals(new String[]{perms[i]}, req.requestedPermissions);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms[i]);
            // the system's answer, which also ends the request (Android takes one at a time)
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
            idle();
        }
        assertNull(dialogText(), dialog());

        // 扫码 asks for the camera first
        a.findViewById(R.id.qrcode_image).performClick();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        // the address screen now takes Connect: an empty address gets the screen's own message
        AppPath.type(a, R.id.portal_ip, "");
        a.findViewById(R.id.portal_connect_button).performClick();
        idle();
        assertTrue(dialogText(), dialogText().contains(a.getString(R.string.addrs_null)));
    }

    @Test
    public void refusedConsentKeepsConnectRefused() throws Exception {
        gw = AppPath.gateway();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        VpnAddrActivity a = Robolectric.buildActivity(VpnAddrActivity.class).setup().get();
        idle();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);   // 不同意
        assertNull(dialog());

        AppPath.connect(a, AppPath.HOST, String.valueOf(gw.port()));
        idle();
        Thread.sleep(300);
        idle();
        assertTrue(dialogText(), dialogText().contains("隐私政策与用户许可协议"));
        assertEquals(1, gw.log().size());   // only "listening": the app asked the gateway nothing
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
