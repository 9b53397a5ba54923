/*
 * Holds the live state of one tunnel: the server endpoint, tunnel addresses, MTU, a numeric
 * status, DNS servers, routes and traffic counters. clear() returns every field to its initializer
 * value so one instance can be reused. clone() takes a detached snapshot. toJSON renders the
 * status code as a word, the creation time as local date text and the counters as decimal strings.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPJSONUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPTunStatus {
    public String vpn_host = "";
    public int vpn_port = 443;
    public String ipv4 = "";
    public String ipv6 = "";
    public int mtu = 1400;
    /**
     * Codes as toJSON reads them: 1 connecting, 2 connected, 3 error, and any other value
     * disconnected.
     */
    public int status = 0;
    public long ctime = 0;
    public List<String> dns = new ArrayList<>();
    public List<String> routes = new ArrayList<>();
    public boolean routeAuto = true;

    /**
     * Atomic so counts can be updated and read without a lock. clear() and clone() use set and get
     * on them and never swap the objects.
     */
    public AtomicLong bytesUp = new AtomicLong(0);
    public AtomicLong bytesDown = new AtomicLong(0);

    /**
     * Lists are copied into the new instance's own lists and counters into its own atomics, so
     * later changes on either side do not reach the other. Each counter is read separately, so the
     * pair may not be taken at one instant.
     */
    @Override
    public SPTunStatus clone() {
        SPTunStatus o = new SPTunStatus();
        o.vpn_host = vpn_host;
        o.vpn_port = vpn_port;
        o.ipv4 = ipv4;
        o.ipv6 = ipv6;
        o.mtu = mtu;
        o.status = status;
        o.ctime = ctime;
        o.dns.addAll(dns);
        o.routes.addAll(routes);
        o.routeAuto = routeAuto;
        o.bytesUp.set(bytesUp.get());
        o.bytesDown.set(bytesDown.get());
        return o;
    }

    public void clear() {
        vpn_host = "";
        vpn_port = 443;
        ipv4 = "";
        ipv6 = "";
        mtu = 1400;
        status = 0;
        ctime = 0;
        dns.clear();
        routes.clear();
        routeAuto = true;

        bytesUp.set(0);
        bytesDown.set(0);
    }

    /**
     * True for status 0, 3 and every other value; only 1 (connecting) and 2 (connected) count as
     * running.
     */
    public boolean isStoped() {
        return status != 1 && status != 2;
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        SPJSONUtil.put(jo, "vpn_host", vpn_host);
        SPJSONUtil.putStr(jo, "vpn_port", vpn_port);
        SPJSONUtil.put(jo, "utun_ipv4", ipv4);
        SPJSONUtil.put(jo, "utun_ipv6", ipv6);
        SPJSONUtil.putStr(jo, "mtu", mtu);

        switch (status) {
            case 1:
                SPJSONUtil.put(jo, "status", "connecting");
                break;
            case 2:
                SPJSONUtil.put(jo, "status", "connected");
                break;
            case 3:
                SPJSONUtil.put(jo, "status", "error");
                break;
            default:
                SPJSONUtil.put(jo, "status", "disconnected");
                break;
        }

        SPJSONUtil.putStr(jo, "mtu", mtu);
        // ctime is taken as milliseconds since the epoch and formatted in the default locale and
        // time zone, so a ctime of 0 shows the epoch instant in local time.
        SPJSONUtil.put(jo, "ctime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(ctime)));

        JSONArray ja = new JSONArray();
        for (String s : this.dns) {
            ja.put(s);
        }
        SPJSONUtil.put(jo, "dns", ja);

        ja = new JSONArray();
        for (String s : this.routes) {
            ja.put(s);
        }
        SPJSONUtil.put(jo, "routes", ja);

        SPJSONUtil.put(jo, "route_auto", routeAuto ? "YES" : "NO");
        SPJSONUtil.put(jo, "bytes_up", String.valueOf(bytesUp.get()));
        SPJSONUtil.put(jo, "bytes_down", String.valueOf(bytesDown.get()));
        return jo;
    }


    @Override
    public String toString() {
        return "SPTunStatus{" +
                "vpn_host='" + vpn_host + '\'' +
                ", vpn_port=" + vpn_port +
                ", ipv4='" + ipv4 + '\'' +
                ", ipv6='" + ipv6 + '\'' +
                ", mtu=" + mtu +
                ", status=" + status +
                ", ctime=" + ctime +
                ", dns=" + dns +
                ", routes=" + routes +
                ", routeAuto=" + routeAuto +
                ", bytesUp=" + bytesUp +
                ", bytesDown=" + bytesDown +
                '}';
    }
}
