package com.pribevel.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.pribevel.common.base.log;
import com.mobile.emm.base.util.UriUtils;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.libcommon.R;
import com.garvira.sportal.sdk.SPVPNTool;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {
    public static String getSdCardPath() {
        boolean exist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED_READ_ONLY);
        if (exist) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Matches fileName against the joined path, not just the entry name. A fileName that occurs in
     * path therefore matches every entry.
     */
    public static void deleteFileLike(String path, String fileName) {
        StringBuffer sb = new StringBuffer();
        File f = UriUtils.newFile(path);
        File[] l = f.listFiles();
        for (int i = 0; l != null && i < l.length; i++) {
            sb.setLength(0);
            sb.append(path);
            sb.append("/");
            sb.append(l[i].getName());
            if (sb.toString().contains(fileName)) {
                UriUtils.newFile(sb.toString()).delete();
            }
        }
    }

    public static boolean fileExists(String name) {
        File f = UriUtils.newFile(name);
        // An empty file counts as missing.
        return (f.exists() && f.length() != 0);
    }

    /**
     * Builds logDir/prefix+time+".txt". Earlier exports sharing the prefix are deleted first, so
     * the new file starts empty. The VPN log is appended before the Java log.
     */
    public static String mergeLog() {
        StringBuffer fileName = new StringBuffer();
        StringBuffer vpnFileName = new StringBuffer();
        fileName.append(log.logDir);
        fileName.append("/");
        fileName.append(log.exportLogPrefix);
        fileName.append(TimeUtil.getCurrentTimeFileName());
        fileName.append(".txt");

        vpnFileName.append(log.logDir).append("/vpncore.log");

        SPVPNTool vpnTool = new SPVPNTool();
        // Asks the VPN core to flush so vpncore.log is current before it is read.
        vpnTool.setLogFlush();
        deleteFileLike(log.logDir, log.exportLogPrefix);
        SPFileUtil.appendFile(fileName.toString(), SPFileUtil.readFile(vpnFileName.toString()));
        SPFileUtil.appendFile(fileName.toString(), SPFileUtil.readFile(log.javaLogPath));

        return fileName.toString();
    }

    public static void shareFile(Activity activity, String fileProvider, String logFile, String title) {
        File file = UriUtils.newFile(logFile);
        // A missing or empty file shows a toast and shares nothing.
        if (!file.exists() || file.length() == 0) {
            Toast.makeText(activity.getApplicationContext(),
                    activity.getString(R.string.sharefile_not_found), Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri;
        // TargetSDK为24以及24以上，必须调用FileProvider.getUriForFile方法来打开指定文件的Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, fileProvider, file);
        } else {
            uri = Uri.fromFile(file);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("text/plain");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the receiving app read the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(shareIntent, title));
    }

    /**
     * 去除字符串首尾的空白字符
     */
    public static String removeWhitespace(String source) {
        // A null source throws NullPointerException.
        return source.trim();
    }

    /**
     * Zips the app's whole external data directory. If zipping fails, it returns a merged text log
     * instead.
     */
    public static String mergeAPPFile(Context context) {
        SPVPNTool.setLogFlush();

        String dir = context.getExternalFilesDir(null).getAbsolutePath();
        // For example, ".../pkg/files" becomes ".../pkg".
        dir = dir.substring(0, dir.lastIndexOf('/'));

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        // Uses a 14-digit yyyyMMddHHmmss stamp in the archive name.
        String time = dateFormat.format(System.currentTimeMillis());
        final String zip = dir + "/secId_Android_" + SPApplication.oemName() + "_" + time + ".zip";

        // Deletes at most one earlier archive, because the loop breaks after the first match.
        // Returns true when path is not a directory or nothing matched.
        boolean result = deleteIDZipFile(dir, zip);
        log.i("mergeAPPFile deleteResult: " + result);
        if (zipFolder(dir, zip)) {
            return zip;
        } else {
            return mergeLog();
        }
    }

    private static boolean deleteIDZipFile(String path, String currentZip) {
        boolean result = true;
        File file = UriUtils.newFile(path);
        if (!file.isDirectory()) {
            return result;
        }

        for (File child : file.listFiles()) {
            if (child.isFile()) {
                String name = child.getName();
                if (!currentZip.equals(name) && name.contains(".zip") && name.contains("secId_Android_")) {
                    result = child.delete();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Entries are named relative to the folder's parent, so the archive root is the folder name.
     * Any exception returns false.
     */
    public static boolean zipFolder(String folderString, String zipFile) {
        boolean result = false;
        try {
            ZipOutputStream zipFileOutputStream = new ZipOutputStream(UriUtils.newFileOutputStream(zipFile));
            File file = UriUtils.newFile(folderString);
            log.i("---- " + file.getParent() + "===" + file.getAbsolutePath());
            zipFiles(file.getParent() + File.separator, file.getName(), zipFileOutputStream);
            zipFileOutputStream.finish();
            zipFileOutputStream.close();
            result = true;
        } catch (Exception e) {
        }

        return result;
    }

    private static void zipFiles(String folderString, String fileString, ZipOutputStream zipOutputStream) throws Exception {
        log.i("folderString:" + folderString + "\n" + "fileString:" + fileString + "\n==========================");
        if (zipOutputStream == null)
            return;
        File file = UriUtils.newFile(folderString + fileString);
        // Skips .zip files, including the archive being written inside the zipped folder.
        if (file.isFile() && !file.getName().contains(".zip")) {
            ZipEntry zipEntry = new ZipEntry(fileString);
            FileInputStream inputStream = UriUtils.newFileInputStream(file);
            try {
                zipOutputStream.putNextEntry(zipEntry);
                int len;
                byte[] buffer = new byte[4096];
                while ((len = inputStream.read(buffer)) != -1) {
                    zipOutputStream.write(buffer, 0, len);
                }
                zipOutputStream.closeEntry();
            } finally {
                inputStream.close();
            }
        } else if (file.isDirectory()) {
            //文件夹
            String fileList[] = file.list();
            //没有子文件和压缩
            if (fileList.length <= 0) {
                ZipEntry zipEntry = new ZipEntry(fileString + File.separator);
                zipOutputStream.putNextEntry(zipEntry);
                zipOutputStream.closeEntry();
            }
            //子文件和递归
            for (String aFileList : fileList) {
                zipFiles(folderString, fileString + "/" + aFileList, zipOutputStream);
            }
        }
    }
}
