/*
 * Cancels the stored attempt's claim in a task handed to a V3OwnershipRunner, with
 * CLAIM_CANCEL_FAILED as its failure code. The task loads the attempt record, checks it against
 * the given account and attempt, and asks the claim client to cancel. It then saves the record as
 * CANCELLED and yields the service's answer string.
 */
package com.dorbedor.mvp.provisioningv3;

/**
 * Cancels the claim of the stored attempt once the account and attempt match the record, and
 * records it as CANCELLED.
 */
final class V3ClaimCancelRunner {
    interface Callback extends V3OwnershipRunner.Outcome<String> {
    }

    private final V3AttemptStore store;
    private final V3OwnershipRunner requests = new V3OwnershipRunner(CloudClaimClient::new);

    V3ClaimCancelRunner(V3AttemptStore store) {
        this.store = store;
    }

    void start(String token, String accountId, String attemptId, Callback callback) {
        requests.submit(client -> {
            V3AttemptRecord record = store.load();
            if (record == null) throw new IllegalStateException("V3_ATTEMPT_REQUIRED");
            // Both checks run before any request, so a call for another account or an older
            // attempt never reaches the service.
            if (!record.accountId.equals(accountId)) throw new IllegalStateException("CLAIM_ACCOUNT_MISMATCH");
            if (!record.attemptId.equals(attemptId)) throw new IllegalStateException("CLAIM_ATTEMPT_MISMATCH");
            String status = ((CloudClaimClient) client).cancelClaim(token, accountId, attemptId);
            // Saved only after cancelClaim returns, so a thrown cancel leaves the stored status as
            // it was; the stored expiry is kept.
            store.save(record.withClaimStatus("CANCELLED", record.claimExpiresAt));
            return status;
        }, "CLAIM_CANCEL_FAILED", callback);
    }

    void destroy() {
        requests.destroy();
    }
}
