/*
 * Writes uncaught exceptions to a text file on external storage, then hands each one on to the
 * default handler that was set when the single instance was built. instance() creates that object
 * once, and the constructor fixes the file path. On each crash the file is started again with a
 * header of device details if it is missing or larger than 2 MiB. A separator, a timestamp and the
 * stack traces are then appended to it.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.os.Build;

import com.mobile.emm.base.util.UriUtils;
import com.garvira.PLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SPErrorHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Only minutes are kept, so two crashes within the same minute get the same stamp.
     */
    private static SimpleDateFormat FMT_DATETIME =
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    /**
     * This is read while the instance is being built, so it holds the handler that was the default
     * before this one could be installed.
     */
    private Thread.UncaughtExceptionHandler mPrevExpHdr =
            Thread.getDefaultUncaughtExceptionHandler();
    private static SPErrorHandler _instance = null;
    private String mErrorFile = null;

    /**
     * Creates the object on the first call, and every later call returns that same object.
     */
    public static SPErrorHandler instance() {
        if (_instance == null) {
            _instance = new SPErrorHandler();
        }
        return _instance;
    }

    public static void commitError(Context context, String prename, String fileData) {
        File fError = UriUtils.newFile(SPFileUtil.getSdCardPath() + "/sp_error.txt");
        if (!fError.exists()) {
            return;
        }
    }

    private SPErrorHandler() {
        this.mErrorFile = SPFileUtil.getSdCardPath() + "/sp_error.txt";
        PLog.i("SPErrorHandler:" + this.mErrorFile);
    }

    public void uncaughtException(Thread t, Throwable ex) {
        try {
            File fError = UriUtils.newFile(this.mErrorFile);
            // 2097152 bytes is 2 MiB, so a file over that size is thrown away and rebuilt with a
            // fresh device header, which keeps the log bounded.
            if (!fError.exists() || (fError.length() > 2097152)) {
                fError.delete();
                // Creates any missing parent directories, so that createNewFile can succeed on a
                // new storage path.
                fError.getParentFile().mkdirs();
                fError.createNewFile();
                String m_display = Build.DISPLAY;
                String m_product = Build.PRODUCT;
                String m_model = Build.MODEL;
                String m_device = Build.DEVICE;
                String m_manufacturer = Build.MANUFACTURER;
                int m_version = Build.VERSION.SDK_INT;
                FileWriter fwBinding = UriUtils.newFileWriter(fError);
                String sBddv = "\nDISPLAY=" + m_display + "\nPRODUCT=" + m_product + "\nMODEL="
                        + m_model + "\nDEVICE=" + m_device + "\nMANUFACTURER=" + m_manufacturer
                        + "\nVERSION=" + m_version;
                fwBinding.write(sBddv);
                fwBinding.close();
            }

            // Opens in append mode (true), so each entry lands after the header and after earlier
            // crashes.
            PrintWriter printWriter = new PrintWriter(
                    new BufferedWriter(UriUtils.newFileWriter(this.mErrorFile, true)));
            printWriter.println("\n\n  ----===================----- ");
            printWriter.println(FMT_DATETIME.format(new Date()));
            ex.printStackTrace(printWriter);
            if (ex.getCause() != null) {
                ex.getCause().printStackTrace(printWriter);
            }
            printWriter.close();
        } catch (Throwable tex) {// ignore
        }
        // Passes the same thread and throwable on, so the earlier handler still handles the crash
        // after logging.
        if (mPrevExpHdr != null) {
            mPrevExpHdr.uncaughtException(t, ex);
        }
    }

}
