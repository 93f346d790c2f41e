package com.dorbedor.mvp.provisioningv3;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps at most one live claim-service request, as {@link V3OwnershipRunner} does for ownership:
 * starting replaces the current request, and a replaced or cancelled request reports
 * CLAIM_CANCELLED once and delivers nothing more.
 */
abstract class V3CloudRequests {
    interface Callback {
        void onSuccess(JSONObject result);
        void onFailure(String code);
    }

    /** The request's work on the worker thread; an IllegalStateException carries its code. */
    interface Work {
        JSONObject run(CloudClaimClient client) throws Exception;
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Callback activeCallback;
    private CloudClaimClient activeClient;

    void submit(Work work, String failure, Callback callback) {
        CloudClaimClient client = new CloudClaimClient();
        Callback cancelled;
        synchronized (this) {
            cancelled = activeCallback;
            if (activeClient != null) activeClient.cancel();
            activeClient = client;
            activeCallback = callback;
        }
        if (cancelled != null) cancelled.onFailure("CLAIM_CANCELLED");
        executor.execute(() -> run(work, failure, callback, client));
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

    private void run(Work work, String failure, Callback callback, CloudClaimClient client) {
        JSONObject result = null;
        String error = failure;
        try {
            result = work.run(client);
        } catch (IllegalStateException exception) {
            if (exception.getMessage() != null) error = exception.getMessage();
        } catch (Exception ignored) {
            // Reported as the request's general failure.
        }
        synchronized (this) {
            if (activeCallback != callback) return;
            activeCallback = null;
            activeClient = null;
        }
        if (result != null) callback.onSuccess(result);
        else callback.onFailure(error);
    }
}
