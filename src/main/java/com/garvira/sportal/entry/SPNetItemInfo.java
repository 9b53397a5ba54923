package com.garvira.sportal.entry;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.garvira.PLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 持有网络连接的应用进程。连接取自 /proc/net/tcp(6)(withUdp 时加上 udp(6))的 uid 列，
 * 再按 uid 找到包名和正在运行的进程；找不到运行进程时 pid 为 0。
 */
public class SPNetItemInfo {
    public int pid = 0;
    public String pkgname = "";

    public static List<SPNetItemInfo> loadNetConnList(Context ctx, boolean withUdp) {
        Set<Integer> uids = new LinkedHashSet<>();
        readUids("/proc/net/tcp", uids);
        readUids("/proc/net/tcp6", uids);
        if (withUdp) {
            readUids("/proc/net/udp", uids);
            readUids("/proc/net/udp6", uids);
        }

        List<SPNetItemInfo> list = new ArrayList<>();
        PackageManager pm = ctx.getPackageManager();
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = (am != null) ? am.getRunningAppProcesses() : null;
        for (int uid : uids) {
            // 只处理应用 uid，系统服务不在其内
            if (uid < Process.FIRST_APPLICATION_UID) continue;
            String[] pkgs = pm.getPackagesForUid(uid);
            if (pkgs == null) continue;
            for (String pkg : pkgs) {
                SPNetItemInfo item = new SPNetItemInfo();
                item.pkgname = pkg;
                for (int i = 0; procs != null && i < procs.size(); i++) {
                    if (procs.get(i).uid == uid) {
                        item.pid = procs.get(i).pid;
                        break;
                    }
                }
                list.add(item);
            }
        }
        return list;
    }

    /**
     * 表头之后每行以空白分隔，第 8 列(下标 7)是 uid。
     */
    private static void readUids(String path, Set<Integer> uids) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] cols = line.trim().split("\\s+");
                if (cols.length > 7) {
                    try {
                        uids.add(Integer.parseInt(cols[7]));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } catch (Exception e) {
            PLog.w("SPNetItemInfo.readUids: %s, %s", path, e.toString());
        }
    }

    @Override
    public String toString() {
        return "SPNetItemInfo[pid=" + pid + ", pkgname=" + pkgname + "]";
    }
}
