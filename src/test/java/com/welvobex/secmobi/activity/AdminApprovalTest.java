package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvobex.gateway.GatewayServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A login that waits for the administrator's approval (SMSAuzFlag). */
@RunWith(RobolectricTestRunner.class)
public class AdminApprovalTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    private LoginActivity waitingForApproval() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, "grace", "Grace@2024");
        AppPath.waitForDialog("等待中");
        AppPath.waitFor("a poll while waiting", () -> gw.log().contains("TLV 0x0200020D -> result=0x200043E"));
        assertNull(shadowOf(l).getNextStartedActivity());
        return l;
    }

    @Test
    public void mainPageOpensOnceTheAdministratorApproves() throws Exception {
        LoginActivity l = waitingForApproval();
        gw.approve("grace");
        AppPath.follow(l, MainPageActivity.class);
    }

    @Test
    public void waitingEndsAfterThreeMinutesAndTheNextLoginWaitsAgain() throws Exception {
        LoginActivity l = waitingForApproval();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        AppPath.waitForDialog("等待管理员审批超时！");
        gw.approve("grace");   // too late: the screen no longer polls
        Thread.sleep(1500);
        AppPath.idle();
        assertNull(shadowOf(l).getNextStartedActivity());

        long polls = gw.log().stream().filter(s -> s.equals("TLV 0x0200020D -> result=0x200043E")).count();
        AppPath.login(l, "grace", "Grace@2024");
        AppPath.waitForDialog("等待中");
        AppPath.waitFor("a poll of the second wait",
                () -> gw.log().stream().filter(s -> s.equals("TLV 0x0200020D -> result=0x200043E")).count() > polls);
        gw.approve("grace");
        AppPath.follow(l, MainPageActivity.class);
    }
}
