// Stand-in for the race maker's web server (events, clubs, token check, races, details, subscriptions, files).
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage. A test calls {@code StandInServer.start()} (from any number of test classes: the first call in a JVM
 * generates the sample data and binds the ports, later calls, also from other Robolectric sandboxes, do nothing).
 * As its own process, from the project folder after a Maven build (net.sh has made target/net):
 * {@code java -cp target/classes:<dependencies> standin.StandInServer}.
 * <p>
 * It answers on 127.0.0.1 ports 80 (http) and 443 (https, certificate target/net/server.p12); the app's hosts reach
 * it through target/net/hosts (-Djdk.net.hosts.file). It also starts the project's TCP data servers for the live
 * race (ports 4400 live, 4401 stored, see {@link LiveFeed}) and the websocket data server of all races (port 4402,
 * see {@link RaceDataSocket}). The data is written at start into target/standin/: one
 * folder per host holding the files served by path (query ignored), {@link SampleData#PASSWORDS} with the password
 * of each protected resource, and recordings/ with the live race as recorded so far. Computed here: the token
 * check, the protected resource check, and notification subscriptions (POST answers a new id, DELETE answers 204,
 * or 404 for an unknown id).
 */
public final class StandInServer {

    public static final File DATA = new File("target/standin");
    private static final File KEY_STORE = new File("target/net/server.p12");
    /** The system property holding the time the server started and wrote its data at (ms). */
    public static final String STARTED = "standin.started";

    private static final Map<String, Set<String>> TOKENS = new ConcurrentHashMap<>();
    private static final Map<Integer, Map<String, String>> SUBSCRIPTIONS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_SUBSCRIPTION = new AtomicInteger(1);

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        if (!start()) {
            System.err.println("standin: ports 80/443 are taken, another stand-in server is running");
            System.exit(1);
        }
        System.out.println("standin: serving " + DATA.getAbsolutePath() + " on 127.0.0.1:80 and :443");
    }

    /**
     * Starts the server once per JVM and answers whether this call started it. The mark is a system property,
     * because Robolectric loads this class again in each sandbox.
     */
    public static synchronized boolean start() throws Exception {
        if (System.getProperty(STARTED) != null) {
            return false;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        } catch (BindException e) {
            return false;
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(jdkTls()));

        long now = System.currentTimeMillis();
        for (RaceFiles race : SampleData.write(DATA, now)) {
            if ("ONLINE".equals(race.race.visibility)) {
                LiveFeed.start(race, new File(DATA, "recordings/" + race.race.id + ".mtb"), now);
            }
        }
        RaceDataSocket.start(SampleData.WS_PORT, now);
        for (HttpServer server : Arrays.asList(http, https)) {
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        System.setProperty(STARTED, String.valueOf(now));
        return true;
    }

    /**
     * SunJSSE's first use asks the first security provider for every EC curve; Conscrypt, first under Robolectric,
     * throws on some. So the JDK TLS classes are initialised here with Conscrypt briefly out of the list.
     */
    private static SSLContext jdkTls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, "changeit".toCharArray());
        Provider conscrypt = Security.getProvider("Conscrypt");
        int at = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        if (conscrypt != null) {
            Security.removeProvider("Conscrypt");
        }
        try {
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            ctx.createSSLEngine();
            return ctx;
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, at);
            }
        }
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            String host = x.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = x.getRequestURI().getPath();
            Map<String, String> query = form(x.getRequestURI().getRawQuery());
            System.out.println("standin: " + x.getRequestMethod() + " " + host + path);
            String resource = host + path;
            if (resource.equals(hostPath(SampleData.TOKEN_URL))) {
                checkToken(x, query);
            } else if (resource.startsWith(hostPath(SampleData.SUBSCRIBER_SERVICE))) {
                subscription(x, path.substring(path.lastIndexOf('/') + 1));
            } else if (!"GET".equals(x.getRequestMethod())) {
                send(x, 405, null, null);
            } else if (isProtected(resource)
                    && !TOKENS.getOrDefault(resource, new HashSet<>()).contains(query.get("token"))) {
                send(x, 403, "application/json", json("status", "ERROR", "message", "A valid token is needed"));
            } else {
                file(x, host, path);
            }
        } finally {
            x.close();
        }
    }

    /** Answers status OK and a new token for the resource when the password is the one in the data. */
    private static void checkToken(HttpExchange x, Map<String, String> query) throws IOException {
        String resource = query.getOrDefault("resource", "");
        String password = passwords().getProperty(resource);
        if (password == null) {
            send(x, 200, "application/json", json("status", "ERROR", "message", "Unknown resource"));
        } else if (!password.equals(query.get("password"))) {
            send(x, 200, "application/json", json("status", "ERROR", "message", "Wrong password"));
        } else {
            String token = java.util.UUID.randomUUID().toString();
            TOKENS.computeIfAbsent(hostPath(resource), k -> ConcurrentHashMap.newKeySet()).add(token);
            send(x, 200, "application/json", json("status", "OK", "message", token));
        }
    }

    /** POST <service>.json makes a subscription; DELETE <service>/<id>.json removes one. */
    private static void subscription(HttpExchange x, String last) throws IOException {
        String method = x.getRequestMethod();
        if ("POST".equals(method) && hostPath(SampleData.SUBSCRIBER_SERVICE + ".json").endsWith("/" + last)) {
            Map<String, String> fields = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (fields.get("mobile_subscription[token]") == null
                    || fields.get("mobile_subscription[target_id]") == null) {
                send(x, 422, "application/json", json("error", "token and target_id are required"));
                return;
            }
            int id = NEXT_SUBSCRIPTION.getAndIncrement();
            SUBSCRIPTIONS.put(id, fields);
            send(x, 201, "application/json", json("id", id, "target_id", fields.get("mobile_subscription[target_id]")));
        } else if ("DELETE".equals(method) && last.matches("\\d+\\.json")) {
            Map<String, String> removed = SUBSCRIPTIONS.remove(Integer.parseInt(last.substring(0, last.length() - 5)));
            send(x, removed != null ? 204 : 404, null, null);
        } else {
            send(x, 404, null, null);
        }
    }

    private static void file(HttpExchange x, String host, String path) throws IOException {
        File f = new File(new File(DATA, host), path);
        if (!f.isFile() && host.equals(SampleData.TILE_HOST)) {
            f = new File(new File(DATA, host), SampleData.TILE_PATH);
        }
        if (path.contains("..") || !f.isFile()) {
            send(x, 404, null, null);
            return;
        }
        send(x, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
    }

    private static boolean isProtected(String resource) {
        for (String url : passwords().stringPropertyNames()) {
            if (hostPath(url).equals(resource)) {
                return true;
            }
        }
        return false;
    }

    private static Properties passwords() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(DATA, SampleData.PASSWORDS))) {
            p.load(in);
        } catch (IOException e) {
            System.out.println("standin: no passwords: " + e);
        }
        return p;
    }

    private static String hostPath(String url) {
        URI u = URI.create(url);
        return u.getHost() + u.getPath();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static byte[] json(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new Gson().toJson(m).getBytes(StandardCharsets.UTF_8);
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "json": return "application/json";
            case "png": return "image/png";
            case "svg": return "image/svg+xml";
            case "txt": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            x.getResponseHeaders().set("Content-Type", type);
        }
        x.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
