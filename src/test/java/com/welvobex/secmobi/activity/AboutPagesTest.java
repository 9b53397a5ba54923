package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.activity.HelpActivity;
import com.welvobex.sslvpn.development.activity.VersionActivity;
import com.welvobex.sslvpn.development.tool.PublicData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The More tab's about page (VersionActivity), statements (the asset pages in a dialog), QR
 * code page (TwoDimensionCodeActivity, fetched once a session from the gateway), and the login
 * screen's help (HelpActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class AboutPagesTest {
    private GatewayServer gw;

    @Before
    public void freshProcess() {
        PublicData.userDataRsp = null;
        TwoDimensionCodeActivity.TwoDimensionCodeBtimap = null;
    }

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    private MainPageActivity moreTab() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        l.findViewById(R.id.helpButton).performClick();   // hidden in this build; its listener opens help
        AppPath.follow(l, HelpActivity.class);
        AppPath.login(l, "alice", "Alice@2024");
        MainPageActivity m = AppPath.follow(l, MainPageActivity.class);
        AppPath.waitFor("the user data", () -> gw.log().contains("PMSG sac_get_userdata -> errcode=0"));
        m.findViewById(R.id.main_btn_tab_other).performClick();
        AppPath.idle();
        while (shadowOf(m).getNextStartedActivity() != null) {
            // screens the main page opened before
        }
        return m;
    }

    /** The statement dialog shows the asset page under its title, without the page's marker line. */
    private static void statement(String title, String text, String marker) {
        String shown = AppPath.dialogText();
        assertTrue(shown, shown.contains(title) && shown.contains(text) && !shown.contains(marker));
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_NEGATIVE);   // "我已阅读"
    }

    @Test
    public void aboutStatementsAndQrCodeFromTheMoreTab() throws Exception {
        MainPageActivity m = moreTab();

        m.findViewById(R.id.more_about).performClick();
        VersionActivity v = AppPath.follow(m, VersionActivity.class);
        assertEquals(v.getString(R.string.app_name), ((TextView) v.findViewById(R.id.version_app_name)).getText().toString());
        assertEquals("版本：v795 (795)", ((TextView) v.findViewById(R.id.version_text)).getText().toString());

        TextView links = (TextView) m.findViewById(R.id.tv_about_secrecy_content);
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.getText().length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        Spanned text = (Spanned) links.getText();
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        spans[0].onClick(links);
        statement("隐私政策", "本政策说明客户端收集哪些信息", "PRIVACY_POLICY_HTML");
        spans[1].onClick(links);
        statement("用户许可协议", "许可范围", "USER_LICENSE_AGREE_HTML");
        m.findViewById(R.id.personal_info_collection_list_layout).performClick();
        statement("个人信息收集清单", "", "PERSONAL_INFO_COLLECTION_LIST_HTML");
        m.findViewById(R.id.third_party_share_info_list_layout).performClick();
        statement("个人信息第三方共享清单", "", "THIRD_PARTY_SHARE_INFO_LIST_HTML");

        m.findViewById(R.id.dimension_code_linear).performClick();
        TwoDimensionCodeActivity q = AppPath.follow(m, TwoDimensionCodeActivity.class);
        AppPath.waitFor("the QR code", () -> ((ImageView) q.findViewById(R.id.two_dimension_code_image)).getDrawable() != null);
        assertEquals(View.GONE, q.findViewById(R.id.two_dimension_code_empty).getVisibility());
        // a second visit shows the code fetched before, even with the gateway gone
        gw.stop();
        m.findViewById(R.id.dimension_code_linear).performClick();
        TwoDimensionCodeActivity again = AppPath.follow(m, TwoDimensionCodeActivity.class);
        assertNotNull(((ImageView) again.findViewById(R.id.two_dimension_code_image)).getDrawable());
    }

    @Test
    public void qrCodePageWithoutTheGatewayShowsItsEmptyText() throws Exception {
        MainPageActivity m = moreTab();
        gw.stop();
        m.findViewById(R.id.dimension_code_linear).performClick();
        TwoDimensionCodeActivity q = AppPath.follow(m, TwoDimensionCodeActivity.class);
        AppPath.waitFor("the empty text", () -> q.findViewById(R.id.two_dimension_code_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, q.findViewById(R.id.two_dimension_code_image).getVisibility());
        assertFalse(q.isFinishing());
    }
}
