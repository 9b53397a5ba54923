/*
 * Appends diagnostic text and stack traces to a debug_msg.txt file on external storage. Both
 * public methods are synchronized and share getOutput. getOutput writes a separator and a
 * timestamp header before each entry and returns a writer that the caller must close.
 */
package com.garvira.comm.utils;

import com.mobile.emm.base.util.UriUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SPDebugUtil {

    /**
     * The path is resolved on first use and then reused for the life of the process.
     */
    private static String _errorFile = null;

    private static final SimpleDateFormat FMT_DATETIME =
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public static synchronized void dumpError(Throwable throwable) {
        // Any failure opening or writing the file is swallowed, so logging never throws into the
        // caller.
        try {
            PrintWriter writer = getOutput();
            throwable.printStackTrace(writer);
            if (throwable.getCause() != null) {
                writer.println("\n---\n");
                throwable.getCause().printStackTrace(writer);
            }
            writer.close();
        } catch (Exception e) {

        }
    }

    public static synchronized void dumpMsg(String msg) {
        try {
            PrintWriter writer = getOutput();
            writer.println(msg);
            writer.close();
        } catch (Exception e) {

        }
    }

    private static PrintWriter getOutput() throws IOException {
        if (_errorFile == null) {
            _errorFile = SPFileUtil.getSdCardPath() + "/debug_msg.txt";
        }

        File f = UriUtils.newFile(_errorFile);
        long len = f.length();
        // Once the file grows past 10,000,000 bytes it is deleted, and the append writer below
        // starts a new file.
        if (len > 10 * 1000 * 1000L) {
            f.delete();
        }


        // Opened in append mode, so entries build up across calls until the size limit above is
        // reached.
        PrintWriter fos = new PrintWriter(new BufferedWriter(
                UriUtils.newFileWriter(_errorFile, true))
        );
        fos.println("\n\n -------------------------------- \n");
        fos.println(FMT_DATETIME.format(new Date()));
        return fos;
    }

}
