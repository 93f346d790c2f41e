package com.dorbedor.stubs;

import static com.dorbedor.stubs.LoopbackTls.reply;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the cloud claim service, HTTPS on loopback under {@code /api/v1}. Bearer tokens
 * are plain strings it maps to accounts (no sign-in service). It keeps the real books: claims per
 * attempt with a 15-minute expiry, consumed when the device comes online with the attempt's claim
 * secret (the unit then belongs to the claim's account and appears as a device), cancellation,
 * and the ownership of units.
 */
public final class CloudServer {
    public static final int PORT = 18444;
    public static final String BASE = "https://localhost:" + PORT + "/api/v1";
    private static CloudServer running;

    private static final class Claim {
        String attemptId;
        String secret;
        String unitId;
        String account;
        String status = "CREATED";
        Instant expiresAt;
        Instant consumedAt;
    }

    /** Token to account. */
    public final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Claim> claims = new LinkedHashMap<>();
    private final Map<String, String> owners = new HashMap<>();
    /** Devices that came online: unit id to the claim secret they presented. */
    private final Map<String, String> online = new HashMap<>();
    private final Map<String, Instant> onlineAt = new HashMap<>();

    private CloudServer() throws Exception {
        LoopbackTls.server(PORT, "/api/v1/", this::handle).start();
    }

    /** Starts the service once per process, or resets its books, with the run's tokens. */
    public static synchronized CloudServer start(Map<String, String> tokens) throws Exception {
        if (running == null) running = new CloudServer();
        synchronized (running) {
            running.tokens.clear();
            running.tokens.putAll(tokens);
            running.claims.clear();
            running.owners.clear();
            running.online.clear();
            running.onlineAt.clear();
        }
        return running;
    }

    /** The device reached the service with the attempt's claim secret. */
    public synchronized void deviceOnline(String unitId, String attemptId, String claimSecret) {
        online.put(unitId, claimSecret);
        onlineAt.put(unitId, Instant.now());
        consume(claims.get(attemptId));
    }

    private void consume(Claim claim) {
        if (claim == null || !"CREATED".equals(claim.status)) return;
        if (!claim.secret.equals(online.get(claim.unitId))) return;
        claim.status = "OWNED";
        claim.consumedAt = Instant.now();
        owners.put(claim.unitId, claim.account);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v1".length());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String account = authorization == null || !authorization.startsWith("Bearer ")
                ? null : tokens.get(authorization.substring(7));
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (account == null) {
                reply(exchange, 401, null);
            } else if (path.equals("/devices/v3/units/ownership")) {
                String owner = owners.get(request.getString("id"));
                reply(exchange, 200, new JSONObject().put("schema", 1).put("status",
                        owner == null ? "FREE" : owner.equals(account) ? "OWNED_BY_YOU" : "OWNED_BY_OTHER"));
            } else if (!account.equals(request.optString("account_id"))) {
                reply(exchange, 403, null);
            } else if (path.equals("/devices/v3/claims")) {
                create(exchange, account, request);
            } else if (path.equals("/devices/v3/claims/status")) {
                Claim claim = latest(account);
                if (claim == null) reply(exchange, 404, null); else reply(exchange, 200, statusOf(claim));
            } else if (path.equals("/devices/v3/claims/cancel")) {
                Claim claim = claims.get(request.getString("attempt_id"));
                if (claim == null || !claim.account.equals(account)) reply(exchange, 404, null);
                else if (!"CREATED".equals(expire(claim).status)) reply(exchange, 409, null);
                else {
                    claim.status = "CANCELLED";
                    reply(exchange, 200, new JSONObject().put("status", claim.status));
                }
            } else {
                reply(exchange, 404, null);
            }
        } catch (Exception malformed) {
            reply(exchange, 400, null);
        }
    }

    private void create(HttpExchange exchange, String account, JSONObject request) throws Exception {
        String unitId = request.getString("id");
        String owner = owners.get(unitId);
        if (owner != null && !owner.equals(account)) {
            reply(exchange, 409, null);
            return;
        }
        Claim claim = new Claim();
        claim.attemptId = request.getString("attempt_id");
        claim.secret = request.getString("claim_secret");
        claim.unitId = unitId;
        claim.account = account;
        claim.expiresAt = Instant.now().plus(15, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS);
        claims.put(claim.attemptId, claim);
        // A device already online with this secret consumes the claim at once.
        consume(claim);
        reply(exchange, 200, new JSONObject().put("status", "created").put("attempt_id", claim.attemptId)
                .put("expires_at", claim.expiresAt.toString()));
    }

    private Claim latest(String account) {
        Claim found = null;
        for (Claim claim : claims.values()) if (claim.account.equals(account)) found = claim;
        return found == null ? null : expire(found);
    }

    private static Claim expire(Claim claim) {
        if ("CREATED".equals(claim.status) && Instant.now().isAfter(claim.expiresAt)) claim.status = "EXPIRED";
        return claim;
    }

    private JSONObject statusOf(Claim claim) throws Exception {
        boolean owned = "OWNED".equals(claim.status);
        Instant seen = onlineAt.get(claim.unitId);
        return new JSONObject().put("schema", 1).put("attempt_id", claim.attemptId).put("status", claim.status)
                .put("expires_at", claim.expiresAt.toString())
                .put("consumed_at", claim.consumedAt == null ? JSONObject.NULL : claim.consumedAt.toString())
                .put("device", !owned ? JSONObject.NULL : new JSONObject().put("device_id", "dev-" + claim.unitId)
                        .put("unit_id", claim.unitId).put("name", "NODO " + claim.unitId)
                        .put("device_type", "nodo-v3").put("driver_type", "v3"))
                .put("online", new JSONObject().put("status", seen == null ? "UNKNOWN" : "ONLINE")
                        .put("source", seen == null ? JSONObject.NULL : "device")
                        .put("reported_at", seen == null ? JSONObject.NULL : seen.toString()));
    }
}
