/*
 * Asks the claim service whether a unit is free, owned by the caller or owned by someone else,
 * using one HTTPS POST under a ten-second deadline. check validates the token and the destination
 * and builds the JSON body; post sends it and reads a size-capped reply; parse accepts only schema
 * 1 with a known status. ensureActive runs between blocking steps, so cancel() from another thread
 * stops the request at the next step, and closing the registered stream and connection also
 * unblocks I/O already in progress. Errors the client detects itself are thrown as
 * IllegalStateException with a code as the message, while I/O errors propagate as thrown.
 */
package com.dorbedor.mvp.provisioningv3;

import com.dorbedor.mvp.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class V3OwnershipClient {
    /**
     * One budget for the whole check, counted from check(), shared by connect, write and read
     * rather than granted to each step.
     */
    static final int TIMEOUT_MS = 10_000;
    /**
     * The exact path a destination must have; because check appends /devices/v3/units/ownership,
     * the configured base must have the path /api/v1 with no trailing slash.
     */
    private static final String PATH = "/api/v1/devices/v3/units/ownership";
    private final CloudClaimClient.ConnectionFactory connections;
    /**
     * post registers the connection and stream in use here so cancel() on another thread can close
     * them; post clears each only if it still holds the same object.
     */
    private final AtomicReference<HttpsURLConnection> activeConnection = new AtomicReference<>();
    private final AtomicReference<Closeable> activeStream = new AtomicReference<>();
    /**
     * Never reset once set, so after cancel() every later call on this client fails with
     * CLAIM_CANCELLED.
     */
    private volatile boolean cancelled;

    V3OwnershipClient(CloudClaimClient.ConnectionFactory connections) {
        this.connections = connections;
    }

    V3OwnershipClient() {
        // The cast holds for every destination check accepts, since validateDestination admits
        // only https.
        this(url -> (HttpsURLConnection) url.openConnection());
    }

    void cancel() {
        cancelled = true;
        // getAndSet(null) gives each resource to exactly one closer; closing the stream makes a
        // write or read blocked in post throw at once.
        Closeable stream = activeStream.getAndSet(null);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {}
        }
        // Disconnecting covers the steps that happen before a stream is registered, such as the
        // connect or getResponseCode.
        HttpsURLConnection connection = activeConnection.getAndSet(null);
        if (connection != null) {
            connection.disconnect();
        }
    }

    String check(String token, SetupInput setup) throws Exception {
        // A null or empty token fails before any configuration or network work.
        if (token == null || token.isEmpty()) throw new IllegalStateException("CLAIM_AUTH_REQUIRED");
        String base = BuildConfig.PROVISIONING_V3_CLAIM_BASE_URL;
        // A build without a claim service base has no destination.
        if (base.equals("")) {
            throw new IllegalStateException("CLAIM_DESTINATION_INVALID");
        }
        // The URL is built by plain concatenation, so the shape of the base decides the final path
        // that validateDestination checks.
        URL url = new URL(base + "/devices/v3/units/ownership");
        validateDestination(url);
        // System.nanoTime is monotonic, so clock changes cannot stretch or shorten the deadline.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TIMEOUT_MS);
        // A client already cancelled or an interrupted thread fails here, before any connection is
        // opened.
        ensureActive(deadline);
        JSONObject body = new JSONObject();
        body.put("id", setup.id);
        body.put("env", setup.env);
        body.put("P", setup.setup);
        // The returned value is exactly one of FREE, OWNED_BY_YOU or OWNED_BY_OTHER.
        return parse(post(url, token, body, deadline));
    }

    /**
     * POSTs the JSON body with the bearer token to a validated destination within the deadline;
     * returns the text of a 200 response ({@link #checkStatus} maps the other statuses).
     */
    String post(URL url, String token, JSONObject body, long deadline) throws Exception {
        // The body is encoded before opening, so a JSON or encoding error leaves nothing to clean
        // up.
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = connections.open(url);
        // The connection is registered before any blocking call so cancel() can disconnect it
        // while it is connecting.
        activeConnection.set(connection);
        try {
            ensureActive(deadline);
            // Redirects are not followed, so a 302 reaches checkStatus and becomes
            // OWNERSHIP_UNAVAILABLE instead of reaching another host.
            connection.setInstanceFollowRedirects(false);
            // Both timeouts use only what is left of the deadline, e.g. 7200 ms if 2800 ms have
            // already passed.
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
                // compareAndSet clears the slot only if cancel() has not already taken it, so the
                // stream is never closed twice by design.
                activeStream.compareAndSet(output, null);
                try { output.close(); } catch (IOException ignored) {}
            }
            ensureActive(deadline);
            int status = connection.getResponseCode();
            ensureActive(deadline);
            // The status is checked before the body is read, so the body of an error response is
            // never read.
            checkStatus(status);
            InputStream input = connection.getInputStream();
            activeStream.set(input);
            try {
                return readResponse(input, deadline);
            } finally {
                activeStream.compareAndSet(input, null);
                try { input.close(); } catch (IOException ignored) {}
            }
        } finally {
            // This clears the slot only if it still holds this connection; disconnect then runs on
            // every exit path.
            activeConnection.compareAndSet(connection, null);
            connection.disconnect();
        }
    }

    /**
     * Maps 401 to CLAIM_AUTH_EXPIRED, 403 to OWNERSHIP_REJECTED and 429 to OWNERSHIP_RATE_LIMITED;
     * any other non-200, e.g. 500 or 302, becomes OWNERSHIP_UNAVAILABLE.
     */
    void checkStatus(int status) {
        if (status == 401) throw new IllegalStateException("CLAIM_AUTH_EXPIRED");
        if (status == 403) throw new IllegalStateException("OWNERSHIP_REJECTED");
        if (status == 429) throw new IllegalStateException("OWNERSHIP_RATE_LIMITED");
        if (status != 200) throw new IllegalStateException("OWNERSHIP_UNAVAILABLE");
    }

    /**
     * {"schema":1,"status":"FREE"} returns "FREE"; a missing schema (read as -1), schema 2, an
     * unknown status or text that is not JSON all throw OWNERSHIP_RESPONSE_INVALID.
     */
    private static String parse(String response) {
        try {
            JSONObject document = new JSONObject(response);
            String status = document.optString("status");
            boolean state = "FREE".equals(status) || "OWNED_BY_YOU".equals(status) || "OWNED_BY_OTHER".equals(status);
            if (document.optInt("schema", -1) != 1 || !state) throw new IllegalStateException("OWNERSHIP_RESPONSE_INVALID");
            return status;
        } catch (JSONException exception) {
            throw new IllegalStateException("OWNERSHIP_RESPONSE_INVALID");
        }
    }

    /**
     * Reads in 512-byte chunks and accepts at most 1024 bytes in total, e.g. 1000 bytes held plus
     * a 512-byte read gives 1512 and throws.
     */
    private String readResponse(InputStream input, long deadline) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        while (true) {
            int read = input.read(buffer);
            if (read == -1) {
                // Checked again at end of stream, so a cancel or timeout during the last read
                // still beats a successful return.
                ensureActive(deadline);
                return output.toString(StandardCharsets.UTF_8.name());
            }
            ensureActive(deadline);
            if (output.size() + read > 1024) throw new IllegalStateException(responseInvalidCode());
            output.write(buffer, 0, read);
        }
    }

    /**
     * The code thrown by readResponse when the body passes 1024 bytes.
     */
    String responseInvalidCode() {
        return "OWNERSHIP_RESPONSE_INVALID";
    }

    /**
     * Cancellation is checked before the deadline, so a cancelled request reports CLAIM_CANCELLED
     * even when it is also late.
     */
    void ensureActive(long deadline) {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IllegalStateException("CLAIM_CANCELLED");
        // Comparing the difference with zero instead of comparing the two timestamps stays correct
        // if nanoTime wraps around.
        if (deadline - System.nanoTime() <= 0) throw new IllegalStateException("CLAIM_TIMEOUT");
    }

    /**
     * Clamps the remaining time to the range 1 to TIMEOUT_MS; a late deadline gives 1 rather than
     * 0, because a zero timeout on a URLConnection means wait forever.
     */
    private static int remainingMillis(long deadline) {
        long millis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
        if (millis <= 0) return 1;
        return (int) Math.min(TIMEOUT_MS, millis);
    }

    /**
     * Passes only https URLs whose host equals the configured base's host and whose path is
     * exactly PATH, with no user info, query or fragment.
     */
    static void validateDestination(URL url) throws MalformedURLException {
        if (
            !"https".equals(url.getProtocol()) ||
            !claimServiceHost().equals(url.getHost()) ||
            !PATH.equals(url.getPath()) ||
            url.getUserInfo() != null ||
            url.getQuery() != null ||
            url.getRef() != null
        ) {
            throw new IllegalStateException("CLAIM_DESTINATION_INVALID");
        }
    }

    /** The host of the configured claim service base. */
    private static String claimServiceHost() throws MalformedURLException {
        // The base is parsed again on each call; a base that cannot be parsed throws
        // MalformedURLException out of check.
        return new URL(BuildConfig.PROVISIONING_V3_CLAIM_BASE_URL).getHost();
    }
}
