// Stand-in for the TUN device behind VpnService.Builder.establish(), which Robolectric lacks. A
// Robolectric shadow (listed in robolectric.properties): establish() hands the app one of a pair
// of UDP sockets on 127.0.0.1 (connected to the other), one datagram per IP packet; the other is the
// "device" a test reads and writes (device()). The app reads its TUN non-blocking, where Android
// returns 0 for "nothing waiting" but the JVM's FileInputStream throws; so the device end keeps
// that answer coming as an empty datagram every few milliseconds (the app reads it as "no packet").
// Needs --add-opens java.base/sun.nio.ch (surefire's argLine) to hand the socket's descriptor on.
package com.welvobex.tun;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile Device current;

    @RealObject
    private VpnService.Builder realBuilder;

    /** The device of the latest establish(), or null. */
    public static Device device() {
        return current;
    }

    // The String forms parse with Android's InetAddress.parseNumericAddress, which the JVM lacks.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(numeric(address));
    }

    private static InetAddress numeric(String address) {
        if (address.isEmpty() || Character.digit(address.charAt(0), 16) < 0 && address.charAt(0) != ':') {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
    }

    /** Null, as Android answers, while the app is not the prepared VPN (VpnService.prepare gives an intent). */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        List<String> addresses = new ArrayList<String>();
        for (LinkAddress a : ReflectionHelpers.<List<LinkAddress>>getField(realBuilder, "mAddresses")) {
            addresses.add(a.toString());
        }
        List<String> routes = new ArrayList<String>();
        for (RouteInfo r : ReflectionHelpers.<List<RouteInfo>>getField(realBuilder, "mRoutes")) {
            routes.add(r.getDestination().toString());
        }
        Device d = new Device(addresses, routes);
        current = d;
        return d.appEnd;
    }

    @Resetter
    public static void reset() {
        Device d = current;
        current = null;
        if (d != null) d.close();
    }

    public static final class Device {
        public final List<String> addresses;
        public final List<String> routes;
        private final DatagramChannel app;
        private final DatagramSocket dev;   // sends empty datagrams, which a DatagramChannel leaves out
        private final SocketAddress appAddress;
        private final ParcelFileDescriptor appEnd;
        private final LinkedBlockingQueue<byte[]> fromApp = new LinkedBlockingQueue<byte[]>();
        private volatile boolean closed;

        Device(List<String> addresses, List<String> routes) throws IOException {
            this.addresses = addresses;
            this.routes = routes;
            app = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
            dev = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
            app.connect(dev.getLocalSocketAddress());
            appAddress = app.getLocalAddress();   // not connected: a connected one leaves out empty datagrams too
            final FileDescriptor fd = ReflectionHelpers.getField(app, "fd");
            appEnd = new ParcelFileDescriptor(ParcelFileDescriptor.open(new File("/dev/null"),
                    ParcelFileDescriptor.MODE_READ_ONLY)) {
                @Override
                public FileDescriptor getFileDescriptor() {
                    return fd;
                }

                @Override
                public void close() {
                    Device.this.close();
                }

                @Override
                public String toString() {
                    return "{TUN stand-in " + addresses + "}";
                }
            };
            daemon("tun-device-read", new Runnable() {
                public void run() {
                    DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
                    while (!closed) {
                        try {
                            p.setLength(65536);
                            dev.receive(p);
                            if (p.getLength() > 0) fromApp.add(Arrays.copyOf(p.getData(), p.getLength()));
                        } catch (IOException e) {
                            return;
                        }
                    }
                }
            });
            daemon("tun-device-idle", new Runnable() {
                public void run() {
                    while (!closed) {
                        try {
                            dev.send(new DatagramPacket(new byte[0], 0, appAddress));
                            Thread.sleep(5);
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            });
        }

        /** A packet into the tunnel, as the system routes it to the TUN interface. */
        public void write(byte[] packet) throws IOException {
            dev.send(new DatagramPacket(packet, packet.length, appAddress));
        }

        /** The next packet the app wrote to the TUN interface, or null after the timeout. */
        public byte[] read(long timeoutMs) throws InterruptedException {
            return fromApp.poll(timeoutMs, TimeUnit.MILLISECONDS);
        }

        public boolean isClosed() {
            return closed;
        }

        synchronized void close() {
            if (closed) return;
            closed = true;
            try {
                app.close();
            } catch (IOException e) {
                // already closed
            }
            dev.close();
        }

        private static void daemon(String name, Runnable r) {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            t.start();
        }
    }
}
