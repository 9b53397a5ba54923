package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Change the password — forced (initial password), expiring, and voluntary from the More tab. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    private static final String POLICY = "密码长度范围[8-32]\n新旧密码是否允许相同[不允许]\n必须至少包含1个数字，1个大写字母，1个小写字母";
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    private static void change(ChangePassActivity c, String old, String fresh) {
        AppPath.type(c, R.id.change_pass_old, old);
        AppPath.type(c, R.id.change_pass_new, fresh);
        AppPath.type(c, R.id.change_pass_confirm, fresh);
        c.findViewById(R.id.change_pass_submit).performClick();
        AppPath.idle();
    }

    @Test
    public void initialPasswordMustBeChangedWithinThePolicy() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, "carol", "Carol@2024");
        ChangePassActivity c = AppPath.follow(l, ChangePassActivity.class);
        assertEquals(POLICY, ((TextView) c.findViewById(R.id.change_pass_tip)).getText().toString());

        // no capital letter: refused by the client with the policy, nothing sent
        change(c, "Carol@2024", "carol@2025");
        assertTrue(AppPath.dialogText(), AppPath.dialogText().contains(POLICY));
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowDialog.reset();
        change(c, "Carol@2024", "Carol@2024");   // the same password again is against the policy too
        assertTrue(AppPath.dialogText().contains(POLICY));
        assertFalse(gw.log().toString(), gw.log().toString().contains("sac_password_set"));

        change(c, "Carol@2024", "Carol@2025");
        AppPath.waitFor("the change", c::isFinishing);
        assertTrue(gw.log().contains("password changed user=carol"));

        AppPath.login(l, "carol", "Carol@2025");
        AppPath.follow(l, MainPageActivity.class);
    }

    /** Henry's login, whose password expires in a few days: the screen asks whether to change it. */
    private LoginActivity expiringPasswordPrompt() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, "henry", "Henry@2024");
        AppPath.waitForDialog("帐号密码即将过期，是否修改?");
        return l;
    }

    @Test
    public void expiringPasswordChangedOnRequest() throws Exception {
        LoginActivity l = expiringPasswordPrompt();
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_POSITIVE);   // 修改密码
        ChangePassActivity c = AppPath.follow(l, ChangePassActivity.class);
        change(c, "Henry@2024", "Henry@2025");
        AppPath.waitFor("the change", c::isFinishing);

        ShadowDialog.reset();
        AppPath.login(l, "henry", "Henry@2025");
        AppPath.follow(l, MainPageActivity.class);   // no warning any more
    }

    @Test
    public void expiringPasswordKeptForNowOpensTheUsersMainPage() throws Exception {
        LoginActivity l = expiringPasswordPrompt();
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_NEGATIVE);   // 继续使用
        UserDataTest.waitForServices(AppPath.follow(l, MainPageActivity.class), "办公门户");
        assertTrue(gw.log().toString(), gw.log().contains("PMSG sac_get_userdata -> errcode=0"));
    }

    @Test
    public void voluntaryChangeFromTheMoreTabChecksTheOldPassword() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, "alice", "Alice@2024");
        MainPageActivity m = AppPath.follow(l, MainPageActivity.class);
        m.findViewById(R.id.main_btn_tab_other).performClick();
        AppPath.idle();
        m.findViewById(R.id.setting_linear_change_passwd).performClick();
        ChangePassActivity c = AppPath.follow(m, ChangePassActivity.class);

        change(c, "not-my-password", "Alice@2025");
        AppPath.waitFor("the gateway's refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("验证旧密码失败"));
        assertFalse(c.isFinishing());

        change(c, "Alice@2024", "Alice@2025");
        AppPath.waitFor("the change", c::isFinishing);
        assertTrue(gw.log().contains("password changed user=alice"));
    }
}
