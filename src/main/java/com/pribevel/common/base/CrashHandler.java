package com.pribevel.common.base;

import android.content.Context;
import android.text.TextUtils;

import com.pribevel.common.utils.TimeUtil;
import com.mobile.emm.base.util.UriUtils;
import com.garvira.comm.utils.SPFileUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import xcrash.ICrashCallback;
import xcrash.XCrash;

/**
 * Writes Java uncaught exceptions and xCrash crash logs into log.javaLogPath, then ends the
 * process with status 0.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final boolean XCRASH_ENABLE = true;

    public static CrashHandler instance;

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }

        return instance;
    }

    /**
     * Tombstones go to the "tombstones" external files directory, with at most 3 Java and 3 native
     * logs kept.
     */
    public void setDefault(Context context) {
        String dir = context.getExternalFilesDir("tombstones").getAbsolutePath();
        XCrash.InitParameters initParameters = new XCrash.InitParameters();
        initParameters.setJavaLogCountMax(3);
        initParameters.setJavaLogcatEventsLines(0);
        initParameters.setJavaLogcatMainLines(0);
        initParameters.setJavaLogcatSystemLines(0);

        initParameters.setNativeLogCountMax(3);
        initParameters.setNativeLogcatMainLines(0);
        initParameters.setNativeLogcatEventsLines(0);
        initParameters.setNativeLogcatEventsLines(0);

        initParameters.setLogDir(dir);
        initParameters.setJavaCallback(new ICrashCallback() {
            @Override
            public void onCrash(String logPath, String emergency) throws Exception {
                crashCallback(logPath);
            }
        });
        initParameters.setNativeCallback(new ICrashCallback() {
            @Override
            public void onCrash(String logPath, String emergency) throws Exception {
                crashCallback(logPath);
            }
        });

        // The code treats a return of 0 from XCrash.init as success.
        if (XCrash.init(context, initParameters) == 0) {
            log.d("xcrash init success");
        } else {
            log.e("xcrash init failed");
        }
    }

    /**
     * Appends the xCrash log to the Java log so a later export contains it. If LogReleaseTree is
     * planted, the "flush" message makes it write its cached lines first.
     */
    private void crashCallback(String crashLogFile) {
        log.i("flush");

        SPFileUtil.appendFile(log.javaLogPath, SPFileUtil.readFile(crashLogFile));

        System.exit(0);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Thread th = null;
        Throwable cause = e != null ? e.getCause() : null;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Appends the stack trace of e, then of each cause in turn, until the chain ends.
        while (e != null) {
            e.printStackTrace(pw);
            e = cause;
            cause = cause != null ? cause.getCause() : null;
        }
        log.e("app crashed with uncaughtException\n======================================\n" + sw.toString()
                + "======================================\n");

        // Writes straight to the file rather than through Timber, so the trace reaches disk
        // whatever the buffering.
        saveException(sw.toString());

        log.i("flush");
        // Exits here; no previously installed handler is called.
        System.exit(0);
    }


    private void saveException(String exception) {
        if (TextUtils.isEmpty(exception)) {
            return;
        }

        try {
            log.d("write exception to log file " + log.javaLogPath);
            FileWriter fw = UriUtils.newFileWriter(log.javaLogPath, true);
            fw.append("\n======================================\n" + TimeUtil.getCurrentTimeSSS() + "\n");
            fw.append(exception);
            fw.append("======================================\n\n");
            fw.close();
        } catch (IOException e) {
            log.e("get uncaughtException error!");
        }
    }
}
