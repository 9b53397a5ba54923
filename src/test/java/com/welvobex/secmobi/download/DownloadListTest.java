package com.welvobex.secmobi.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garvira.comm.app.SPApplication;
import com.sun.net.httpserver.HttpServer;

import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

/**
 * J: the download list. A file the user downloads (app store, web page) is queued by
 * SPDownloadManager, run by SPDownloadWorker and shown by UserDownListActivity, where the user
 * pauses, resumes (from the bytes already on disk) and deletes it; a download cut off by the end
 * of the process goes back to waiting at the next start and is queued again.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {
    private static final int SIZE = 400 * 1024;
    private final byte[] file = new byte[SIZE];
    private HttpServer server;
    private volatile CountDownLatch gate; // when set, the full answer stops after 100 KB until released
    private volatile String lastRange;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SPApplication.setAppContext(context); // done by the gateway connect before any download
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // downloads go to the SD card
        for (int i = 0; i < SIZE; i++) {
            file[i] = (byte) (i * 31 + i / 1024);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dl/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            lastRange = range;
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
            exchange.sendResponseHeaders(range == null ? 200 : 206, SIZE - from);
            OutputStream out = exchange.getResponseBody();
            try {
                CountDownLatch hold = gate;
                if (from == 0 && hold != null) {
                    out.write(file, 0, 100 * 1024);
                    out.flush();
                    hold.await(20, TimeUnit.SECONDS);
                    from = 100 * 1024;
                }
                out.write(file, from, SIZE - from);
                out.close();
            } catch (Exception e) {
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        SPDownloadWorker.terminal();
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dl/" + name;
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private DownItem only() {
        List<DownItem> items = new DownloadDB(context).queryDownloadList();
        assertEquals(1, items.size());
        return items.get(0);
    }

    /** The row of the list showing this name, or null. */
    private static View row(UserDownListActivity screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.user_download_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (name.equals(((TextView) v.findViewById(R.id.user_down_item_pgmname)).getText().toString())) {
                return v;
            }
        }
        return null;
    }

    private static String stateShown(UserDownListActivity screen, String name) {
        View row = row(screen, name);
        return row == null ? null : ((TextView) row.findViewById(R.id.down_text_state)).getText().toString();
    }

    private static void clickButton(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isClickable()) {
            v.performClick();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                clickButton(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }

    @Test
    public void downloadIsPausedResumedFromItsBytesAndDeletedFromTheList() throws Exception {
        gate = new CountDownLatch(1);
        SPDownloadManager.add(context, url("report.bin"), false, null);
        final UserDownListActivity screen = Robolectric.buildActivity(UserDownListActivity.class).setup().get();
        waitFor("downloading row", () -> "下载中".equals(stateShown(screen, "report.bin")));

        row(screen, "report.bin").findViewById(R.id.img_control).performClick();
        gate.countDown();
        waitFor("paused", () -> only().downstat == 2 && "已暂停".equals(stateShown(screen, "report.bin")));
        DownItem paused = only();
        long kept = new File(paused.path_local).length();
        assertTrue("kept " + kept, kept > 0 && kept < SIZE);
        assertEquals(SIZE, paused.filesize);

        gate = null;
        row(screen, "report.bin").findViewById(R.id.img_control).performClick();
        waitFor("complete", () -> only().downstat == 11 && "".equals(stateShown(screen, "report.bin")));
        assertEquals("bytes=" + kept + "-" + SIZE, lastRange);
        File local = new File(only().path_local);
        assertTrue(local.getPath(), local.getPath().startsWith(Environment.getExternalStorageDirectory() + "/SecWorldDownloads/"));
        assertArrayEquals(file, Files.readAllBytes(local.toPath()));
        assertEquals(100, only().progress);

        // delete, answering "also delete the local file?" with 确定
        row(screen, "report.bin").findViewById(R.id.delete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        clickButton(ask.getWindow().getDecorView(), "确定");
        waitFor("list empty", () -> row(screen, "report.bin") == null);
        assertTrue(new DownloadDB(context).queryDownloadList().isEmpty());
        assertFalse(local.exists());
    }

    @Test
    public void interruptedDownloadWaitsAgainAtNextStartAndPausedOneStays() throws Exception {
        DownloadDB db = new DownloadDB(context);
        DownItem cut = new DownItem();
        cut.url_media = url("cut.bin");
        cut.downstat = 1; // the process ended while it ran
        db.insert(cut);
        DownItem paused = new DownItem();
        paused.url_media = url("paused.bin");
        paused.downstat = 2;
        db.insert(paused);

        new DownloadDB(context).initialize(); // GlobalApp.onCreate
        assertEquals(0, db.findById(cut.id).downstat);
        assertEquals(2, db.findById(paused.id).downstat);

        SPDownloadManager.recovery(context); // MainPageActivity.onCreate
        waitFor("cut download complete", () -> db.findById(cut.id).downstat == 11);
        assertArrayEquals(file, Files.readAllBytes(new File(db.findById(cut.id).path_local).toPath()));
        assertEquals(2, db.findById(paused.id).downstat);
        assertNull(db.findById(paused.id).path_local);
    }
}
