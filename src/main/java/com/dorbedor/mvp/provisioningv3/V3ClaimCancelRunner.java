package com.dorbedor.mvp.provisioningv3;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cancels the claim of the stored attempt once the account and attempt match the record, and
 * records it as CANCELLED.
 */
final class V3ClaimCancelRunner {
    interface Callback {
        void onSuccess(String status);
        void onFailure(String code);
    }

    private final V3AttemptStore store;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private CloudClaimClient activeClient;

    V3ClaimCancelRunner(V3AttemptStore store) {
        this.store = store;
    }

    void start(String token, String accountId, String attemptId, Callback callback) {
        CloudClaimClient client = new CloudClaimClient();
        synchronized (this) {
            activeClient = client;
        }
        executor.execute(() -> {
            String status = null;
            String error = "CLAIM_CANCEL_FAILED";
            try {
                V3AttemptRecord record = store.load();
                if (record == null) throw new IllegalStateException("V3_ATTEMPT_REQUIRED");
                if (!record.accountId.equals(accountId)) throw new IllegalStateException("CLAIM_ACCOUNT_MISMATCH");
                if (!record.attemptId.equals(attemptId)) throw new IllegalStateException("CLAIM_ATTEMPT_MISMATCH");
                status = client.cancelClaim(token, accountId, attemptId);
                store.save(record.withClaimStatus("CANCELLED", record.claimExpiresAt));
            } catch (IllegalStateException exception) {
                status = null;
                if (exception.getMessage() != null) error = exception.getMessage();
            } catch (Exception ignored) {
                status = null;
            }
            if (status != null) callback.onSuccess(status);
            else callback.onFailure(error);
        });
    }

    void destroy() {
        synchronized (this) {
            if (activeClient != null) activeClient.cancel();
            activeClient = null;
        }
        executor.shutdownNow();
    }
}
