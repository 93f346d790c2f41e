package com.dorbedor.mvp.provisioningv3;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Keeps at most one live ownership check. Each callback gets exactly one outcome.
 */
final class V3OwnershipRunner {
    interface Callback {
        void onSuccess(String ownership);
        void onFailure(String code);
    }

    private final Supplier<V3OwnershipClient> clients;
    /**
     * A single thread runs checks in order. A newer check waits while a cancelled one unwinds.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Callback activeCallback;
    private V3OwnershipClient activeClient;

    V3OwnershipRunner(Supplier<V3OwnershipClient> clients) {
        this.clients = clients;
    }

    V3OwnershipRunner() {
        this(V3OwnershipClient::new);
    }

    /**
     * Starting replaces the current check. The old client is cancelled, and its callback gets
     * CLAIM_CANCELLED outside the lock.
     */
    void start(String token, SetupInput setup, Callback callback) {
        V3OwnershipClient client = clients.get();
        Callback cancelled;
        synchronized (this) {
            cancelled = activeCallback;
            if (activeClient != null) activeClient.cancel();
            activeClient = client;
            activeCallback = callback;
        }
        if (cancelled != null) cancelled.onFailure("CLAIM_CANCELLED");
        executor.execute(() -> run(token, setup, callback, client));
    }

    /**
     * After this call, the running check's result is dropped.
     */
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

    private void run(String token, SetupInput setup, Callback callback, V3OwnershipClient client) {
        String ownership = null;
        // Exceptions other than IllegalStateException, and messages that are null, map to
        // OWNERSHIP_UNAVAILABLE.
        String error = "OWNERSHIP_UNAVAILABLE";
        try {
            ownership = client.check(token, setup);
        } catch (IllegalStateException exception) {
            String message = exception.getMessage();
            error = message == null ? error : message;
        } catch (Exception ignored) {
        }
        synchronized (this) {
            // A check that was replaced or cancelled delivers nothing. Its callback already got
            // CLAIM_CANCELLED.
            if (activeCallback != callback) return;
            activeCallback = null;
            activeClient = null;
        }
        // Callbacks run on the executor thread, outside the lock.
        if (ownership != null) callback.onSuccess(ownership);
        else callback.onFailure(error);
    }
}
