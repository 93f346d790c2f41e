package com.dorbedor.stubs;

import com.espressif.provisioning.security.Srp6a;
import static com.dorbedor.stubs.LoopbackTls.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a NODO V3 device's local provisioning endpoint (the device's access point), plain
 * HTTP on loopback. {@code prov-session} runs the device side of the SRP-6a exchange of the
 * Security2 stand-in with the device id as username and its setup code as password; every
 * {@code v3-*} command then travels AES-GCM sealed under the session key. It answers v3-info,
 * v3-scan (pages of 10 of the networks it sees), v3-apply (saves the Wi-Fi, then reaches the
 * cloud stand-in with the attempt's claim secret, as a device online does) and v3-status.
 */
public final class DeviceServer {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";
    private static DeviceServer running;

    private final HexFormat hex = HexFormat.of();
    /** The unit: its label and the Wi-Fi networks around it (SSID to password). */
    public volatile String id;
    public volatile String setupCode;
    public final Map<String, String> networks = new LinkedHashMap<>();
    /** Where the device reports once online; null while no cloud is reachable. */
    public volatile CloudServer cloud;

    private byte[] salt;
    private BigInteger verifier;
    private BigInteger a;
    private BigInteger b;
    private BigInteger bPublic;
    private byte[] sessionKey;
    private String appliedAttempt;
    private String wifi;
    private String state = "UNPROVISIONED";

    private DeviceServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the device once per process, or resets it, with its label and networks. */
    public static synchronized DeviceServer start(String id, String setupCode, Map<String, String> networks)
            throws IOException {
        if (running == null) running = new DeviceServer();
        synchronized (running) {
            running.id = id;
            running.setupCode = setupCode;
            running.networks.clear();
            running.networks.putAll(networks);
            running.salt = Srp6a.randomBytes(16);
            running.verifier = Srp6a.verifier(running.salt, id, setupCode);
            running.sessionKey = null;
            running.appliedAttempt = null;
            running.wifi = null;
            running.state = "UNPROVISIONED";
            running.cloud = null;
        }
        return running;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.equals("prov-session")) {
                send(exchange, 200, handshake(new JSONObject(new String(body, StandardCharsets.UTF_8))));
            } else if (sessionKey == null) {
                send(exchange, 403, new byte[0]);
            } else {
                JSONObject request = new JSONObject(new String(Srp6a.decrypt(sessionKey, body), StandardCharsets.UTF_8));
                JSONObject answer = command(path, request);
                send(exchange, answer == null ? 404 : 200, answer == null ? new byte[0]
                        : Srp6a.encrypt(sessionKey, answer.toString().getBytes(StandardCharsets.UTF_8)));
            }
        } catch (SecurityException refused) {
            send(exchange, 403, new byte[0]);
        } catch (Exception malformed) {
            send(exchange, 400, new byte[0]);
        }
    }

    private byte[] handshake(JSONObject message) throws Exception {
        if (message.getInt("step") == 0) {
            sessionKey = null;
            if (!id.equals(message.getString("username"))) throw new SecurityException("unknown user");
            a = new BigInteger(message.getString("A"), 16);
            if (a.mod(Srp6a.N).signum() == 0) throw new SecurityException("invalid A");
            BigInteger secret = Srp6a.randomSecret();
            b = secret;
            bPublic = Srp6a.k().multiply(verifier).add(Srp6a.G.modPow(secret, Srp6a.N)).mod(Srp6a.N);
            return new JSONObject().put("salt", hex.formatHex(salt)).put("B", bPublic.toString(16))
                    .toString().getBytes(StandardCharsets.UTF_8);
        }
        BigInteger u = Srp6a.u(a, bPublic);
        BigInteger shared = a.multiply(verifier.modPow(u, Srp6a.N)).modPow(b, Srp6a.N);
        byte[] key = Srp6a.hash(Srp6a.pad(shared));
        byte[] expected = Srp6a.clientProof(id, salt, a, bPublic, key);
        byte[] proof = hex.parseHex(message.getString("M1"));
        // A wrong setup code gives another key, so the phone's proof does not match.
        if (!MessageDigest.isEqual(expected, proof)) throw new SecurityException("wrong setup code");
        sessionKey = key;
        return new JSONObject().put("M2", hex.formatHex(Srp6a.serverProof(a, proof, key)))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject command(String path, JSONObject request) throws Exception {
        switch (path) {
            case "v3-info":
                return new JSONObject().put("id", id).put("env", "production").put("profile", "consumer-v3")
                        .put("protocol", "v3").put("security", "Security2/1");
            case "v3-scan": {
                int page = request.getInt("page");
                JSONArray found = new JSONArray();
                String[] ssids = networks.keySet().toArray(new String[0]);
                for (int i = page * 10; i < Math.min(ssids.length, page * 10 + 10); i++) {
                    found.put(new JSONObject().put("security", "wpa2-wpa3-personal").put("ssid_b64",
                            Base64.getEncoder().encodeToString(ssids[i].getBytes(StandardCharsets.UTF_8))));
                }
                return new JSONObject().put("page", page).put("networks", found);
            }
            case "v3-apply": {
                String ssid = new String(Base64.getDecoder().decode(request.getString("ssid_b64")), StandardCharsets.UTF_8);
                String attemptId = request.getString("attempt_id");
                if (!networks.containsKey(ssid)) {
                    return new JSONObject().put("attempt_id", attemptId).put("status", "CONFLICT");
                }
                appliedAttempt = attemptId;
                state = "WIFI_CONFIGURED_UNCLAIMED";
                wifi = networks.get(ssid).equals(request.getString("password")) ? "GOT_IP" : "AUTH_FAILED";
                CloudServer online = cloud;
                if ("GOT_IP".equals(wifi) && online != null) {
                    online.deviceOnline(id, attemptId, request.getString("claim_secret"));
                }
                return new JSONObject().put("attempt_id", attemptId).put("status", "CONFIG_SAVED");
            }
            case "v3-status":
                return new JSONObject().put("attempt_id", appliedAttempt == null ? "" : appliedAttempt)
                        .put("wifi", appliedAttempt == null ? "" : wifi).put("state", state);
            default:
                return null;
        }
    }
}
