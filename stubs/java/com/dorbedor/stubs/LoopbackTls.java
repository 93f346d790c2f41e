package com.dorbedor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The loopback stand-in servers' TLS identity (stubs/keys/tls.p12, CN=localhost) and answers. */
final class LoopbackTls {
    private LoopbackTls() {}

    private static final char[] PASSWORD = "stand-in".toCharArray();

    static SSLContext context() throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys(), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    /** An HTTPS server on 127.0.0.1 with this identity; the path's requests go to the handler. */
    static HttpsServer server(int port, String path, HttpHandler handler) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.createContext(path, handler);
        return server;
    }

    /** Answers with the status and the body (none when empty). */
    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers with the status and a JSON body (none for null). */
    static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The certificate the servers present. */
    static Certificate certificate() throws Exception {
        return keys().getCertificate("localhost");
    }

    private static KeyStore keys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/keys/tls.p12")) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }
}
