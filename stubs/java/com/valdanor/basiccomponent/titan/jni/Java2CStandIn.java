package com.valdanor.basiccomponent.titan.jni;

import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.NetworkConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the titan native library (libtitan.so, reached through Java2C's native methods),
 * which can't be had: a Robolectric shadow of Java2C for the host, to be used with
 * {@code @Config(shadows = Java2CStandIn.class, instrumentedPackages = "com.valdanor.basiccomponent.titan.jni")}.
 * It keeps the part of the library that the long link's connect and push need: the main link's
 * host and port from SetNetworkConfig, a connection to the gateway (the backend stand-in's
 * {@code GET /longlink/connect?uid=}, one pushed message per line) on MakeSureLonglinkConnected,
 * and the library's calls back into C2Java (ReportConnectStatus with connected 4 and then the
 * session state 52/51, OnTitanPush with each pushed line). On OnAppInfoChange it reads the app
 * info again and, when the uid changed (a sign-in or sign-out), binds the link to the new uid: the
 * gateway binds a connection to the uid it connects with, so the link connects again for it, and
 * the replaced connection's end is not reported (the native side re-authenticates the link it has).
 * Every other native method is left to Robolectric's default (no effect, default result).
 */
@Implements(value = Java2C.class, isInAndroidSdk = false)
public class Java2CStandIn {

    private static final Object LOCK = new Object();
    private static String mainHost;
    private static int mainPort;
    private static Socket link;
    private static volatile boolean sessionReady;
    /** The uid the current link connects with; null until its thread has read the app info. */
    private static String linkUid;
    /** The app info changed while the current link's thread was reading it. */
    private static boolean infoChanged;
    /** Connections replaced by a rebind: their end is no disconnect. */
    private static final java.util.Set<Socket> replaced = java.util.Collections.synchronizedSet(new java.util.HashSet<Socket>());

    @Implementation
    protected static void SetNetworkConfig(NetworkConfig networkConfig) {
        if (networkConfig == null || networkConfig.hostNetConfigs == null) {
            return;
        }
        for (HostNetConfig config : networkConfig.hostNetConfigs) {
            if (config != null && config.type == 1 && config.ports != null && config.ports.length > 0) {
                synchronized (LOCK) {
                    mainHost = config.host;
                    mainPort = config.ports[0];
                }
            }
        }
    }

    @Implementation
    protected static void MakeSureLonglinkConnected(String outcomeInfo) {
        synchronized (LOCK) {
            if (link != null || mainHost == null) {
                return;
            }
            final String host = mainHost;
            final int port = mainPort;
            final Socket socket = new Socket();
            link = socket;
            linkUid = null;
            infoChanged = false;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runLink(socket, host, port);
                }
            }, "titan-longlink");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Called with the app info already changed (C2Java's GetTitanAppInfo gives the new one). */
    @Implementation
    protected static void OnAppInfoChange() {
        TitanAppInfo appInfo = (TitanAppInfo) callC2Java("GetTitanAppInfo", new Class<?>[0]);
        String uid = appInfo != null && appInfo.uid != null ? appInfo.uid : "";
        Socket old;
        synchronized (LOCK) {
            if (link != null && linkUid == null) {
                infoChanged = true;
                return;
            }
            if (link == null || uid.equals(linkUid)) {
                return;
            }
            old = link;
            replaced.add(old);
            link = null;
        }
        try {
            old.close();
        } catch (IOException ignored) {
        }
        MakeSureLonglinkConnected("");
    }

    @Implementation
    protected static boolean IsSessionReady(String outcomeInfo, boolean noDowngradable) {
        return sessionReady;
    }

    @Implementation
    protected static void ManualDisconnect(String outcomeInfo, int signalKeepTime, boolean readWriteCheck) {
        close();
    }

    @Implementation
    protected static void Stop() {
        close();
    }

    @Implementation
    protected static void Release() {
        close();
    }

    private static void close() {
        Socket socket;
        synchronized (LOCK) {
            socket = link;
            link = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void runLink(Socket socket, String host, int port) {
        String remote = host + ":" + port;
        try {
            TitanAppInfo appInfo;
            String uid;
            while (true) {
                appInfo = (TitanAppInfo) callC2Java("GetTitanAppInfo", new Class<?>[0]);
                uid = appInfo != null && appInfo.uid != null ? appInfo.uid : "";
                synchronized (LOCK) {
                    if (link == socket && !infoChanged) {
                        linkUid = uid;
                    }
                    if (link != socket || !infoChanged) {
                        break;
                    }
                    // read again: the app info changed while it was read
                    infoChanged = false;
                }
            }
            socket.connect(new java.net.InetSocketAddress(host, port), 10000);
            OutputStream out = socket.getOutputStream();
            out.write(("GET /longlink/connect?uid=" + URLEncoder.encode(uid, "UTF-8") + " HTTP/1.1\r\nHost: " + remote
                    + "\r\nConnection: keep-alive\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            String status = readLine(in);
            boolean chunked = false;
            String header;
            while ((header = readLine(in)) != null && !header.isEmpty()) {
                chunked |= header.toLowerCase().startsWith("transfer-encoding:") && header.toLowerCase().contains("chunked");
            }
            if (status == null || !status.contains(" 200")) {
                throw new IOException("gateway refused: " + status);
            }
            String local = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
            String info = local + ";" + socket.getInetAddress().getHostAddress() + ":" + port;
            InputStream body = chunked ? new ChunkedInput(in) : in;
            String hello = readLine(body);
            if (hello == null) {
                throw new IOException("gateway closed");
            }
            reportConnectStatus(host, 4, 4, info);
            boolean authed = appInfo != null && appInfo.uid != null && !appInfo.uid.isEmpty()
                    && appInfo.accessToken != null && !appInfo.accessToken.isEmpty();
            sessionReady = true;
            reportConnectStatus(host, 4, authed ? 52 : 51, info);
            String line;
            while ((line = readLine(body)) != null) {
                if (!line.isEmpty()) {
                    callC2Java("OnTitanPush", new Class<?>[]{String.class, String.class}, host, "[" + line + "]");
                }
            }
            if (!replaced.remove(socket)) {
                sessionReady = false;
                reportConnectStatus(host, 6, 6, info);
            }
        } catch (IOException e) {
            if (!replaced.remove(socket)) {
                sessionReady = false;
                reportConnectStatus(host, 6, 6, "");
            }
        } finally {
            synchronized (LOCK) {
                if (link == socket) {
                    link = null;
                }
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void reportConnectStatus(String host, int connectInfoStatus, int longLinkStatus, String info) {
        callC2Java("ReportConnectStatus", new Class<?>[]{String.class, int.class, int.class, String.class},
                host, connectInfoStatus, longLinkStatus, info);
    }

    /** The library calls C2Java's private static bridges by name, as JNI does. */
    private static Object callC2Java(String name, Class<?>[] types, Object... args) {
        try {
            Method method = C2Java.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("C2Java." + name, e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                buf.write(c);
            }
        }
        if (c == -1 && buf.size() == 0) {
            return null;
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** HTTP/1.1 chunked body as a plain stream. */
    private static final class ChunkedInput extends InputStream {
        private final InputStream in;
        private int left;
        private boolean done;

        ChunkedInput(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            if (done) {
                return -1;
            }
            if (left == 0) {
                String size = readLine(in);
                while (size != null && size.isEmpty()) {
                    size = readLine(in);
                }
                if (size == null) {
                    done = true;
                    return -1;
                }
                int semi = size.indexOf(';');
                left = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (left == 0) {
                    done = true;
                    return -1;
                }
            }
            int c = in.read();
            if (c == -1) {
                done = true;
                return -1;
            }
            left--;
            return c;
        }
    }
}
