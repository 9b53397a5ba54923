/*
 * File copying and download helpers built on UriUtils file streams. The File-to-File copy and the
 * recursive directory copy let I/O errors propagate. The stream-to-file copy, which
 * downFileFromServer feeds from an HTTPS response, reports its outcome as a code and checks
 * UpdateManager.isCancelDownloadBG between chunks, so a background download can be stopped. Every
 * copy deletes an existing target first and moves data in 5 KB chunks.
 */
package com.welvobex.sslvpn.development.tool;

import com.welvobex.sslvpn.development.services.UpdateManager;
import com.mobile.emm.base.util.UriUtils;
import com.garvira.PLog;


import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class CopyDirectory {
    /**
     * Any existing target is deleted first, so the result is a fresh copy rather than an overwrite
     * in place.
     */
    public static void copyFile(File fromFile, File toFile) throws IOException {
        if(toFile.exists()){
            toFile.delete();
        }
        FileInputStream fosfrom = UriUtils.newFileInputStream(fromFile);
        BufferedInputStream bisfrom = new BufferedInputStream(fosfrom);

        FileOutputStream fosto = UriUtils.newFileOutputStream(toFile);
        BufferedOutputStream bosto = new BufferedOutputStream(fosto);


        byte[] bt = new byte[5*1024];
        int c;
        while ((c = bisfrom.read(bt)) != -1)
        {
            bosto.write(bt, 0, c);
        }
        bosto.flush();
        bisfrom.close();
        bosto.close();
        fosto.close();
        fosfrom.close();
    }

    /**
     * Returns the copyFile code (0 done, 1 cancelled, -1 I/O error) on HTTP 200 and -2 for any
     * other status. The cast means strUrl must be an https URL, or a ClassCastException
     * propagates; connect failures and the 30-second timeout also propagate.
     */
    public static int downFileFromServer(String strUrl, String fileName) throws Exception {
        File toFile = UriUtils.newFile(fileName);
        URL url = new URL(strUrl);
        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
        conn.setConnectTimeout(30*1000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);

        int responseCode = conn.getResponseCode();
        if(responseCode == HttpURLConnection.HTTP_OK){
            InputStream is = conn.getInputStream();
            return copyFile(is, toFile);
        }
        return -2;
    }

    /**
     * Returns 0 when the copy completed, 1 when it was cancelled and -1 on an I/O error.
     */
    public static int copyFile(InputStream is, File toFile){

        FileOutputStream fosto = null;

        PLog.d("file name = "+ toFile.getName() );

        boolean needBreak = false;

        if(toFile.exists()){
            toFile.delete();
        }

        try {
            fosto = UriUtils.newFileOutputStream(toFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        }

        BufferedOutputStream bosto = new BufferedOutputStream(fosto);

        byte[] bt = new byte[5*1024];
        int c;
        // res starts at -1 and is overwritten only after the loop and the closes finish, so an
        // IOException at any point leaves -1.
        int res = -1;
        try {
            while ((c = is.read(bt)) != -1)
            {
                // Checked after every read, so cancelling stops within one 5 KB chunk; bytes
                // already written are still flushed, leaving a partial file and a result of 1.
                if(UpdateManager.isCancelDownloadBG) {
                    PLog.d("Break copyFile function loop!");
                    needBreak = true;
                    break;
                }
                bosto.write(bt, 0, c);
            }

            bosto.flush();
            bosto.close();
            fosto.close();
            is.close();
            res = needBreak ? 1 : 0;
        } catch (IOException e) {
            e.printStackTrace();
        }

        PLog.d("exit copyFile function! res = "+res);

        return res;
    }

    /**
     * Recurses into subdirectories, creating each target directory with mkdirs first. fromPath
     * must name a listable directory, since the listFiles array is indexed directly, and any
     * file's I/O error ends the whole copy.
     */
    public static void copyDirectiory(String fromPath, String toPath) throws IOException {
        UriUtils.newFile(toPath).mkdirs();
        File[] file = UriUtils.newFile(fromPath).listFiles();
        for (int i = 0; i < file.length; i++) {
            if(file[i].isFile()){
                copyFile(file[i], UriUtils.newFile(UriUtils.newFile(toPath).getAbsolutePath() + File.separator + file[i].getName()));
            }
            if(file[i].isDirectory()){
                copyDirectiory(fromPath + "/" + file[i].getName(), toPath + "/" + file[i].getName());
            }
        }
    }
}
