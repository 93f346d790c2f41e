package com.dorbedor.mvp.provisioningv3;

import android.content.Context;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the claim status of the account's stored attempt and records a terminal status (EXPIRED,
 * CANCELLED, OWNED) in the store, where createClaim and V3AttemptCloser look for it. One request
 * at a time, as {@link V3OwnershipRunner}.
 */
final class V3ClaimStatusRunner {
    interface Callback {
        void onSuccess(JSONObject response);
        void onFailure(String code);
    }

    private final V3AttemptStore store;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Callback activeCallback;
    private CloudClaimClient activeClient;

    V3ClaimStatusRunner(Context context, V3AttemptStore store) {
        this.store = store;
    }

    void start(String token, String accountId, Callback callback) {
        CloudClaimClient client = new CloudClaimClient();
        Callback cancelled;
        synchronized (this) {
            cancelled = activeCallback;
            if (activeClient != null) activeClient.cancel();
            activeClient = client;
            activeCallback = callback;
        }
        if (cancelled != null) cancelled.onFailure("CLAIM_CANCELLED");
        executor.execute(() -> run(token, accountId, callback, client));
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

    private void run(String token, String accountId, Callback callback, CloudClaimClient client) {
        JSONObject response = null;
        String error = "CLAIM_STATUS_UNAVAILABLE";
        try {
            V3AttemptRecord record = store.load();
            if (record == null) throw new IllegalStateException("V3_ATTEMPT_REQUIRED");
            if (!record.accountId.equals(accountId)) throw new IllegalStateException("CLAIM_ACCOUNT_MISMATCH");
            response = client.status(token, accountId);
            V3ClaimStatus status = V3ClaimStatus.parse(response, record);
            if ("EXPIRED".equals(status.status) || "CANCELLED".equals(status.status)
                    || "OWNED".equals(status.status)) {
                store.save(record.withClaimStatus(status.status, status.expiresAt));
            }
        } catch (IllegalStateException exception) {
            response = null;
            if (exception.getMessage() != null) error = exception.getMessage();
        } catch (Exception ignored) {
            response = null;
        }
        synchronized (this) {
            if (activeCallback != callback) return;
            activeCallback = null;
            activeClient = null;
        }
        if (response != null) callback.onSuccess(response);
        else callback.onFailure(error);
    }
}
