package com.dorbedor.mvp.provisioningv3;

import com.dorbedor.mvp.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS client of the claim service (create, status, cancel) through {@link V3OwnershipClient}'s
 * exchange, with the claim service's codes. cancel() is final for the instance.
 */
class CloudClaimClient extends V3OwnershipClient {
    interface ConnectionFactory {
        HttpsURLConnection open(URL url) throws IOException;
    }

    /** Creates the claim of the attempt: {@code {status, attempt_id, expires_at}}. */
    JSONObject create(String token, V3AttemptRecord attempt) throws Exception {
        JSONObject body = new JSONObject()
                .put("attempt_id", attempt.attemptId)
                .put("claim_secret", attempt.claimSecret)
                .put("id", attempt.id)
                .put("env", attempt.env)
                .put("account_id", attempt.accountId);
        JSONObject response = post("/devices/v3/claims", token, body);
        if (!"created".equals(response.optString("status"))
                || !attempt.attemptId.equals(response.optString("attempt_id"))
                || response.optString("expires_at").isEmpty()) {
            throw new IllegalStateException("CLAIM_RESPONSE_INVALID");
        }
        return response;
    }

    /** The status document of the account's current claim. */
    JSONObject status(String token, String accountId) throws Exception {
        return post("/devices/v3/claims/status", token, new JSONObject().put("account_id", accountId));
    }

    /** Cancels the claim; returns the status the service reports. */
    String cancelClaim(String token, String accountId, String attemptId) throws Exception {
        JSONObject response = post("/devices/v3/claims/cancel", token,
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
        String response = post(url, token, body, deadline);
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            throw new IllegalStateException("CLAIM_RESPONSE_INVALID");
        }
    }

    @Override
    void checkStatus(int status) {
        if (status == 401) throw new IllegalStateException("CLAIM_AUTH_EXPIRED");
        if (status == 403) throw new IllegalStateException("CLAIM_REJECTED");
        if (status == 404) throw new IllegalStateException("CLAIM_NOT_FOUND");
        if (status == 409) throw new IllegalStateException("CLAIM_CONFLICT");
        if (status == 429) throw new IllegalStateException("CLAIM_RATE_LIMITED");
        if (status != 200) throw new IllegalStateException("CLAIM_UNAVAILABLE");
    }

    @Override
    String responseInvalidCode() {
        return "CLAIM_RESPONSE_INVALID";
    }
}
