package com.welvobex.sslvpn.development.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garvira.PLog;
import com.welvobex.sslvpn.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 选择客户端证书文件(.pfx/.p12)：列出应用目录、存储根目录和下载目录中的证书，
 * 返回 certfilepath(完整路径)和 certfileName(文件名)。
 */
public class ApplyCertActivity extends Activity {
    private static final String KEY_NAME = "name";
    private static final String KEY_PATH = "path";

    private final List<File> certFiles = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_cert);

        findViewById(R.id.cert_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView list = (ListView) findViewById(R.id.cert_list);
        list.setEmptyView(findViewById(R.id.cert_empty));

        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        for (File dir : certDirs()) {
            collectCerts(dir);
        }
        for (File file : certFiles) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put(KEY_NAME, file.getName());
            item.put(KEY_PATH, file.getAbsolutePath());
            items.add(item);
        }
        list.setAdapter(new SimpleAdapter(this, items, R.layout.cert_list_item,
                new String[]{KEY_NAME, KEY_PATH},
                new int[]{R.id.cert_item_name, R.id.cert_item_path}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = certFiles.get(position);
                Intent data = new Intent();
                data.putExtra("certfilepath", file.getAbsolutePath());
                data.putExtra("certfileName", file.getName());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private List<File> certDirs() {
        List<File> dirs = new ArrayList<File>();
        File appDir = getExternalFilesDir(null);
        if (appDir != null) {
            dirs.add(appDir);
        }
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dirs.add(Environment.getExternalStorageDirectory());
            dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        }
        return dirs;
    }

    private void collectCerts(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            PLog.d("ApplyCertActivity: can not list " + dir);
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ENGLISH);
            if (file.isFile() && (name.endsWith(".pfx") || name.endsWith(".p12"))
                    && !certFiles.contains(file)) {
                certFiles.add(file);
            }
        }
    }
}
