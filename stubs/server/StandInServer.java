/*
 * Stand-in for every server the app calls (the game server, the studio backend, the pay gateway,
 * the BI collector, the config, A/B-test and mail services, Google's token info). None of them can
 * be reached here, so one small HTTPS server on 127.0.0.1:443 answers for all their hosts:
 * stubs/server/hosts maps each host to this machine (-Djdk.net.hosts.file) and
 * stubs/server/standin.p12 holds its certificate, whose names cover every host and which the JVM
 * trusts (-Djavax.net.ssl.trustStore). Tests and the UnityHost example start it in-process before
 * the app. It does the work from each request and its data files in stubs/server/data; the routes
 * of each service are in the *Routes classes beside this one. Every request is logged, so a test
 * can see what reached a server.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static StandInServer sInstance;

    private final HttpsServer m_Server;
    private final Map<String, Route> m_Routes = new ConcurrentHashMap<>();
    private final List<Request> m_Requests = new CopyOnWriteArrayList<>();

    /** Answers one request of a host and path. */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final String body;
        public final String remoteAddress;

        Request(String method, String host, String path, Map<String, String> query, Map<String, String> headers, String body, String remoteAddress) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.remoteAddress = remoteAddress;
        }

        public JSONObject json() {
            JSONObject json = JSON.parseObject(body);
            return json == null ? new JSONObject() : json;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query.isEmpty() ? "" : " " + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    public static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public static Reply ok(Object json) {
            return new Reply(200, JSON.toJSONString(json));
        }

        /** An error status with the {"code", "msg"} body the clients read their error code from. */
        public static Reply error(int status, int code, String msg) {
            JSONObject body = new JSONObject();
            body.put("code", code);
            body.put("msg", msg);
            return new Reply(status, body.toJSONString());
        }
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized StandInServer start() throws Exception {
        if (sInstance == null) {
            sInstance = new StandInServer();
            GameServerRoutes.register(sInstance);
            StudioRoutes.register(sInstance);
            GoogleRoutes.register(sInstance);
            PushRoutes.register(sInstance);
            PurchaseRoutes.register(sInstance);
            AghanimRoutes.register(sInstance);
            UnityRoutes.register(sInstance);
            GameDataRoutes.register(sInstance);
            ContentRoutes.register(sInstance);
            sInstance.m_Server.start();
        }
        return sInstance;
    }

    private StandInServer() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = StandInServer.class.getResourceAsStream("/server/standin.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        m_Server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        m_Server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        m_Server.setExecutor(Executors.newCachedThreadPool());
        m_Server.createContext("/", this::dispatch);
    }

    /** Adds the route of a host and path (no query). */
    public void route(String host, String path, Route route) {
        m_Routes.put(host + path, route);
    }

    /** Every request received so far, oldest first. */
    public List<Request> requests() {
        return new ArrayList<>(m_Requests);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            Request request = new Request(exchange.getRequestMethod(), host, exchange.getRequestURI().getPath(),
                    parseQuery(exchange.getRequestURI().getRawQuery()), headers, read(exchange.getRequestBody()),
                    exchange.getRemoteAddress().getAddress().getHostAddress());
            m_Requests.add(request);
            Route route = m_Routes.get(host + request.path);
            reply = route == null ? Reply.error(404, 404, "no route " + host + request.path) : route.handle(request);
        } catch (Exception e) {
            reply = Reply.error(500, 500, String.valueOf(e));
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A data file of stubs/server/data, parsed. */
    public static Object data(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/server/data/" + name)) {
            return JSON.parse(read(in));
        }
    }
}
