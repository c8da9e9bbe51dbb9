package com.valdanor.station.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the station backend (the API, file/CDN hosts and the long-link gateway): a small
 * HTTP server on loopback that stores what it is sent and answers from what it holds.
 * <p>
 * Frame: {@link #route} binds METHOD + path (a trailing "/*" matches a prefix) to a {@link Handler};
 * {@link #table} gives named in-memory tables (id to JSON object) shared by the handlers; replies
 * use the backend's envelope {@code {"success", "error_code", "error_msg", "result"}} via
 * {@link #ok}/{@link #fail}. Business parts add their endpoints in their own class with a
 * {@code static void install(StationServer s)} that calls {@code s.route(...)}.
 * <p>
 * Endpoints of the network part: parcels (waybill lookup, sensitive data, edit), files
 * (PUT/POST to store, GET/HEAD with Range for resumable download, also served under /cdn/), the
 * upload endpoints (signature, store), and the long link ({@code /longlink/connect} streams one
 * pushed message per line; {@link #push} queues one).
 */
public final class StationServer {

    /** Answers one request. */
    public interface Handler {
        void handle(Exchange ex) throws IOException;
    }

    private static final Gson GSON = new Gson();
    private final HttpServer server;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, JsonObject>> tables = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, LinkedBlockingQueue<String>> linkQueues = new ConcurrentHashMap<>();
    private final List<String> requestLog = new CopyOnWriteArrayList<>();
    private final List<String> hostLog = new CopyOnWriteArrayList<>();
    private final java.util.Set<String> downHosts = java.util.Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private boolean stopped;
    private com.sun.net.httpserver.HttpsServer tlsServer;
    private java.io.File tlsKeyStore;

    /** Password of {@link #tlsKeyStore()}. */
    public static final String TLS_PASSWORD = "stationtls";

    private StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        NetworkEndpoints.install(this);
        UpdateEndpoints.install(this);
        MonitorEndpoints.install(this);
        HomeEndpoints.install(this);
        ConfigEndpoints.install(this);
        InboundEndpoints.install(this);
        OutboundEndpoints.install(this);
        RuralEndpoints.install(this);
        ImagingEndpoints.install(this);
        MediaEndpoints.install(this);
    }

    /** Starts on an ephemeral loopback port. */
    public static StationServer start() throws IOException {
        return start(0);
    }

    /**
     * Runs the stand-in on its own: {@code StationServer [port]} (0 or none = ephemeral); prints
     * the base URL to put in the app's host setting, then serves until the process ends.
     */
    public static void main(String[] args) throws IOException {
        StationServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }

    public static StationServer start(int port) throws IOException {
        trustProcessKeyStore();
        StationServer s = new StationServer(port);
        s.server.start();
        return s;
    }

    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (LinkedBlockingQueue<String> q : linkQueues.values()) {
            q.offer("");
        }
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
        if (tlsServer != null) {
            tlsServer.stop(0);
            ((java.util.concurrent.ExecutorService) tlsServer.getExecutor()).shutdownNow();
        }
    }

    /**
     * Also serves the same routes over TLS on another loopback port, for code that builds
     * https URLs from its hosts. The certificate is self-signed for 127.0.0.1 and localhost, made
     * with the JDK's keytool; {@link #tlsKeyStore()} (PKCS12, {@link #TLS_PASSWORD}) is what a
     * client trusts (javax.net.ssl.trustStore). Returns "127.0.0.1:port" of the TLS listener.
     */
    public synchronized String startTls() throws IOException {
        if (tlsServer == null) {
            java.io.File ks = processKeyStore();
            try {
                java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
                try (InputStream in = new java.io.FileInputStream(ks)) {
                    store.load(in, TLS_PASSWORD.toCharArray());
                }
                javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(
                        javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(store, TLS_PASSWORD.toCharArray());
                javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
                ctx.init(kmf.getKeyManagers(), null, null);
                com.sun.net.httpserver.HttpsServer tls = com.sun.net.httpserver.HttpsServer.create(
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                tls.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(ctx));
                tls.setExecutor(Executors.newCachedThreadPool());
                tls.createContext("/", this::dispatch);
                tls.start();
                tlsServer = tls;
                tlsKeyStore = ks;
            } catch (java.security.GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return tlsServer.getAddress().getAddress().getHostAddress() + ":" + tlsServer.getAddress().getPort();
    }

    private static java.io.File processKeyStore;

    /**
     * Makes the process trust the stand-ins' certificate (javax.net.ssl.trustStore) before the app
     * builds its HTTP clients: a client keeps the trust it was built with, and the app's shared
     * clients outlive one test. Under Robolectric the test side's StationTlsTrust calls it before
     * each application start; {@link #start} calls it too.
     */
    static void trustProcessKeyStore() throws IOException {
        System.setProperty("javax.net.ssl.trustStore", processKeyStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TLS_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /**
     * One key store for every stand-in of this process, so a client that trusted the first
     * stand-in's certificate also trusts the next one's.
     */
    private static synchronized java.io.File processKeyStore() throws IOException {
        if (processKeyStore == null) {
            java.io.File dir = java.nio.file.Files.createTempDirectory("station-tls").toFile();
            java.io.File ks = new java.io.File(dir, "station.p12");
            String keytool = System.getProperty("java.home") + java.io.File.separator + "bin"
                    + java.io.File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "station", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", TLS_PASSWORD, "-keypass", TLS_PASSWORD)
                    .redirectErrorStream(true).start();
            InputStream out = p.getInputStream();
            while (out.read() >= 0) {
                // keytool's output is only drained
            }
            try {
                if (p.waitFor() != 0 || !ks.isFile()) {
                    throw new IOException("keytool failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            ks.deleteOnExit();
            dir.deleteOnExit();
            processKeyStore = ks;
        }
        return processKeyStore;
    }

    /** The TLS listener's key store (also its trust store for clients); null before startTls. */
    public java.io.File tlsKeyStore() {
        return tlsKeyStore;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "127.0.0.1:port": what a host setting takes. */
    public String host() {
        return server.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    public String baseUrl() {
        return "http://" + host();
    }

    public void route(String method, String path, Handler handler) {
        routes.add(0, new Route(method, path, handler));
    }

    /** A named table of JSON objects by id; created on first use. */
    public Map<String, JsonObject> table(String name) {
        Map<String, JsonObject> t = tables.get(name);
        if (t == null) {
            tables.putIfAbsent(name, new ConcurrentHashMap<String, JsonObject>());
            t = tables.get(name);
        }
        return t;
    }

    public Map<String, byte[]> files() {
        return files;
    }

    /**
     * Takes a host name (as the client sends it in Host, without the port) out of service: its
     * requests get 503, as from a CDN node that is down. The same server stays up under its other
     * names (e.g. "localhost" down, the loopback address up).
     */
    public void takeDown(String hostName) {
        downHosts.add(hostName);
    }

    /** Puts a host name that {@link #takeDown} took out back in service. */
    public void bringUp(String hostName) {
        downHosts.remove(hostName);
    }

    /** The Host (without port) of every request served, in the order of {@link #requests()}. */
    public List<String> requestHosts() {
        return hostLog;
    }

    /** "METHOD path" of every request served, in order. */
    public List<String> requests() {
        return requestLog;
    }

    /** Queues a message for the long link of this uid; delivered while it is connected. */
    public void push(String uid, String message) {
        linkQueue(uid).offer(message.replace('\n', ' '));
    }

    LinkedBlockingQueue<String> linkQueue(String uid) {
        LinkedBlockingQueue<String> q = linkQueues.get(uid);
        if (q == null) {
            linkQueues.putIfAbsent(uid, new LinkedBlockingQueue<String>());
            q = linkQueues.get(uid);
        }
        return q;
    }

    public static JsonObject ok(Object result) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("error_code", 0);
        if (result != null) {
            o.add("result", result instanceof JsonElement ? (JsonElement) result : GSON.toJsonTree(result));
        }
        return o;
    }

    public static JsonObject fail(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error_code", code);
        o.addProperty("error_msg", msg);
        return o;
    }

    private void dispatch(HttpExchange http) throws IOException {
        Exchange ex = new Exchange(this, http);
        String host = ex.header("Host");
        host = host == null ? "" : (host.lastIndexOf(':') > host.lastIndexOf(']') ? host.substring(0, host.lastIndexOf(':')) : host);
        requestLog.add(ex.method + " " + ex.path);
        hostLog.add(host);
        try {
            if (downHosts.contains(host)) {
                ex.json(503, fail(503, "host down: " + host));
                return;
            }
            for (Route r : routes) {
                if (r.matches(ex.method, ex.path)) {
                    r.handler.handle(ex);
                    return;
                }
            }
            ex.json(404, fail(404, "no such endpoint: " + ex.path));
        } catch (RuntimeException e) {
            ex.json(400, fail(400, String.valueOf(e.getMessage())));
        } finally {
            http.close();
        }
    }

    private static final class Route {
        final String method;
        final String path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }

        boolean matches(String m, String p) {
            if (!"*".equals(method) && !method.equalsIgnoreCase(m)) {
                return false;
            }
            if (path.endsWith("/*")) {
                return p.startsWith(path.substring(0, path.length() - 1));
            }
            return path.equals(p);
        }
    }

    /** One request and its reply. */
    public static final class Exchange {
        public final StationServer server;
        public final HttpExchange http;
        public final String method;
        public final String path;
        private final Map<String, String> query;
        private byte[] body;

        Exchange(StationServer server, HttpExchange http) {
            this.server = server;
            this.http = http;
            this.method = http.getRequestMethod();
            this.path = http.getRequestURI().getPath();
            this.query = parseForm(http.getRequestURI().getRawQuery());
        }

        public String header(String name) {
            return http.getRequestHeaders().getFirst(name);
        }

        public Map<String, String> query() {
            return query;
        }

        public byte[] body() throws IOException {
            if (body == null) {
                InputStream in = http.getRequestBody();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                body = out.toByteArray();
            }
            return body;
        }

        public String bodyText() throws IOException {
            return new String(body(), StandardCharsets.UTF_8);
        }

        /** Query parameters, then a JSON object body or a form body, merged. */
        public Map<String, String> params() throws IOException {
            Map<String, String> all = new LinkedHashMap<>(query);
            String text = bodyText().trim();
            if (text.startsWith("{")) {
                JsonObject o = JsonParser.parseString(text).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    all.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            } else if (!text.isEmpty() && !isMultipart()) {
                all.putAll(parseForm(text));
            }
            return all;
        }

        public boolean isMultipart() {
            String type = header("Content-Type");
            return type != null && type.startsWith("multipart/");
        }

        /** The parts of a multipart body: name to bytes (files keep the file name under "name#filename"). */
        public Map<String, byte[]> multipart() throws IOException {
            Map<String, byte[]> parts = new LinkedHashMap<>();
            String type = header("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            byte[] b = body();
            String latin = new String(b, StandardCharsets.ISO_8859_1);
            int pos = latin.indexOf(boundary);
            while (pos >= 0) {
                int headStart = pos + boundary.length() + 2;
                int headEnd = latin.indexOf("\r\n\r\n", headStart);
                int next = latin.indexOf("\r\n" + boundary, headEnd);
                if (headEnd < 0 || next < 0) {
                    break;
                }
                String head = latin.substring(headStart, headEnd);
                String name = attr(head, "name");
                String fileName = attr(head, "filename");
                byte[] content = new byte[next - headEnd - 4];
                System.arraycopy(b, headEnd + 4, content, 0, content.length);
                parts.put(fileName != null ? name + "#" + fileName : name, content);
                pos = latin.indexOf(boundary, next);
            }
            return parts;
        }

        private static String attr(String head, String key) {
            String k = " " + key + "=\"";
            int i = head.indexOf(k);
            return i < 0 ? null : head.substring(i + k.length(), head.indexOf('"', i + k.length()));
        }

        public void json(int status, Object o) throws IOException {
            bytes(status, "application/json;charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }

        public void bytes(int status, String contentType, byte[] data) throws IOException {
            if (contentType != null) {
                http.getResponseHeaders().set("Content-Type", contentType);
            }
            boolean head = "HEAD".equalsIgnoreCase(method);
            http.sendResponseHeaders(status, head ? -1 : (data.length == 0 ? -1 : data.length));
            if (!head && data.length > 0) {
                OutputStream out = http.getResponseBody();
                out.write(data);
                out.close();
            }
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                m.put(k, v);
            } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
                m.put(pair, "");
            }
        }
        return m;
    }

    /** Long-link stream: one message per line, until the client goes or the server stops. */
    void stream(Exchange ex, String uid) throws IOException {
        ex.http.getResponseHeaders().set("Content-Type", "text/plain;charset=utf-8");
        ex.http.sendResponseHeaders(200, 0);
        OutputStream out = ex.http.getResponseBody();
        out.write(("connected " + uid + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        LinkedBlockingQueue<String> q = linkQueue(uid);
        try {
            while (true) {
                String msg = q.poll(200, TimeUnit.MILLISECONDS);
                if (msg == null) {
                    continue;
                }
                if (msg.isEmpty()) {
                    break;
                }
                out.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (InterruptedException | IOException e) {
            // the client went away or the server stops
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
