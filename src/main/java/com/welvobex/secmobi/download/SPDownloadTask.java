/*
 * Downloads one item's remote file to local storage with resume, retry and pause support,
 * reporting progress and state through SPDownloadManager. execute() runs on the caller's thread
 * and calls executeOnce() for each attempt; executeOnce() opens the HTTP stream, creates the local
 * file when the item has none, and pulls blocks through readBlock(). stop() may be called from
 * another thread: it clears mRunning and closes the stream, so the blocked read ends and the
 * attempt is recorded as paused rather than failed. The item's downstat values used here are 1
 * downloading, 2 paused, 4 failed and 11 done.
 */
package com.welvobex.secmobi.download;

import android.content.Context;
import android.text.TextUtils;

import com.welvobex.sslvpn.development.utils.Util;
import com.mobile.emm.base.util.UriUtils;
import com.garvira.PLog;
import com.garvira.comm.net.SPHttpClient;
import com.garvira.comm.net.SPHttpResponse;
import com.garvira.comm.utils.SPFileUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class SPDownloadTask {

	private DownItem mItem;
	private SPHttpResponse mHttpRsp = null;
	/**
	 * Bytes already in the local file; it is both the write offset for the next block and the
	 * numerator of the progress percentage.
	 */
	private long mRecvTotal;
	private String mErrorMessage;

	/**
	 * Shared between the download thread and whichever thread calls stop(); every loop and catch
	 * block checks it to tell a user stop from a real error.
	 */
	private AtomicBoolean mRunning = new AtomicBoolean();
	private Context mContext;

    public SPDownloadTask(Context context, DownItem item) {
        mContext = context;
        mItem = item;
    }

	public DownItem item() {
		return mItem;
	}

	public void stop() { // stop 这个过程必须是 异步的，且多次stop没问题的
		mRunning.set(false);
		new Thread() {
		    @Override
		    public void run() {
		        release();
		    }
		}.start();

	}

	public void execute() {
		mRunning.set(true);

		mItem.downstat = 1; // 下载中
        SPDownloadManager.updateProgressOrState(mContext, mItem.name, mItem.id, -1, mItem.downstat, "");

		// Retries only while the last attempt ended in state 4 and the task is still running:
		// tryTimes goes 3→2→1→0→-1, so there are at most four attempts, with a one-second sleep
		// before each attempt after the first.
		for (int tryTimes = 3;; ) {
			SPDownloadManager.LOG.v("SPDownloadTask.execute tryTimes=%d", tryTimes);
			if (tryTimes < 3)
			    try { Thread.sleep(1000); } catch (Exception e) { }

			// Closes any stream left by the previous attempt before a new connection replaces
			// mHttpRsp.
			release();
			if (mRunning.get()) {
				executeOnce();
			}

			// 失败时重试
			if (!(--tryTimes >= 0
					&& mRunning.get()
					&& mItem.downstat == 4))
				break;
		}

		SPDownloadManager.updateProgressOrState(mContext, mItem.name, mItem.id, -1, mItem.downstat, mErrorMessage);
		release();
	}

	private void executeOnce() {

		// Resumes from the current local file length, but only when the expected size is known;
		// with an unknown size every attempt starts at 0.
		mRecvTotal = 0;
		if (mItem.filesize > 0 && !TextUtils.isEmpty(mItem.path_local)) {
			File localFile = UriUtils.newFile(mItem.path_local);
			if (localFile.exists()) {
				mRecvTotal = localFile.length();
			}
		}

		SPDownloadManager.LOG.v("Download URL: %s", mItem.url_media);
		mHttpRsp = SPHttpClient.download(mItem.url_media, 0, mRecvTotal, mItem.filesize);

		if (mHttpRsp == null || mHttpRsp.conn == null) {
			mItem.downstat = 4;
		} else {
			try {
				SPDownloadManager.LOG.v("url='%s', filesize=%d"
						          , mItem.url_media
						          , mHttpRsp.contentLength);
				// First download of this item: the name comes from the response's filename, or
				// else from the last URL path segment, and the new path, name and size are saved
				// so that later attempts resume into the same file.
				if (TextUtils.isEmpty(mItem.path_local)) { // 本地文件不存在, 尝试创建
					String name = mHttpRsp.filename;
					if (TextUtils.isEmpty(name)) {
						String urlmedia = Util.getUTF8String(mItem.url_media);
						name = urlmedia.substring(urlmedia.lastIndexOf("/") + 1);
					}
					name = name.replace('\'', '-');
					mItem.path_local = createLocalFile(name);
					mItem.name = mItem.path_local.substring(
							mItem.path_local.lastIndexOf("/") + 1);
					mItem.filesize = Math.max(0, mHttpRsp.contentLength);
					SPDownloadManager.update(mContext, mItem);// 本次下载的编号，名称，地址需要更新保存一下
				}

				if (SPFileUtil.isFileValid(mItem.path_local)) {
					throw new IllegalArgumentException();
				}
				File localFile = UriUtils.newFile(mItem.path_local);

				// Without a known size, a partial file can't be checked for completeness, so it is
				// truncated and the download restarts from byte 0.
				if (mItem.filesize < 1) { // 无法获知文件大小, 清空重来
					localFile.delete();
					localFile.createNewFile();
					mRecvTotal = 0;
				}

				byte[] bytes = new byte[1024 * 100]; // 缓存设为100K
				InputStream is = mHttpRsp.conn.getInputStream();
				while (mRunning.get() && readBlock(is, localFile, bytes));
				// The loop also ends when stop() cleared mRunning between blocks; a state still at
				// 1 then becomes paused.
				if (!mRunning.get() && mItem.downstat == 1) {
					mItem.downstat = 2; // 暂停
				}

			} catch (Exception e) {
				// stop() closing the stream usually makes the read throw, so an exception after
				// mRunning was cleared counts as a pause and does not trigger a retry.
				if (mRunning.get()) {
					SPDownloadManager.LOG.i(e);

					mItem.downstat = 4; // 失败
				} else {
					mItem.downstat = 2; // 暂停
				}
			}
		}
	}

	/**
	 *将下载好的数据写入文件
	 * @param is 远程获取到的文件流
	 * @param localFile 本地数据存储文件
	 * @param bytes 缓存区 (1024 * 100)
	 * @return 写完结束返回false, 没写完返回true
     * @throws Exception
     */

	private boolean readBlock(InputStream is, File localFile, byte[] bytes)
			throws Exception {

		// Each block opens the file in "rwd" mode, seeks to mRecvTotal and writes there, so
		// resumed data lands after the bytes already on disk. A read of 0 changes nothing and
		// keeps the loop going.
		int readBytes = is.read(bytes);
		if (readBytes > 0) {

			RandomAccessFile raf = new RandomAccessFile(localFile, "rwd");
			raf.seek(mRecvTotal);
			raf.write(bytes, 0, readBytes);
			raf.close();

			mRecvTotal += readBytes;
			if (mItem.filesize > 0) {
				if (mRecvTotal >= mItem.filesize) {
					mItem.progress = 100;
					mItem.downstat = 11; // 完成
					SPDownloadManager.updateProgressOrState(mContext, mItem.name, mItem.id, mItem.progress, mItem.downstat, "");

				} else {
					// Percent of the known size, e.g. 500 of 2000 bytes gives 25; an update is
					// sent only when the whole percent changes, which limits how often the manager
					// is called.
					int progress = mItem.filesize > 0 ? (int) (mRecvTotal * 100 / mItem.filesize & 0x000000FF) : 0;
					if (progress != mItem.progress) {
						mItem.progress = progress;
						SPDownloadManager.updateProgressOrState(mContext, mItem.name, mItem.id, mItem.progress, -1, "");
					}
				}
			}

		} else if (readBytes == -1) {

			// End of stream counts as complete when the size was unknown or fully received; a
			// short stream, e.g. 1500 of 2000 bytes, sets state 4 so that execute() retries.
			if (mItem.filesize < 1 || mRecvTotal >= mItem.filesize) {
				mItem.progress = 100;
				mItem.downstat = 11;
				SPDownloadManager.updateProgressOrState(mContext, mItem.name, mItem.id, mItem.progress, mItem.downstat, "");
			} else {
				mItem.downstat = 4;
			}
		}

		// Only state 1 keeps the read loop in executeOnce() going; reaching 11 or 4 stops it.
		return mItem.downstat == 1;
	}

	private void release() {
		// Only closes the response's input stream; errors are logged and not rethrown, because
		// stop() and execute() both call this at any time.
		if (mHttpRsp != null && mHttpRsp.conn != null) {
			try {
                mHttpRsp.conn.getInputStream().close();
			} catch (Exception e) {
			    SPDownloadManager.LOG.v(e);
			}
		}
	}

	private String createLocalFile(String name) throws Exception {
	    String path;
        String root, extend;
        // Removes any directory part from the name, and turns a bare "." or ".." into hyphens so
        // the path can't point at the download folder or its parent.
        name = name.substring(name.lastIndexOf('/') + 1);
        if (".".equals(name) || "..".equals(name)) {
            name = name.replace('.', '-');
        }
        // Splits at the last dot so a counter can go before the extension: "report.pdf" gives root
        // ".../report" and extension ".pdf".
        int idx = name.lastIndexOf(".");
        if (idx == -1) {
            root = SPFileUtil.getSdCardPath() + "/SecWorldDownloads/" + name;
            extend = "";
        } else {
            root = SPFileUtil.getSdCardPath() + "/SecWorldDownloads/" + name.substring(0, idx);
            extend = name.substring(idx);
        }

        path = root + extend;
        try {
            if (SPFileUtil.isFileValid(path)) {
                throw new IllegalArgumentException();
            }

            // 文件已存在时追加序号
            for (int i = 0; UriUtils.newFile(path).exists();) {
                path = String.format(Locale.getDefault(), "%s_%d%s", root, ++i, extend);
            }

            if (SPFileUtil.isFileValid(path)) {
                throw new IllegalArgumentException();
            }

            SPDownloadManager.LOG.v("SPDownloadTask.createLocalFile: %s", path);
            // 新建路径对应的文件夹和文件
            UriUtils.newFile(path).getParentFile().mkdirs();
            UriUtils.newFile(path).createNewFile();
        }catch (Exception e){
            PLog.e("createLocalFile args error : "+e.toString());
        }
		return path;
	}

}
