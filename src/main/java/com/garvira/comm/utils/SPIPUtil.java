/*
 * Converts IPv4 addresses between dotted strings, byte arrays and unsigned 32-bit values held in
 * longs, and builds on those conversions to turn masks, address ranges and textual rule lists into
 * prefix blocks, route entries and pools. Longs produced here carry the address in their low 32
 * bits, which is the form the mask, range, loopback and multicast helpers expect. The packet
 * helpers read raw IPv4 bytes in place: one summarises a header for logging, one reads the
 * destination address, and one rewrites the MSS of TCP SYN packets and recomputes the TCP
 * checksum. A reflective lookup of system properties gathers the configured DNS servers.
 */
package com.garvira.comm.utils;

import android.text.TextUtils;

import com.garvira.comm.net.SPIPCIDR;
import com.garvira.comm.net.SPIPPool;
import com.garvira.comm.net.SPIPRouteItem;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class SPIPUtil {
    /**
     * Resolves a host name or literal with InetAddress, which may block on a DNS lookup; on any
     * failure the input comes back unchanged, so the result is not guaranteed to be an address.
     */
    public static String nameToIP(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception ex) {
        }
        return host;
    }

    /**
     * Accepts exactly four dot-separated decimal parts, each in 0..255; a null input or a
     * non-numeric part ends in the catch and gives false.
     */
    public static boolean isIPv4(String ipAddr) {
        try {
            // The -1 limit keeps trailing empty parts, so "1.2.3." splits into four parts with an
            // empty last one and then fails parsing instead of passing as three parts.
            String[] split = ipAddr.split("\\.", -1);
            if (split.length == 4) {
                for (String s : split) {
                    int v = Integer.parseInt(s);
                    if (v < 0 || v > 255) {
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Returns 4 or 6 for the address family that InetAddress resolves, and 0 on failure; a host
     * name may be looked up over the network rather than rejected.
     */
    public static int validateIP(String ipAddr) {
        try {
            InetAddress addr = InetAddress.getByName(ipAddr);
            if (addr instanceof Inet4Address) {
                return 4;
            } else if (addr instanceof Inet6Address) {
                return 6;
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Reads four bytes big-endian; null or any length other than 4 yields 0. The int sum goes
     * negative when the first byte is 128 or more, and the final mask restores the unsigned value,
     * e.g. {192,168,1,1} gives 3232235777.
     */
    public static long bytesToLong(byte[] b) {
        long s = 0;
        if (b != null && b.length == 4) {
            s = (((b[0] & 0xff) << 24)) + (((b[1] & 0xff) << 16)) + (((b[2] & 0xff) << 8)) + ((b[3] & 0xff));
        }
        return s & 0xFFFFFFFFL;
    }

    public static long ipToLong(String strIp) {
        long ip = -1;
        try {
            String[] arr = strIp.split("\\.");
            ip = ((Long.parseLong(arr[0])) << 24) + ((Integer.parseInt(arr[1])) << 16) + ((Integer.parseInt(arr[2])) << 8) + Integer.parseInt(arr[3]);
        } catch (Exception ex) {
        }
        return ip & 0xFFFFFFFFL;
    }

    public static int maskToLen(String mask) {
        long m = ipToLong(mask) + 0x100000000L;
        int prefix = 0;
        while ((m & 1) == 0) {
            prefix += 1;
            m >>= 1;
        }
        if (m != (0x1FFFFFFFFL >> prefix)) {
            return 32;
        }
        return 32 - prefix;
    }

    public static String lenToMask(int len) {
        long bits = 0xFFFFFFFFL;
        long mask = (bits >> len);
        mask = ~mask;
        return longToIP(bits & mask);
    }

    /**
     * Produces one byte per dot-separated part, so the array length follows the input; the byte
     * cast truncates, so 200 is stored as -56, and a non-numeric part throws NumberFormatException
     * to the caller.
     */
    public static byte[] ipToBytes(String ip) {
        String[] ips = ip.split("\\.");
        byte[] ret = new byte[ips.length];
        for (int i = 0; i < ips.length; i++) {
            ret[i] = (byte) Integer.parseInt(ips[i]);
        }
        return ret;
    }

    /**
     * Formats only the low 32 bits, most significant octet first; any higher bits of ip are
     * ignored.
     */
    public static String longToIP(long ip) {
        StringBuffer sb = new StringBuffer("");
        sb.append(String.valueOf((ip >> 24) & 0xFFL));
        sb.append('.');
        sb.append(String.valueOf((ip >> 16) & 0xFFL));
        sb.append('.');
        sb.append(String.valueOf((ip >> 8) & 0xFFL));
        sb.append('.');
        sb.append(String.valueOf(ip & 0xFFL));
        return sb.toString();
    }

    public static void ipRangeToCIDR(List<SPIPCIDR> list, long startip, long endip) {
        long srcip = startip;
        long blocksize = 1;
        long maxrange = endip - startip + 1;
        int maskbits = 32;
        // Each shift tests one more low bit of startip for alignment; for startip 0 the loop ends
        // only through the size check.
        while ((srcip & 0x1) == 0) {
            long nextrange = blocksize * 2;
            if (nextrange > maxrange) {
                break;
            }
            srcip >>= 1;
            maskbits -= 1;
            blocksize = nextrange;
        }
        SPIPCIDR item = new SPIPCIDR(startip, maskbits);
        list.add(item);
        startip = startip + blocksize;
        if (startip <= endip) {
            ipRangeToCIDR(list, startip, endip);
        }
    }

    public static SPIPRouteItem cidrToRoute(SPIPCIDR cidr) {
        SPIPRouteItem item = new SPIPRouteItem();
        item.network = longToIP(cidr.address);
        item.mask = lenToMask(cidr.prefix);
        return item;
    }

    /**
     * Splits on splitString taken literally (quoted, so "." or "|" need no escaping) and feeds
     * each trimmed, non-empty rule to the pool: "a/b" as address and mask, "a-b" as a range,
     * anything else as one address. The slash is checked first, so a rule holding both is treated
     * as a mask rule.
     */
    public static SPIPPool ipRulesToPool(String ipRules, String splitString) {
        SPIPPool ret = new SPIPPool();
        String[] rules = ipRules.split(Pattern.quote(splitString));
        for (String rule : rules) {
            rule = rule.trim();
            if (!TextUtils.isEmpty(rule)) {
                int p1 = rule.indexOf("/");
                if (p1 != -1) {
                    ret.pushIPMask(rule.substring(0, p1), rule.substring(p1 + 1));
                } else {
                    p1 = rule.indexOf("-");

                    if (p1 != -1) {
                        ret.pushIPRange(rule.substring(0, p1), rule.substring(p1 + 1));
                    } else {
                        long ip = ipToLong(rule);
                        // Drops 0 and 4294967295; the latter is also what ipToLong returns for
                        // unparsable text, so bad single-address rules are skipped silently.
                        if (ip > 0 && ip < 4294967295L) {
                            ret.pushIP(ip);
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Summarises the IPv4 header at data[offset] as protocol plus source and destination
     * addresses.
     */
    public static String logIPHead(byte[] data, int offset) {
        IPHeader ipHead = IPHeader.parse(data, offset);
        return ipHead.toString();
    }

    /**
     * Reads a fixed list of DNS system properties through the hidden SystemProperties.get via
     * reflection, keeping each non-empty value once, in list order. A failure on one property
     * skips only that property; if the class or method cannot be found the list comes back empty.
     */
    public static List<String> getSystemDnsList() {
        ArrayList<String> dnsList = new ArrayList<String>();
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method method = SystemProperties.getMethod("get", new Class[]{String.class});
            String[] options = new String[]{"net.dns1", "net.dns2", "net.eth0.dns1", "net.eth0.dns2",
                    "net.rmnet0.dns1", "net.rmnet0.dns2", "dhcp.tiwlan0.dns1", "dhcp.tiwlan0.dns2"};
            for (String option : options) {
                try {
                    String dns = SPStringUtil.opt((String) method.invoke(null, option));
                    if (dns.length() > 0 && !dnsList.contains(dns)) {
                        dnsList.add(dns);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception ignored) {
        }
        return dnsList;
    }

    /**
     * Holds fields decoded from an IPv4 header and, for TCP and UDP, the first two 16-bit words
     * that follow it.
     */
    public static class IPHeader {
        public int version;
        public int headerLength;
        public int serviceType;
        public int packetLength;
        public int id;
        public int flag;
        public int offset;
        public int ttl;
        public int protocol;
        public String protocolName;
        public int checksum;
        public String src_ip;
        public String dst_ip;

        public int src_port;
        public int dst_port;


        /**
         * Copies at most 24 bytes from offset into a zero-filled buffer, so a short packet decodes
         * missing fields as 0 instead of throwing; offset must not exceed data.length. Fields are
         * read in wire order, and the ports come from bytes 20-23, which follow the header
         * directly only when it has no options (headerLength 5).
         */
        public static IPHeader parse(byte[] data, int offset) {
            ByteBuffer buffer = ByteBuffer.allocate(24);
            buffer.put(data, offset, Math.min(data.length - offset, 24));
            buffer.rewind();
            IPHeader header = new IPHeader();

            byte lb = buffer.get();
            header.version = (lb >> 4) & 0x0F;
            // headerLength keeps the raw count of 32-bit words, not bytes.
            header.headerLength = lb & 0x0F;
            header.serviceType = (buffer.get() & 0xFF);
            header.packetLength = (buffer.getShort() & 0xFFFF);

            header.id = (buffer.getShort() & 0xFFFF);
            short fragment = buffer.getShort();
            header.flag = (fragment >> 13) & 0x0F;
            header.offset = (fragment & 0x1FFF);

            header.ttl = (buffer.get() & 0xFF);
            header.protocol = (buffer.get() & 0xFF);
            switch (header.protocol) {
                case 0x06:
                    header.protocolName = "TCP";
                    break;
                case 0x11:
                    header.protocolName = "UDP";
                    break;
                default:
                    header.protocolName = String.valueOf(header.protocol);
                    break;
            }
            header.checksum = (buffer.getShort() & 0xFFFF);

            // Each ip2Str call consumes four bytes, so the source must be read before the
            // destination.
            header.src_ip = header.ip2Str(buffer);
            header.dst_ip = header.ip2Str(buffer);

            if (header.protocol == 0x06 || header.protocol == 0x11) {
                // Ports are stored from signed shorts, so values above 32767 come out negative.
                header.src_port = buffer.getShort();
                header.dst_port = buffer.getShort();
            }
            return header;
        }

        /**
         * Writes four octets at the buffer's position and advances it; ipStr needs at least four
         * dot-separated parts.
         */
        public void str2IP(ByteBuffer buffer, String ipStr) {
            String[] ss = ipStr.split("\\.");
            for (int i = 0; i < 4; i++) {
                buffer.put((byte) Integer.parseInt(ss[i]));
            }
        }

        public String ip2Str(ByteBuffer buffer) {
            return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                    buffer.get() & 0xFF, buffer.get() & 0xFF,
                    buffer.get() & 0xFF, buffer.get() & 0xFF);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("IPHeader[");
            sb.append(protocolName).append(" ");
            sb.append(src_ip).append("->").append(dst_ip);
            sb.append(']');
            return sb.toString();
        }
    }

    /**
     * Reads header bytes 16-19 as an unsigned address; packet must hold at least offset + 20
     * bytes.
     */
    public static long getDstIP(byte[] packet, int offset) {
        long[] aip = new long[]{packet[offset + 16] & 0xFF, packet[offset + 17] & 0xFF, packet[offset + 18] & 0xFF, packet[offset + 19] & 0xFF};
        return (aip[0] << 24) + (aip[1] << 16) + (aip[2] << 8) + aip[3];
    }

    // Clamps the MSS option of IPv4 TCP SYN packets down to 1360 and recomputes the TCP checksum
    public static void fixIPPacketMSS(byte[] data, final int offset, final int len) {
        // Only packets longer than 48 bytes are examined, and the version, protocol and SYN bit
        // (0x02 in TCP byte 13) are checked before anything is written.
        if (len > 48) {
            ByteBuffer buffer = ByteBuffer.wrap(data, offset, len);
            int version = (data[offset] >> 4) & 0x0F;
            int header_len = (data[offset] & 0x0F) * 4;
            int protocol = data[offset + 9] & 0xFF;
            int transport_offset = offset + header_len;
            int tcp_flag = data[transport_offset + 13] & 0x0F;
            if (version != 4 || protocol != 6 || (tcp_flag & 2) <= 0) {
                return;
            }
            // TCP byte 22 is where the MSS value sits when MSS is the first TCP option, with its
            // kind and length at bytes 20-21.
            int offerset = transport_offset + 6 + 16 + offset - offset;
            buffer.position(offerset);
            if (buffer.getShort() > 1400) {
                buffer.position(offerset);
                buffer.putShort((short) 1360);
                // The TCP checksum at TCP bytes 16-17 is zeroed first so the old value does not
                // enter the new sum.
                offerset = transport_offset + 16 + offset - offset;
                buffer.position(offerset);
                buffer.putShort((short) 0);
                // Starting at IP byte 12 covers the source and destination addresses of the
                // pseudo-header plus the whole TCP segment up to offset + len; checksum adds the
                // protocol and TCP length itself.
                buffer.position(offset + 12);
                short sum = checksum(buffer, len, header_len);
                buffer.position(offerset);
                buffer.putShort(sum);
            }
        }
    }

    /**
     * Sums big-endian 16-bit words from the buffer's position to its limit, padding an odd last
     * byte with a zero low byte, adds protocol 6 plus the TCP length (len minus the IP header
     * length), folds carries back into 16 bits and returns the one's complement.
     */
    private static short checksum(ByteBuffer buf, int len, int header_len) {
        int sum = 0;
        while (buf.remaining() > 1) {
            sum += ((buf.get() << 8 & 0xFF00) + (buf.get() & 0xFF));
        }
        if (buf.remaining() > 0) {
            sum += (buf.get() << 8 & 0xFF00);
        }
        sum += (6 + len - header_len);
        while (sum >> 16 > 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        sum = ~sum;
        return (short) (sum & 0xFFFF);
    }

    public static long getEndAddress(long network, long mask) {
        long rangeStart = network & mask;
        long rangeEnd = rangeStart | (~mask);
        return rangeEnd & 0xFFFFFFFFL;
    }

    public static long getStartAddress(long network, long mask) {
        return network & mask;
    }

    public static boolean isLoopback(long ip) {
        return ip >= ipToLong("127.0.0.0") && ip <= ipToLong("127.255.255.255");
    }


    public static boolean isMulticast(long ip) {
        return ip >= ipToLong("224.0.0.0") && ip <= ipToLong("239.255.255.255");
    }
}
