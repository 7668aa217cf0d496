// Stand-in for the app's own servers (config, accounts, VIP, points, feedback, update, push, news
// channels, ranking, statistics, log upload), which can't be had: one small HTTP server (the JDK's
// com.sun.net.httpserver) on 127.0.0.1, which the start runs before the app.
package com.galtenor.kxqp.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StandInServer {
    private static HttpServer server;
    /** What reached the stand-in, in order. */
    public static final List<Request> received = new CopyOnWriteArrayList<>();

    /** One call: its path (without the leading slashes), its parameters, its body and the answer. */
    public static class Request {
        public final String path;
        public final Map<String, String> params;
        public final String body;
        public volatile String answer;

        Request(String path, Map<String, String> params, String body) {
            this.path = path;
            this.params = params;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + " " + params + " -> " + answer;
        }
    }

    /** Runs the stand-in on 127.0.0.1 (port 0: a free one) once; its port. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
            Map<String, String> params = new LinkedHashMap<>();
            form(exchange.getRequestURI().getRawQuery(), params);
            if (!body.startsWith("{")) form(body, params);
            Request request = new Request(exchange.getRequestURI().getPath().replaceAll("^/+", "").replaceAll("/+", "/"), params, body);
            received.add(request);
            byte[] answer = answer(request);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            if (answer != null) exchange.getResponseBody().write(answer);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] answer(Request r) throws Exception {
        return null;
    }

    private static void form(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
