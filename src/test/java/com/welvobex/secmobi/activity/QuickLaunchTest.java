package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.secmobi.frag.HomeTabFrag;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.tool.PublicData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Quick launch: the home tab's grid of local apps (LocalAppGridView) gets an installed app
 * through LocalAppChoiceActivity, keeps it across visits, starts it on a tap and drops it when the
 * user unchecks it; an installed package without a launcher activity is never offered.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickLaunchTest {
    private static final String PKG = "com.corp.notes";
    private GatewayServer gw;

    @Before
    public void freshProcess() {
        PublicData.userDataRsp = null;
    }

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    private static void install(String pkg, String label, boolean launcher) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(p);
        if (launcher) {
            ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
            shadowOf(pm).addActivityIfNotPresent(main);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(main, f);
        }
    }

    private static List<String> tiles(GridView g) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            names.add(((TextView) g.getAdapter().getView(i, null, g).findViewById(R.id.icon_name)).getText().toString());
        }
        return names;
    }

    private static View tile(GridView g, String name) {
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            View v = g.getAdapter().getView(i, null, g);
            if (name.equals(((TextView) v.findViewById(R.id.icon_name)).getText().toString())) return v;
        }
        throw new AssertionError(name + " not in " + tiles(g));
    }

    private static void waitForTiles(GridView g, String... names) throws Exception {
        AppPath.waitFor("tiles " + Arrays.toString(names) + ", shown " + tiles(g),
                () -> tiles(g).equals(Arrays.asList(names)));
    }

    /** Home grid "添加/删除" → the choice screen (the main page covered meanwhile). */
    private static LocalAppChoiceActivity choose(ActivityController<MainPageActivity> c, GridView home) throws Exception {
        tile(home, c.get().getString(R.string.add_or_del)).findViewById(R.id.icon_pic).performClick();
        LocalAppChoiceActivity choice = AppPath.follow(c.get(), LocalAppChoiceActivity.class);
        c.pause().stop();
        return choice;
    }

    /** Tap the app in the choice grid, then 完成: back on the main page. */
    private static void toggleAndSave(ActivityController<MainPageActivity> c, LocalAppChoiceActivity choice) throws Exception {
        GridView g = (GridView) choice.findViewById(R.id.local_app_choice_grid);
        waitForTiles(g, "笔记");   // the launcher-less package is left out
        tile(g, "笔记").findViewById(R.id.icon_pic).performClick();
        choice.findViewById(R.id.local_app_choice_save).performClick();
        assertTrue(choice.isFinishing());
        c.restart().resume();
    }

    @Test
    public void chosenAppShowsOnTheHomeTabAndStarts() throws Exception {
        install(PKG, "笔记", true);
        install("com.corp.agent", "后台代理", false);
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, "alice", "Alice@2024");
        AppPath.waitFor("the main page", () -> shadowOf(l).peekNextStartedActivity() != null);
        ActivityController<MainPageActivity> c =
                Robolectric.buildActivity(MainPageActivity.class, shadowOf(l).getNextStartedActivity()).setup();
        UserDataTest.waitForServices(c.get(), "办公门户", "邮件系统", "内网全通", "远程桌面", "文件共享");
        String add = c.get().getString(R.string.add_or_del);
        GridView home = (GridView) c.get().findViewById(R.id.home_quick_grid);
        waitForTiles(home, add);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.home_quick_tip).getVisibility());

        toggleAndSave(c, choose(c, home));
        home = (GridView) c.get().findViewById(R.id.home_quick_grid);
        waitForTiles(home, "笔记", add);
        assertEquals(View.INVISIBLE, c.get().findViewById(R.id.home_quick_tip).getVisibility());

        while (shadowOf(c.get()).getNextStartedActivity() != null) ;   // the tunnel's consent and the like
        tile(home, "笔记").findViewById(R.id.icon_pic).performClick();
        Intent started = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(new ComponentName(PKG, PKG + ".MainActivity"), started.getComponent());

        // kept: the choice screen shows it checked; unchecking it takes it off the home tab
        LocalAppChoiceActivity choice = choose(c, home);
        GridView g = (GridView) choice.findViewById(R.id.local_app_choice_grid);
        waitForTiles(g, "笔记");
        assertTrue(tile(g, "笔记").findViewById(R.id.icon_quick_lanuch).isSelected());
        toggleAndSave(c, choice);
        assertFalse(c.get().getSharedPreferences(HomeTabFrag.QUICK_LAUNCH_PREFS, Context.MODE_PRIVATE).getBoolean(PKG, false));
        waitForTiles((GridView) c.get().findViewById(R.id.home_quick_grid), add);
    }
}
