package com.dorbedor.mvp.provisioningv3;

import android.content.Context;

import org.json.JSONObject;

/**
 * Creates the cloud claim of the stored attempt and records it (CREATED with its expiry) before
 * reporting it, so a repeated createClaim answers from the store.
 */
final class V3CloudClaimRunner {
    interface Callback extends V3OwnershipRunner.Outcome<JSONObject> {
    }

    private final V3AttemptStore store;
    private final V3OwnershipRunner requests = new V3OwnershipRunner(CloudClaimClient::new);

    V3CloudClaimRunner(Context context, V3AttemptStore store) {
        this.store = store;
    }

    void start(String token, V3AttemptRecord record, Callback callback) {
        if (token == null || token.isEmpty()) {
            callback.onFailure("CLAIM_AUTH_REQUIRED");
            return;
        }
        requests.submit(client -> {
            JSONObject created = ((CloudClaimClient) client).create(token, record);
            store.save(record.withClaimCreated(created.getString("expires_at")));
            return created;
        }, "CLAIM_REQUEST_FAILED", callback);
    }

    void cancel() {
        requests.cancel();
    }

    void destroy() {
        requests.destroy();
    }
}
