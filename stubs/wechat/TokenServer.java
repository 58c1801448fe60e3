/*
 * Stand-in for the WeChat token server (GET /cgi-bin/token), which can't be had here. It answers
 * grant_type=client_credential for the app ids and secrets it is started with, with a new random
 * access_token and an expires_in on each call, and a WeChat-style errcode otherwise.
 */
package wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class TokenServer {

    private final HttpServer server;
    private final Map<String, String> secrets;
    private final int expiresIn;
    private final AtomicInteger requests = new AtomicInteger();

    public TokenServer(int port, Map<String, String> secrets, int expiresIn) throws IOException {
        this.secrets = secrets;
        this.expiresIn = expiresIn;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cgi-bin/token", this::answer);
        server.start();
    }

    public int getRequests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String body;
        if (!"client_credential".equals(query.get("grant_type"))) {
            body = "{\"errcode\":40002,\"errmsg\":\"invalid grant_type\"}";
        } else if (!secrets.containsKey(query.get("appid"))) {
            body = "{\"errcode\":40013,\"errmsg\":\"invalid appid\"}";
        } else if (!secrets.get(query.get("appid")).equals(query.get("secret"))) {
            body = "{\"errcode\":40125,\"errmsg\":\"invalid appsecret\"}";
        } else {
            // The token is a random UUID with its hyphens removed, so it is always 32 hex
            // characters, unlike the real service's longer tokens.
            String token = UUID.randomUUID().toString().replace("-", "");
            body = "{\"access_token\":\"" + token + "\",\"expires_in\":" + expiresIn + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
