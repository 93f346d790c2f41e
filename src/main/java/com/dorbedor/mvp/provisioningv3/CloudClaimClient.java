package com.dorbedor.mvp.provisioningv3;

import com.dorbedor.mvp.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS client of the claim service (create, status, cancel), in the conventions of
 * {@link V3OwnershipClient}: JSON, a bearer token, no redirects, one deadline for the whole
 * exchange, a capped response, and IllegalStateException codes. cancel() is final for the instance.
 */
class CloudClaimClient {
    interface ConnectionFactory {
        HttpsURLConnection open(URL url) throws IOException;
    }

    static final int TIMEOUT_MS = 10_000;
    static final String CREATE_PATH = "/devices/v3/claims";
    static final String STATUS_PATH = "/devices/v3/claims/status";
    static final String CANCEL_PATH = "/devices/v3/claims/cancel";
    private static final int MAX_RESPONSE_BYTES = 4096;

    private final ConnectionFactory connections;
    private final AtomicReference<HttpsURLConnection> activeConnection = new AtomicReference<>();
    private final AtomicReference<Closeable> activeStream = new AtomicReference<>();
    private volatile boolean cancelled;

    CloudClaimClient(ConnectionFactory connections) {
        this.connections = connections;
    }

    CloudClaimClient() {
        this(url -> (HttpsURLConnection) url.openConnection());
    }

    void cancel() {
        cancelled = true;
        Closeable stream = activeStream.getAndSet(null);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {}
        }
        HttpsURLConnection connection = activeConnection.getAndSet(null);
        if (connection != null) connection.disconnect();
    }

    /** Creates the claim of the attempt: {@code {status, attempt_id, expires_at}}. */
    JSONObject create(String token, V3AttemptRecord attempt) throws Exception {
        JSONObject body = new JSONObject()
                .put("attempt_id", attempt.attemptId)
                .put("claim_secret", attempt.claimSecret)
                .put("id", attempt.id)
                .put("env", attempt.env)
                .put("account_id", attempt.accountId);
        JSONObject response = post(CREATE_PATH, token, body);
        if (!"created".equals(response.optString("status"))
                || !attempt.attemptId.equals(response.optString("attempt_id"))
                || response.optString("expires_at").isEmpty()) {
            throw new IllegalStateException("CLAIM_RESPONSE_INVALID");
        }
        return response;
    }

    /** The status document of the account's current claim. */
    JSONObject status(String token, String accountId) throws Exception {
        return post(STATUS_PATH, token, new JSONObject().put("account_id", accountId));
    }

    /** Cancels the claim; returns the status the service reports. */
    String cancelClaim(String token, String accountId, String attemptId) throws Exception {
        JSONObject response = post(CANCEL_PATH, token,
                new JSONObject().put("account_id", accountId).put("attempt_id", attemptId));
        String status = response.optString("status");
        if (status.isEmpty()) throw new IllegalStateException("CLAIM_RESPONSE_INVALID");
        return status;
    }

    private JSONObject post(String path, String token, JSONObject body) throws Exception {
        if (token == null || token.isEmpty()) throw new IllegalStateException("CLAIM_AUTH_REQUIRED");
        String base = BuildConfig.PROVISIONING_V3_CLAIM_BASE_URL;
        if (base.isEmpty()) throw new IllegalStateException("CLAIM_DESTINATION_INVALID");
        URL url = new URL(base + path);
        // The bearer token goes only to an https destination without user info, query or fragment.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
                || url.getQuery() != null || url.getRef() != null) {
            throw new IllegalStateException("CLAIM_DESTINATION_INVALID");
        }
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TIMEOUT_MS);
        ensureActive(deadline);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = connections.open(url);
        activeConnection.set(connection);
        try {
            ensureActive(deadline);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(remainingMillis(deadline));
            connection.setReadTimeout(remainingMillis(deadline));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            OutputStream output = connection.getOutputStream();
            activeStream.set(output);
            try {
                ensureActive(deadline);
                output.write(bytes);
            } finally {
                activeStream.compareAndSet(output, null);
                try { output.close(); } catch (IOException ignored) {}
            }
            ensureActive(deadline);
            int status = connection.getResponseCode();
            ensureActive(deadline);
            if (status == 401) throw new IllegalStateException("CLAIM_AUTH_EXPIRED");
            if (status == 403) throw new IllegalStateException("CLAIM_REJECTED");
            if (status == 404) throw new IllegalStateException("CLAIM_NOT_FOUND");
            if (status == 409) throw new IllegalStateException("CLAIM_CONFLICT");
            if (status == 429) throw new IllegalStateException("CLAIM_RATE_LIMITED");
            if (status != 200) throw new IllegalStateException("CLAIM_UNAVAILABLE");
            InputStream input = connection.getInputStream();
            activeStream.set(input);
            try {
                return new JSONObject(readResponse(input, deadline));
            } catch (JSONException e) {
                throw new IllegalStateException("CLAIM_RESPONSE_INVALID");
            } finally {
                activeStream.compareAndSet(input, null);
                try { input.close(); } catch (IOException ignored) {}
            }
        } finally {
            activeConnection.compareAndSet(connection, null);
            connection.disconnect();
        }
    }

    private String readResponse(InputStream input, long deadline) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        while (true) {
            int read = input.read(buffer);
            if (read == -1) {
                ensureActive(deadline);
                return output.toString(StandardCharsets.UTF_8.name());
            }
            ensureActive(deadline);
            if (output.size() + read > MAX_RESPONSE_BYTES) throw new IllegalStateException("CLAIM_RESPONSE_INVALID");
            output.write(buffer, 0, read);
        }
    }

    private void ensureActive(long deadline) {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IllegalStateException("CLAIM_CANCELLED");
        if (deadline - System.nanoTime() <= 0) throw new IllegalStateException("CLAIM_TIMEOUT");
    }

    private static int remainingMillis(long deadline) {
        long millis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
        if (millis <= 0) return 1;
        return (int) Math.min(TIMEOUT_MS, millis);
    }
}
