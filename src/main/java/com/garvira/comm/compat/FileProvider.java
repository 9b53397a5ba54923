package com.garvira.comm.compat;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * 交给 support-v4 的 FileProvider; authority 须与清单中 provider 的 authorities 一致。
 */
public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        return android.support.v4.content.FileProvider.getUriForFile(context, authority, file);
    }
}
