/*
 * Fetches the claim status for an account in a task on a V3OwnershipRunner, failing with
 * CLAIM_STATUS_UNAVAILABLE. The task loads the stored attempt, requires it and a matching account,
 * asks the claim client for status, and parses the answer against the record, which also checks
 * the attempt id. Only EXPIRED, CANCELLED and OWNED are written back, with the reported expiry.
 * The raw answer is the task's result.
 */
package com.dorbedor.mvp.provisioningv3;

import android.content.Context;

import org.json.JSONObject;

/**
 * Reads the claim status of the account's stored attempt and records a terminal status (EXPIRED,
 * CANCELLED, OWNED) in the store, where createClaim and V3AttemptCloser look for it.
 */
final class V3ClaimStatusRunner {
    interface Callback extends V3OwnershipRunner.Outcome<JSONObject> {
    }

    private final V3AttemptStore store;
    private final V3OwnershipRunner requests = new V3OwnershipRunner(CloudClaimClient::new);

    /**
     * The context is accepted but not kept.
     */
    V3ClaimStatusRunner(Context context, V3AttemptStore store) {
        this.store = store;
    }

    void start(String token, String accountId, Callback callback) {
        requests.submit(client -> {
            V3AttemptRecord record = store.load();
            if (record == null) throw new IllegalStateException("V3_ATTEMPT_REQUIRED");
            if (!record.accountId.equals(accountId)) throw new IllegalStateException("CLAIM_ACCOUNT_MISMATCH");
            JSONObject response = ((CloudClaimClient) client).status(token, accountId);
            V3ClaimStatus status = V3ClaimStatus.parse(response, record);
            // Any other status, such as CREATED, leaves the stored record unchanged.
            if ("EXPIRED".equals(status.status) || "CANCELLED".equals(status.status)
                    || "OWNED".equals(status.status)) {
                store.save(record.withClaimStatus(status.status, status.expiresAt));
            }
            // The raw response is returned, not the parsed snapshot, so the caller gets device and
            // online exactly as sent.
            return response;
        }, "CLAIM_STATUS_UNAVAILABLE", callback);
    }

    void cancel() {
        requests.cancel();
    }

    void destroy() {
        requests.destroy();
    }
}
