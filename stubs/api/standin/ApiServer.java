/*
 * Stand-in for the platform's API server (not the real one), run in process by the tests and
 * the example: the HTTPS server, its routes and its request log.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the platform's API server (not the real one): a small HTTPS server on this machine
 * that answers the endpoints the SDK calls from its own state, and any image path with one small
 * image (image.png next to this file). Runs reach it through the SDK's own URLs: the JVM's hosts
 * file (-Djdk.net.hosts.file) maps the API host names to a loopback address, and the server binds
 * that address on port 443. One server per JVM; tests and the example start it in process.
 */
public final class ApiServer {

    /** One endpoint: computes the reply from the request and the server's state. */
    public interface Handler {
        JSONObject handle(Request request) throws Exception;
    }

    /** A received request: host, path and its parameters (query and form body merged). */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> params;

        Request(String method, String host, String path, Map<String, String> params) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.params = params;
        }

        public String param(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        /** The SDK's device body, sent as the "device" parameter. */
        public JSONObject device() {
            try {
                return new JSONObject(param("device"));
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        @Override
        public String toString() {
            return method + " https://" + host + path + " " + params;
        }
    }

    /** An endpoint for a logged-in user: account is the one of the request's "state". */
    public interface UserHandler {
        JSONObject handle(Request request, State.Account account) throws Exception;
    }

    /** The one image served for every image path (icons, pictures) on the platform's hosts. */
    private static final Path IMAGE = Paths.get("stubs/api/standin/image.png");

    private static ApiServer instance;

    private final HttpsServer server;
    private final Map<String, Handler> routes = new HashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    public final State state = new State();

    private ApiServer() throws Exception {
        InetAddress address = InetAddress.getByName("api.example");
        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::serve);
        Endpoints.registerAll(this);
        server.start();
    }

    /** Starts the server once per JVM, or returns the running one. */
    public static synchronized ApiServer start() {
        if (instance == null) {
            try {
                instance = new ApiServer();
            } catch (Exception e) {
                throw new IllegalStateException("API stand-in cannot start", e);
            }
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    /** Adds an endpoint; url is the full address the SDK calls. */
    public void route(String url, Handler handler) {
        URI uri = URI.create(url);
        routes.put(uri.getHost() + uri.getPath(), handler);
    }

    /** The requests received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public Request lastRequest(String path) {
        List<Request> all = requests();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path.endsWith(path)) {
                return all.get(i);
            }
        }
        return null;
    }

    /** The handler, for a request whose "state" is logged in; 401 for any other. */
    public Handler loggedIn(UserHandler handler) {
        return request -> {
            State.Account account = state.byState(request.param("state"));
            return account == null ? reply(401, "登录状态已失效", null) : handler.handle(request, account);
        };
    }

    /** A reply in the platform's envelope: {"code", "message", "result"}. */
    public static JSONObject reply(int code, String message, Object result) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
            if (result != null) {
                json.put("result", result);
            }
        } catch (Exception ignored) {
        }
        return json;
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = HttpURLConnection.HTTP_OK;
        String type = "application/json; charset=utf-8";
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            URI uri = exchange.getRequestURI();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(uri.getRawQuery(), params);
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            Request request = new Request(exchange.getRequestMethod(), host, uri.getPath(), params);
            requests.add(request);
            Handler handler = routes.get(host + uri.getPath());
            if (handler == null && uri.getPath().matches(".*\\.(png|jpg)")) {
                type = "image/png";
                body = Files.readAllBytes(IMAGE);
            } else if (handler == null) {
                status = HttpURLConnection.HTTP_NOT_FOUND;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            } else {
                body = handler.handle(request).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Throwable e) {
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception ignored) {
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt and Bouncy Castle ahead of the JDK's providers; the JDK's TLS
        // classes must first initialize without them, or their static set-up fails.
        List<Provider> added = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            String name = providers[i].getClass().getName();
            if (!name.startsWith("sun.") && !name.startsWith("com.sun.")) {
                added.add(providers[i]);
                positions.add(i + 1);
            }
        }
        for (Provider provider : added) {
            Security.removeProvider(provider.getName());
        }
        try {
            ssl.createSSLEngine();
        } finally {
            for (int i = 0; i < added.size(); i++) {
                Security.insertProviderAt(added.get(i), positions.get(i));
            }
        }
        return ssl;
    }
}
