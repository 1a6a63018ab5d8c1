/*
 * Stand-in for the app store's update-check service, which these machines cannot reach: a small
 * HTTP server on this machine (127.0.0.1). For /stub/stubUpdateCheck.as?appId=..&versionCode=..
 * it answers with resultCode 2 (update available) when the version code asked about is below the
 * latest it was given for that app, 1 (latest) when not, and 0 (not registered) for an app it does
 * not know; resultMsg says the same in words.
 */
package com.sec.android.usb.audio.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StoreServer {
    private final Map<String, Integer> latestVersions = new HashMap<>();
    private final HttpServer server;

    public StoreServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stub/stubUpdateCheck.as", this::check);
        server.start();
    }

    /** The server's address, for the app.update.store.url setting. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Registers an app with the latest version code the store has of it. */
    public synchronized void publish(String appId, int versionCode) {
        latestVersions.put(appId, versionCode);
    }

    public void stop() {
        server.stop(0);
    }

    private void check(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String appId = String.valueOf(query.get("appId"));
        int code;
        String message;
        synchronized (this) {
            Integer latest = latestVersions.get(appId);
            if (latest == null) {
                code = 0;
                message = "application not registered";
            } else if (Integer.parseInt(query.get("versionCode")) < latest) {
                code = 2;
                message = "update available";
            } else {
                code = 1;
                message = "latest version";
            }
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n<appId>" + appId + "</appId>\n"
                + "<resultCode>" + code + "</resultCode>\n<resultMsg>" + message + "</resultMsg>\n</result>\n")
                .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
