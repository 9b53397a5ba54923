/*
 * Downloads one URL to a file on a thread of its own and reports to a listener. execute starts a
 * thread that runs run(), which fetches through SPHttpClient.download, picks the target path, then
 * copies the body in chunks of up to 100 KiB via readBlock, writing each at offset recvBytes.
 * State and percentage changes pass through udpateState, which calls the listener on the worker
 * thread. cancel() from another thread clears running, sets STATE_CANCEL and closes the
 * connection; after that udpateState sends nothing.
 */
package com.garvira.comm.net;

import android.text.TextUtils;

import com.mobile.emm.base.util.UriUtils;
import com.garvira.PLog;
import com.garvira.comm.utils.SPFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Http(s)下载任务
 */
public class SPHttpDownloadTask implements Runnable {
    /**
     * The popup also uses these codes as Message.what values.
     */
    public final static int STATE_PROGRESS = 0;
    public final static int STATE_ERROR = 1;
    public final static int STATE_OVER = 2;
    public final static int STATE_CANCEL = 10;
    private SPHttpResponse httpRsp;
    private OnStateListener listener;

    /**
     * True only while run() executes; cancel() acts only in that window.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private AtomicInteger state = new AtomicInteger(STATE_PROGRESS);
    public String url;
    public String filepath;
    public long totalBytes;
    public long recvBytes;
    /**
     * -1 just before the body is read, then 0 to 100; the copy loop ends at 100.
     */
    public int progress;

    static public SPHttpDownloadTask execute(final String url, final String filepath, final OnStateListener listener) {
        return new SPHttpDownloadTask(url, filepath, listener).start();
    }

    private SPHttpDownloadTask(String url, String filepath, OnStateListener listener) {
        this.url = url;
        this.filepath = filepath;
        this.listener = listener;
    }

    public void cancel() {
        if (running.get() && progress < 100) {
            running.set(false);
            state.set(STATE_CANCEL);
            close();
        }
    }

    public int getState() {
        return state.get();
    }

    private SPHttpDownloadTask start() {
        new Thread(this).start();
        return this;
    }

    @Override
    public void run() {
        running.set(true);
        PLog.v("SPHttpDownload url=%s", url);
        httpRsp = SPHttpClient.download(url, 0, 0, 0);
        // A failed request reports STATE_ERROR with progress still 0.
        if (!httpRsp.isOK()) {
            udpateState(STATE_ERROR, progress);
        } else {
            boolean inFolder = true;
            // Without a path the server's filename goes under secdownloads on the SD card. A name
            // like "../x" that resolves outside that folder fails the check and leads to
            // STATE_ERROR.
            if (TextUtils.isEmpty(filepath)) {
                String folder = SPFileUtil.getSdCardPath() + "/secdownloads/";
                filepath = folder + httpRsp.filename;
                inFolder = isInsideFolder(folder, filepath);
            }
            totalBytes = httpRsp.contentLength;
            recvBytes = 0;
            progress = -1;
            // The state is already STATE_PROGRESS, so this takes the progress branch: -1 differs
            // from 0, progress becomes 0 and the listener hears it. Without it progress stays -1
            // and the loop below never runs.
            udpateState(STATE_PROGRESS, 0);
            try {
                if (!inFolder) {
                    throw new IOException("Invalid download file name: " + httpRsp.filename);
                }
                File download_file = UriUtils.newFile(filepath);
                // Any old file is removed so the new one starts empty.
                download_file.delete();
                download_file.getParentFile().mkdirs();
                download_file.createNewFile();
                InputStream is = httpRsp.conn.getInputStream();
                byte[] bytes = new byte[100 * 1024];
                // Stops on cancel, on reaching 100%, or when readBlock reports a stream that ended
                // short.
                while (running.get() && progress >= 0 && progress < 100) {
                    if (readBlock(is, download_file, bytes) == false) {
                        break;
                    }
                }
                // 100 means complete; a short stream while still running is an error; after cancel
                // nothing is reported.
                if (progress == 100) {
                    udpateState(STATE_OVER, 100); // 下载完成
                } else if (running.get()) {
                    udpateState(STATE_ERROR, progress); // 未下载完, 异常
                }
            } catch (Exception e) {
                PLog.i(e);
                udpateState(STATE_ERROR, progress); // 未下载完, 异常
            }
        }
        // Runs on every path; if cancel() already closed the connection, httpRsp is null and this
        // does nothing.
        close();
        running.set(false);
    }

    private static boolean isInsideFolder(String folder, String path) {
        try {
            // The trailing separator keeps a sibling like ".../secdownloads2/x" from matching
            // ".../secdownloads/"; if the path cannot be resolved, the check returns false.
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A state change notifies with the new state but leaves this.progress as is, so STATE_OVER
     * relies on progress having reached 100 already. Repeated progress values are not reported
     * again.
     */
    private void udpateState(int state, int progress) {
        if (this.state.get() != STATE_CANCEL) {
            if (this.state.get() != state) {
                this.state.set(state);
                if (listener != null) {
                    listener.onTaskState(this, state);
                }
            } else if (state == STATE_PROGRESS && this.progress != progress) {
                this.progress = progress;
                this.listener.onTaskState(this, STATE_PROGRESS);
            }
        }
    }

    /**
     * Each chunk reopens the file in "rwd" mode, which writes content synchronously, and writes at
     * recvBytes so chunks land in order.
     */
    private boolean readBlock(InputStream is, File download_file, byte[] bytes) throws Exception {
        int read = is.read(bytes);
        if (read > 0) {
            RandomAccessFile randomFile = new RandomAccessFile(download_file, "rwd");
            randomFile.seek(recvBytes);
            randomFile.write(bytes, 0, read);
            randomFile.close();

            recvBytes += read;
            if (totalBytes > 0) {
                if (recvBytes >= totalBytes) {
                    udpateState(SPHttpDownloadTask.STATE_PROGRESS, 100);
                } else {
                    // Integer percent of the bytes so far: 250,000 of 1,000,000 gives 25. This
                    // branch runs only below the total, so the value stays under 100.
                    udpateState(SPHttpDownloadTask.STATE_PROGRESS, totalBytes > 0 ? (0xFF & (int) (recvBytes * 100 / totalBytes)) : 0);
                }
            }
        } else if (read == -1) {
            if (totalBytes < 1 || recvBytes >= totalBytes) {
                udpateState(STATE_PROGRESS, 100);
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Errors while closing are ignored; clearing httpRsp makes later calls no-ops.
     */
    private void close() {
        if (httpRsp != null) {
            try {
                httpRsp.conn.getInputStream().close();
                httpRsp.conn.disconnect();
            } catch (Exception ex) {
            }
            httpRsp = null;
        }
    }

    /**
     * Called on the download thread, so implementations must move UI work elsewhere themselves.
     */
    public interface OnStateListener {
        void onTaskState(SPHttpDownloadTask task, int state);
    }
}
