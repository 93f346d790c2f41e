package com.dorbedor.mvp.provisioningv3;

import android.content.Context;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Creates the cloud claim of the stored attempt and records it (CREATED with its expiry). One
 * claim request at a time, in the manner of {@link V3OwnershipRunner}: a replaced or cancelled
 * request reports CLAIM_CANCELLED and delivers nothing more.
 */
final class V3CloudClaimRunner {
    interface Callback {
        void onSuccess(JSONObject result);
        void onFailure(String code);
    }

    private final V3AttemptStore store;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Callback activeCallback;
    private CloudClaimClient activeClient;

    V3CloudClaimRunner(Context context, V3AttemptStore store) {
        this.store = store;
    }

    void start(String token, V3AttemptRecord record, Callback callback) {
        if (token == null || token.isEmpty()) {
            callback.onFailure("CLAIM_AUTH_REQUIRED");
            return;
        }
        CloudClaimClient client = new CloudClaimClient();
        Callback cancelled;
        synchronized (this) {
            cancelled = activeCallback;
            if (activeClient != null) activeClient.cancel();
            activeClient = client;
            activeCallback = callback;
        }
        if (cancelled != null) cancelled.onFailure("CLAIM_CANCELLED");
        executor.execute(() -> run(token, record, callback, client));
    }

    void cancel() {
        Callback callback;
        synchronized (this) {
            callback = activeCallback;
            if (activeClient != null) activeClient.cancel();
            activeClient = null;
            activeCallback = null;
        }
        if (callback != null) callback.onFailure("CLAIM_CANCELLED");
    }

    void destroy() {
        cancel();
        executor.shutdownNow();
    }

    private void run(String token, V3AttemptRecord record, Callback callback, CloudClaimClient client) {
        JSONObject created = null;
        String error = "CLAIM_REQUEST_FAILED";
        try {
            created = client.create(token, record);
            // The claim is recorded before it is reported, so a repeated createClaim answers from
            // the store.
            store.save(record.withClaimCreated(created.getString("expires_at")));
        } catch (IllegalStateException exception) {
            created = null;
            if (exception.getMessage() != null) error = exception.getMessage();
        } catch (Exception ignored) {
            created = null;
        }
        synchronized (this) {
            if (activeCallback != callback) return;
            activeCallback = null;
            activeClient = null;
        }
        if (created != null) callback.onSuccess(created);
        else callback.onFailure(error);
    }
}
