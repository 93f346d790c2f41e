package com.dorbedor.mvp.provisioningv3;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Keeps at most one live ownership check (or other request to the claim service, see
 * {@link #submit}). Each callback gets exactly one outcome.
 */
final class V3OwnershipRunner {
    interface Callback extends Outcome<String> {
        void onSuccess(String ownership);
        void onFailure(String code);
    }

    /** What a request reports: its result, or its failure code. */
    interface Outcome<T> {
        void onSuccess(T result);
        void onFailure(String code);
    }

    /** A request's work on the worker thread; an IllegalStateException carries its code. */
    interface Work<T> {
        T run(V3OwnershipClient client) throws Exception;
    }

    private final Supplier<V3OwnershipClient> clients;
    /**
     * A single thread runs checks in order. A newer check waits while a cancelled one unwinds.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Outcome<?> activeCallback;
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
        submit(client -> client.check(token, setup), "OWNERSHIP_UNAVAILABLE", callback);
    }

    /**
     * Runs the work as the live request, in place of the current one; a null result or an
     * exception without a code reports failure.
     */
    <T> void submit(Work<T> work, String failure, Outcome<T> callback) {
        V3OwnershipClient client = clients.get();
        Outcome<?> cancelled;
        synchronized (this) {
            cancelled = activeCallback;
            if (activeClient != null) activeClient.cancel();
            activeClient = client;
            activeCallback = callback;
        }
        if (cancelled != null) cancelled.onFailure("CLAIM_CANCELLED");
        executor.execute(() -> run(work, failure, callback, client));
    }

    /**
     * After this call, the running check's result is dropped.
     */
    void cancel() {
        Outcome<?> callback;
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

    private <T> void run(Work<T> work, String failure, Outcome<T> callback, V3OwnershipClient client) {
        T result = null;
        // Exceptions other than IllegalStateException, and messages that are null, map to the
        // failure (OWNERSHIP_UNAVAILABLE for a check).
        String error = failure;
        try {
            result = work.run(client);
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
        if (result != null) callback.onSuccess(result);
        else callback.onFailure(error);
    }
}
