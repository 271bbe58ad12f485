// Stand-in for the app's remote hosts (settings and config files, the topic feed, the store and purchase pages,
// the version file, the chat-reply API, the push-send API). One server on this machine: HTTPS on 443 and HTTP on 80,
// reached through the JVM setting jdk.net.hosts.file (stubs/server/hosts) and trusted through javax.net.ssl.trustStore
// (made by stubs/server/keys.sh). Files are served from stubs/server/data/<host>/<path>.
package com.cyrabex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    private static final File DATA = new File(System.getProperty("stub.data", "stubs/server/data"));
    private static final List<String> PUSHES = Collections.synchronizedList(new ArrayList<String>());
    private static boolean started;

    private StubServer() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // the address the hosts file gives the app's hosts
        InetAddress address = InetAddress.getByName("tools.example");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", StubServer::handle);
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        http.createContext("/", StubServer::handle);
        http.start();
        started = true;
    }

    /** The bodies of the push messages sent so far, oldest first. */
    public static List<String> pushes() {
        return new ArrayList<>(PUSHES);
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server/server.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (host.equals("sandbox.api.simsimi.com")) {
            String text = param(query, "text");
            // Every text gets the echo from reply(), and no key is checked. The real chat API
            // answers from its own data and rejects a missing or wrong key.
            answer(exchange, 200, "application/json", "{\"response\":\"" + reply(text).replace("\"", "\\\"") + "\"}");
        } else if (host.equals("fcm.googleapis.com") && path.equals("/fcm/send")) {
            // The push is only recorded for pushes() and is never delivered. The real FCM send
            // reply also carries multicast_id, canonical_ids and per-message results, and this one
            // gives only the success and failure counts.
            PUSHES.add(new String(body, StandardCharsets.UTF_8));
            answer(exchange, 200, "application/json", "{\"success\":1,\"failure\":0}");
        } else {
            String name = path.endsWith("/") ? path + "index.html" : path;
            String page = param(query, "page");
            File file = new File(DATA, host + name);
            if (!page.isEmpty()) {
                File paged = new File(DATA, host + name.replaceFirst("(\\.[a-z]+)$", "-" + page + "$1"));
                file = paged;
            }
            if (file.isFile() && file.getCanonicalPath().startsWith(DATA.getCanonicalPath())) {
                String type = name.endsWith(".json") ? "application/json"
                        : name.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
                answer(exchange, 200, type, Files.readAllBytes(file.toPath()));
            } else {
                answer(exchange, 404, "text/plain", "not found");
            }
        }
    }

    /** The chat reply: the question asked back, so each text gets its own answer. */
    static String reply(String text) {
        return text.isEmpty() ? "?" : text + "? 저도 궁금해요!";
    }

    private static String param(String query, String name) {
        if (query == null) {
            return "";
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void answer(HttpExchange exchange, int code, String type, String text) throws IOException {
        answer(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
