// Stand-in for the online services' web APIs that the app calls (api.deezer.com, connect.deezer.com,
// opml.radiotime.com and the image hosts): one small HTTP (port 80) and HTTPS (port 443) server on the
// loopback address that the hosts file (-Djdk.net.hosts.file, made by build/prepare.sh from
// stubs/online/hosts) gives those hosts. Requests are handed to the service that owns the Host header;
// replies are computed from the catalog file (stubs/online/catalog.json, or -Donline.catalog) and from
// what earlier requests changed. The certificate is stubs' own (-Donline.keystore, made at build time);
// the app trusts it through -Djavax.net.ssl.trustStore. Further services register with add(host, service).
package standin.online;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Imitates the web APIs the app calls by serving every host from one in-process HTTP and HTTPS
 * server on loopback ports 80 and 443, picking the Service by the request's Host header,
 * lowercased and with any port stripped. Replies are built from the catalog JSON and from
 * in-memory state that earlier requests changed, not from the live services, so nothing is kept
 * after stop(). A host with no registered service, or a service that returns null, gets a 404 with
 * a plain-text "no such endpoint" body; a RuntimeException thrown by a service gives a bare 500.
 */
public final class OnlineServer {
    /** One web API: answers a request or returns null for "no such endpoint" (404). */
    public interface Service {
        Reply handle(Request request);
    }

    /** A request as the services see it: method, host, path, and the query and form parameters. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        /** The request's headers and body as sent (for services that read them). */
        public com.sun.net.httpserver.Headers headers = new com.sun.net.httpserver.Headers();
        public String body = "";

        Request(String method, String host, String path, String query, String form) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query == null ? "" : query;
            parse(this.query);
            parse(form);
        }

        private void parse(String s) {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        public String param(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(0);
        }

        public int intParam(String name, int fallback) {
            String value = param(name);
            try {
                return value == null ? fallback : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    /** A reply: status, content type and body. */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        /** Headers to send besides Content-Type. */
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(JsonElement json) {
            return text("application/json; charset=utf-8", json.toString());
        }

        public static Reply text(String type, String text) {
            return new Reply(200, type, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply image(String key) {
            return new Reply(200, "image/png", png(key));
        }
    }

    private static OnlineServer running;

    private final Map<String, Service> services = new LinkedHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "online-stand-in");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    private HttpsServer https;
    private volatile int requestCount;

    public final JsonObject catalog;
    public final DeezerService deezer;
    public final TuneInService tunein;
    public final JukeService juke;
    public final RhapsodyService rhapsody;
    public final IHeartService iheart;

    private OnlineServer(JsonObject catalog) {
        this.catalog = catalog;
        deezer = new DeezerService(catalog.getAsJsonObject("deezer"));
        tunein = new TuneInService(catalog.getAsJsonObject("tunein"));
        add("api.deezer.com", deezer);
        add("connect.deezer.com", deezer);
        add("opml.radiotime.com", tunein);
        iheart = new IHeartService(catalog.getAsJsonObject("iheartradio"));
        add("api.iheart.com", iheart);
        add("img.iheart.com", iheart);
        rhapsody = new RhapsodyService(catalog.getAsJsonObject("rhapsody"));
        add("direct.rhapsody.com", rhapsody);
        add("secure-direct.rhapsody.com", rhapsody);
        add("cdn-radiotime-logos.tunein.com", request -> Reply.image(request.path));
        juke = new JukeService(catalog.getAsJsonObject("juke"));
        for (String host : JukeService.HOSTS.split(" ")) add(host, juke);
        add(UpdateService.HOST, new UpdateService(catalog.getAsJsonObject("update")));
    }

    /**
     * Starts the stand-in (once per JVM; later calls return the running one). The address is the one
     * the hosts file gives api.deezer.com. If another JVM holds the ports, it waits up to a minute.
     */
    public static synchronized OnlineServer start() throws IOException {
        if (running != null) {
            return running;
        }
        String file = System.getProperty("online.catalog", "stubs/online/catalog.json");
        JsonObject catalog;
        try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            catalog = JsonParser.parseReader(reader).getAsJsonObject();
        }
        OnlineServer server = new OnlineServer(catalog);
        server.listen(InetAddress.getByName("api.deezer.com"));
        running = server;
        return server;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.https.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    public void add(String host, Service service) {
        services.put(host, service);
    }

    /** Number of requests answered so far (any host). */
    public int requestCount() {
        return requestCount;
    }

    private void listen(InetAddress address) throws IOException {
        if (!address.isLoopbackAddress()) {
            throw new IOException("the hosts file does not point api.deezer.com at loopback: " + address);
        }
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                http = HttpServer.create(new InetSocketAddress(address, 80), 0);
                https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
                break;
            } catch (BindException e) {
                if (http != null) {
                    http.stop(0);
                    http = null;
                }
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::exchange);
            server.setExecutor(executor);
            server.start();
        }
    }

    private static SSLContext sslContext() throws IOException {
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("online.keystore", "target/online/server.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String form = null;
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                form = new String(body, StandardCharsets.UTF_8);
            }
            Request request = new Request(exchange.getRequestMethod(), host, exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().getRawQuery(), form);
            request.headers = exchange.getRequestHeaders();
            request.body = new String(body, StandardCharsets.UTF_8);
            Service service = services.get(host);
            Reply reply = service == null ? null : service.handle(request);
            if (reply == null) {
                reply = new Reply(404, "text/plain", ("no such endpoint: " + host + request.path).getBytes(StandardCharsets.UTF_8));
            }
            requestCount++;
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            reply.headers.forEach(exchange.getResponseHeaders()::set);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** A 4x4 PNG of one colour taken from the key, so different images look different. */
    static byte[] png(String key) {
        int rgb = key.hashCode() & 0xffffff;
        byte[] raw = new byte[4 * (1 + 4 * 3)];
        for (int y = 0; y < 4; y++) {
            int row = y * 13;
            for (int x = 0; x < 4; x++) {
                raw[row + 1 + 3 * x] = (byte) (rgb >> 16);
                raw[row + 2 + 3 * x] = (byte) (rgb >> 8);
                raw[row + 3 + 3 * x] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[256];
        int length = deflater.deflate(buffer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 4, 0, 0, 0, 4, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(buffer, length));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.writeBytes(name);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
