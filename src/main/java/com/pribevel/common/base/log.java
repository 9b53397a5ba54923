package com.pribevel.common.base;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.emm.base.util.UriUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import timber.log.Timber;

/**
 * Static front for Timber, plus the log paths. The path fields stay empty until init() runs.
 */
public class log {

    static public final String TAG = "log";

    static public String javaLogPath = "";
    static public String javaLogName = "";
    static public String exportLogPrefix = "";

    static public String logDir = "";

    static public void v(String message, Object... args) {
        Timber.v(message, args);
    }

    static public void d(String message, Object... args) {
        Timber.d(message, args);
    }

    static public void i(String message, Object... args) {
        Timber.i(message, args);
    }

    static public void w(String message, Object... args) {
        Timber.w(message, args);
    }

    static public void e(String message, Object... args) {
        Timber.e(message, args);
    }

    /**
     * The export prefix becomes app "-" module "-log-", for example "a-vpn-log-". With an empty
     * module it is "a-log-".
     */
    static public void init(String app, String module, String header, Context context) {
        StringBuffer sb = new StringBuffer();
        sb.append(app);
        sb.append("-");

        if (!TextUtils.isEmpty(module)) {
            sb.append(module);
            sb.append("-log-");
        } else {
            sb.append("log-");
        }

        exportLogPrefix = sb.toString();

        logDir = appLogDir(context);

        File javaLogFileDir = UriUtils.newFile(logDir);
        if (!javaLogFileDir.exists()) {
            javaLogFileDir.mkdirs();
            Timber.i("create javaLogFileDir %s", logDir);
        }

        // There is no separator, so app "demo" gives "demoapp.log".
        javaLogName = app + "app.log";
        javaLogPath = logDir + "/" + javaLogName;

        try {
            File logFile = UriUtils.newFile(javaLogPath);
            long logFileSize = 0;
            if (!logFile.exists()) {
                logFile.createNewFile();
            } else {
                logFileSize = logFile.length();
            }
            // The division is done on integers before the cast, so 1500 bytes logs as 1.0 KB.
            Timber.i("log size is " + ((float)(logFileSize / 1024)) + " KB");

            // Above 524288 bytes the file is renamed to ".1" and a new empty file is started.
            if (logFileSize> 1024*512) {
                // roll new file
                Timber.i("scroll log file to " + javaLogPath + ".1");
                logFile.renameTo(UriUtils.newFile(javaLogPath + ".1"));
                logFile.createNewFile();
                logFileSize = 0;
            }

            // The header goes only into a new or empty file.
            if (logFileSize == 0) {
                FileWriter fw = UriUtils.newFileWriter(logFile);
                fw.write(header);
                fw.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }



    /**
     * Sibling of the external files directory, for example ".../pkg/files" becomes ".../pkg/logs".
     */
    static public String appLogDir(Context context) {
        String dir = context.getExternalFilesDir(null).getAbsolutePath();
        dir = dir.substring(0, dir.lastIndexOf('/')) + "/logs";
        return dir;
    }

}
