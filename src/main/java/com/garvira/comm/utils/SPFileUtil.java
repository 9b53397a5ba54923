package com.garvira.comm.utils;

import android.content.Context;
import android.os.Environment;

import com.garvira.PLog;
import com.mobile.emm.base.util.UriUtils;
import com.pribevel.common.utils.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 存储路径与小文件读写; 读写失败只记日志, 不抛异常。
 */
public class SPFileUtil {

    /** 外置SD卡根目录, probeStorage 之后才有值; 没有外置卡时为 null */
    private static String sExtSdCardPath = null;
    private static boolean sStorageProbed = false;

    /**
     * 主外部存储根目录, 未挂载时为 null。
     */
    public static String getSdCardPath() {
        return FileUtil.getSdCardPath();
    }

    /**
     * 外置(可移除)SD卡根目录, 没有时返回 null。context 为 null 时只返回已探测到的结果。
     */
    public static String getExtSdCardPath(Context context) {
        if (!sStorageProbed && context != null) {
            probeStorage(context);
        }
        return sExtSdCardPath;
    }

    /**
     * 通过应用外部目录列表找可移除的存储卷, 如 /storage/1234-5678/Android/data/<pkg>/files → /storage/1234-5678。
     */
    public static void probeStorage(Context context) {
        String extPath = null;
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir == null || !Environment.isExternalStorageRemovable(dir)
                    || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int idx = path.indexOf("/Android/data");
            extPath = idx > 0 ? path.substring(0, idx) : path;
            break;
        }
        sExtSdCardPath = extPath;
        sStorageProbed = true;
        PLog.i("SPFileUtil.probeStorage: sdcard=%s, extsdcard=%s", getSdCardPath(), extPath);
    }

    /**
     * 读整个文件, 失败时返回空数组。
     */
    public static byte[] readFile(String path) {
        InputStream in = null;
        try {
            in = UriUtils.newFileInputStream(path);
            return readAll(in);
        } catch (Exception e) {
            PLog.w("SPFileUtil.readFile: " + path + ", " + e);
        } finally {
            close(in);
        }
        return new byte[0];
    }

    /**
     * 覆盖写, 目录不存在时创建。
     */
    public static void writeFile(String path, byte[] data) {
        write(path, data, false);
    }

    public static void appendFile(String path, byte[] data) {
        write(path, data, true);
    }

    public static void copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = UriUtils.newFileInputStream(src);
            out = UriUtils.newFileOutputStream(dst);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
        } catch (Exception e) {
            PLog.w("SPFileUtil.copyFile: " + src + " -> " + dst + ", " + e);
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * 规范化的绝对路径(解析 . .. 和符号链接); 空串原样返回。
     */
    public static String realpath(String path) {
        if (path == null || path.length() == 0) {
            return path;
        }
        File f = UriUtils.newFile(path);
        try {
            return f.getCanonicalPath();
        } catch (Exception e) {
            return f.getAbsolutePath();
        }
    }

    /**
     * 目录不存在时创建, 返回目录现在是否存在。
     */
    public static boolean checkDirExist(String dir) {
        File f = UriUtils.newFile(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f.isDirectory();
    }

    public static boolean getFileExist(String path) {
        return UriUtils.newFile(path).isFile();
    }

    /**
     * 文件不存在时创建空文件(连同目录), 返回文件现在是否存在。
     */
    public static boolean checkFileExist(String path) {
        File f = UriUtils.newFile(path);
        if (!f.exists()) {
            try {
                File parent = f.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                f.createNewFile();
            } catch (Exception e) {
                PLog.w("SPFileUtil.checkFileExist: " + path + ", " + e);
            }
        }
        return f.isFile();
    }

    /**
     * 路径为 null 或含 "../" 这类越出目录的片段时返回 true, 调用方据此拒绝该路径。
     */
    public static boolean isFileValid(String path) {
        return !UriUtils.isPathValid(path);
    }

    /**
     * 读 assets 下的文本(UTF-8), 不存在时返回 null。
     */
    public static String readAssetsText(Context context, String assetName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            return new String(readAll(in), "UTF-8");
        } catch (Exception e) {
            PLog.v("SPFileUtil.readAssetsText: " + assetName + ", " + e);
        } finally {
            close(in);
        }
        return null;
    }

    private static void write(String path, byte[] data, boolean append) {
        if (data == null) {
            return;
        }
        OutputStream out = null;
        try {
            File f = UriUtils.newFile(path);
            File parent = f.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = UriUtils.newFileOutputStream(f, append);
            out.write(data);
            out.flush();
        } catch (Exception e) {
            PLog.w("SPFileUtil.write: " + path + ", " + e);
        } finally {
            close(out);
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }
}
