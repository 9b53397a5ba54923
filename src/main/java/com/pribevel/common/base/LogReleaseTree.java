package com.pribevel.common.base;

import android.text.TextUtils;
import android.util.SparseArray;

import com.mobile.emm.base.util.UriUtils;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Caches formatted log lines and appends them to log.javaLogPath in batches.
 */
public class LogReleaseTree extends LogDebugTree {

    private static final int WRITE_MIN_SECOND = 3;
    private static final int CACHE_MAX_COUNT = 20;

    private SparseArray<String> saMessage = new SparseArray<>();
    private long recordTime = 0;
    private long currentTime = 0;

    /**
     * Sets currentTime, and sets recordTime on the first call; log() reads both right after
     * calling this.
     */
    private String getCurrentTime() {
        currentTime = System.currentTimeMillis();
        recordTime = recordTime == 0 ? currentTime : recordTime;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date date = new Date(currentTime);

        return sdf.format(date);
    }

    @Override
    protected synchronized void log(int priority, final String tag, String message, Throwable t) {
        String tagFormat = tag;
        if (TextUtils.isEmpty(tagFormat)) {
            tagFormat = getCustomTag();
        }
        // Keys run 0..size-1 with no gaps, which the get(i) loop below relies on.
        int index = saMessage.size();
        if (index == 0) {
            index = 0;
        }
        saMessage.put(index, getCurrentTime() + " " + tagFormat + ": " + message + "\n");

        // For example, 3500 ms since the last write gives 3.
        int second = (int) (currentTime - recordTime) / 1000;
        // Writes once 3 seconds have passed since the last write, the cache reaches 20 lines, or
        // the message contains "flush". Time is checked only when a message arrives.
        if (second < WRITE_MIN_SECOND && index < CACHE_MAX_COUNT - 1 && !message.contains("flush")) {
            return;
        }

        FileOutputStream fos = null;
        BufferedWriter bw = null;
        try {
            fos = UriUtils.newFileOutputStream(log.javaLogPath, true);
            bw = new BufferedWriter(new OutputStreamWriter(fos));

            for (int i = 0; i < saMessage.size(); i++) {
                bw.write(saMessage.get(i));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                    bw = null;
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                    fos = null;
                } catch (IOException ed) {
                    ed.printStackTrace();
                }
            }
        }
        // The cache is cleared even if the write failed, so those lines are not retried.
        saMessage.clear();
        recordTime = System.currentTimeMillis();
    }
}
