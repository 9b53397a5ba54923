package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garvira.PLog;
import com.welvobex.sslvpn.development.services.UpdateManager;

import java.util.Map;

/**
 * 连接网关前检查客户端更新：
 * 网关没有可用的更新而 android-version.xml 的版本名与本机不同时发 277(替换应用)；
 * 其他情况发 305，obj 为 UpdateManager.isNeedUpdate 的结果(null 表示取不到版本信息，继续获取portal)。
 */
public class UpdateSoftThread extends Thread {
    private final Context context;
    private final Handler handler;
    private final String ip;
    private final String port;

    public UpdateSoftThread(Context context, Handler handler, String ip, String port) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void run() {
        PLog.d("UpdateSoftThread is run!");
        Map<String, Object> map = UpdateManager.isNeedUpdate(context, null, ip, port);

        if (map != null && Integer.valueOf(0).equals(map.get("isUpdate"))
                && UpdateManager.isNeedReplace(context, ip, port)) {
            handler.sendEmptyMessage(277);
            return;
        }

        Message msg = handler.obtainMessage(305);
        msg.obj = map;
        handler.sendMessage(msg);
    }
}
