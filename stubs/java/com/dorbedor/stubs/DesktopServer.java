package com.dorbedor.stubs;

import static com.dorbedor.stubs.LoopbackTls.reply;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the desktop peer of LAN sync: HTTPS on loopback (stubs/keys/tls.p12), speaking
 * LanClient's protocol. Its printed QR announces the LAN address the desktop would have
 * ({@link #LAN_ADDRESS}; the phone's network reaches it at loopback), the port, the certificate's
 * SHA-256, the run's pairing secret and its name. It pairs when the secret matches, shows the SAS,
 * answers for each domain the phone declares (areas: {@code ok} for the proof of {@link #USER}
 * under the secret and schema {@link #SCHEMA}; nodocrop: {@code SCHEMA_FUTURE} above it), accepts
 * when its operator says so ({@link #accept()}), takes the manifest, asks for the files it lacks,
 * checks their hashes, and reports received once every file is stored.
 */
public final class DesktopServer {
    public static final int PORT = 18445;
    public static final String LAN_ADDRESS = "192.168.1.20";
    public static final String NAME = "Escritorio";
    /** The account signed in on the desktop, and the schema of both domains that it supports. */
    public static final String USER = "ana";
    public static final int SCHEMA = 1;
    private static DesktopServer running;

    private final byte[] fingerprint;
    private final SecureRandom random = new SecureRandom();
    private byte[] secret;
    private String token;
    private String state;
    private String sas;
    private JSONObject manifest;
    private JSONObject desktop;
    /** Stored files by SHA-256. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();

    private DesktopServer() throws Exception {
        fingerprint = MessageDigest.getInstance("SHA-256").digest(
                LoopbackTls.certificate().getEncoded());
        LoopbackTls.server(PORT, "/v1/", this::handle).start();
    }

    /** Starts the desktop once per process, or resets it, with a new offer for the secret given. */
    public static synchronized DesktopServer start(byte[] secret) throws Exception {
        if (running == null) running = new DesktopServer();
        synchronized (running) {
            running.secret = secret.clone();
            running.token = null;
            running.state = "waiting-pair";
            running.sas = null;
            running.manifest = null;
            running.desktop = null;
            running.files.clear();
        }
        System.out.println("desktop QR " + running.qrText());
        return running;
    }

    public String qrText() {
        return new JSONObject(Map.of("v", 1, "ip", LAN_ADDRESS, "port", PORT,
                "fp", HexFormat.of().formatHex(fingerprint), "secret", base64Url(secret), "name", NAME)).toString();
    }

    public synchronized String sas() {
        return sas;
    }

    public synchronized String state() {
        return state;
    }

    /** The operator accepts the pairing on the desktop. */
    public synchronized void accept() {
        if ("paired".equals(state)) state = "accepted";
        System.out.println("desktop accepted");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The phone asks for Connection: close; the answer says so too, since the JDK's client (the
        // phone's stack in these runs) keeps a connection alive unless the response closes it.
        exchange.getResponseHeaders().set("Connection", "close");
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.equals("/v1/pair") && method.equals("POST")) {
                pair(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (token == null || !("Bearer " + token).equals(authorization)) {
                reply(exchange, 401, new JSONObject().put("error", "UNAUTHORIZED"));
            } else if (path.equals("/v1/session") && method.equals("GET")) {
                reply(exchange, 200, new JSONObject().put("state", state).put("desktop", desktop));
            } else if (path.equals("/v1/manifest") && method.equals("PUT") && acceptsData()) {
                manifest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONArray needed = new JSONArray();
                Set<String> asked = new HashSet<>();
                JSONArray listed = manifest.getJSONArray("files");
                for (int i = 0; i < listed.length(); i++) {
                    String hash = listed.getJSONObject(i).getString("sha256");
                    if (!files.containsKey(hash) && asked.add(hash)) needed.put(hash);
                }
                state = "receiving";
                reply(exchange, 200, new JSONObject().put("needed", needed));
            } else if (path.startsWith("/v1/files/") && method.equals("PUT") && "receiving".equals(state)) {
                String hash = path.substring("/v1/files/".length());
                if (!HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)).equals(hash)) {
                    reply(exchange, 422, new JSONObject().put("error", "HASH_MISMATCH"));
                    return;
                }
                boolean duplicate = files.containsKey(hash);
                files.put(hash, body);
                reply(exchange, 200, new JSONObject().put("stored", true).put("duplicate", duplicate));
            } else if (path.equals("/v1/commit") && method.equals("POST") && "receiving".equals(state)) {
                JSONArray listed = manifest.getJSONArray("files");
                for (int i = 0; i < listed.length(); i++) {
                    if (!files.containsKey(listed.getJSONObject(i).getString("sha256"))) {
                        reply(exchange, 409, new JSONObject().put("error", "FILES_MISSING"));
                        return;
                    }
                }
                state = "received";
                reply(exchange, 200, new JSONObject().put("state", state).put("counts", new JSONObject()
                        .put("files", listed.length()).put("missing", manifest.getJSONArray("missing").length())));
            } else if (path.equals("/v1/result") && method.equals("GET")) {
                reply(exchange, 200, new JSONObject().put("state", state));
            } else if (path.equals("/v1/cancel") && method.equals("POST")) {
                state = "cancelled";
                reply(exchange, 200, new JSONObject().put("state", state));
            } else {
                reply(exchange, 409, new JSONObject().put("error", "UNEXPECTED"));
            }
        } catch (Exception malformed) {
            reply(exchange, 400, new JSONObject());
        }
    }

    private void pair(HttpExchange exchange, JSONObject request) throws Exception {
        byte[] offered = Base64.getUrlDecoder().decode(request.getString("secret"));
        if (!"waiting-pair".equals(state) || !MessageDigest.isEqual(offered, secret)) {
            reply(exchange, 403, new JSONObject().put("error", "PAIR_REFUSED"));
            return;
        }
        byte[] nonceS = new byte[16];
        random.nextBytes(nonceS);
        byte[] tokenBytes = new byte[32];
        random.nextBytes(tokenBytes);
        token = base64Url(tokenBytes);
        state = "paired";
        // The SAS: HMAC("sas" | nonceC | nonceS | fingerprint), its first 4 bytes modulo a million.
        byte[] mac = hmac("sas".getBytes(StandardCharsets.US_ASCII),
                Base64.getUrlDecoder().decode(request.getString("nonceC")), nonceS, fingerprint);
        String digits = String.format("%06d", (((mac[0] & 0xFFL) << 24) | ((mac[1] & 0xFFL) << 16)
                | ((mac[2] & 0xFFL) << 8) | (mac[3] & 0xFFL)) % 1_000_000L);
        sas = digits.substring(0, 3) + " " + digits.substring(3);
        System.out.println("desktop SAS " + sas);
        JSONObject domains = request.getJSONObject("domains");
        desktop = new JSONObject().put("name", NAME).put("warnings", new JSONArray());
        JSONObject areas = domains.optJSONObject("areas");
        if (areas != null) {
            String proof = HexFormat.of().formatHex(hmac("areas-proof".getBytes(StandardCharsets.US_ASCII),
                    USER.getBytes(StandardCharsets.UTF_8)));
            desktop.put("areas", !proof.equals(areas.getString("proof")) ? "ACCOUNT_MISMATCH"
                    : areas.getInt("schema") != SCHEMA ? "SCHEMA_MISMATCH" : "ok");
        }
        JSONObject nodocrop = domains.optJSONObject("nodocrop");
        if (nodocrop != null) desktop.put("nodocrop", nodocrop.getInt("schema") > SCHEMA ? "SCHEMA_FUTURE" : "ok");
        reply(exchange, 200, new JSONObject().put("token", token).put("nonceS", base64Url(nonceS))
                .put("state", state).put("desktop", desktop));
    }

    private boolean acceptsData() {
        return "accepted".equals(state) || "receiving".equals(state);
    }

    /** HMAC-SHA256 of the parts under the QR secret. */
    private byte[] hmac(byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        for (byte[] part : parts) mac.update(part);
        return mac.doFinal();
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
