package com.dorbedor.mvp.provisioningv3;

import android.content.Context;

import org.json.JSONObject;

/**
 * Creates the cloud claim of the stored attempt and records it (CREATED with its expiry) before
 * reporting it, so a repeated createClaim answers from the store.
 */
final class V3CloudClaimRunner extends V3CloudRequests {
    interface Callback extends V3CloudRequests.Callback {
    }

    private final V3AttemptStore store;

    V3CloudClaimRunner(Context context, V3AttemptStore store) {
        this.store = store;
    }

    void start(String token, V3AttemptRecord record, Callback callback) {
        if (token == null || token.isEmpty()) {
            callback.onFailure("CLAIM_AUTH_REQUIRED");
            return;
        }
        submit(client -> {
            JSONObject created = client.create(token, record);
            store.save(record.withClaimCreated(created.getString("expires_at")));
            return created;
        }, "CLAIM_REQUEST_FAILED", callback);
    }
}
