/*
 * Clears the stored attempt once its claim has ended. It returns true when nothing is stored or
 * the record is terminal, and throws for missing ids, mismatched account or attempt, or a claim
 * still in progress.
 */
package com.dorbedor.mvp.provisioningv3;

final class V3AttemptCloser {
    private V3AttemptCloser() {}

    static boolean close(V3AttemptStore store, String accountId, String attemptId) throws Exception {
        if (accountId == null || accountId.isEmpty()
                || attemptId == null || attemptId.isEmpty()) {
            throw new IllegalStateException("CLAIM_CLOSE_REQUIRED");
        }
        V3AttemptRecord saved = store.load();
        if (saved == null) return true;
        if (!accountId.equals(saved.accountId)) {
            throw new IllegalStateException("CLAIM_ACCOUNT_MISMATCH");
        }
        if (!attemptId.equals(saved.attemptId)) {
            throw new IllegalStateException("CLAIM_ATTEMPT_MISMATCH");
        }
        // Only EXPIRED, CANCELLED and OWNED count as terminal; PENDING and CREATED raise
        // CLAIM_NOT_TERMINAL and keep the record.
        if ("EXPIRED".equals(saved.claimStatus) || "CANCELLED".equals(saved.claimStatus)
                || "OWNED".equals(saved.claimStatus)) {
            store.clear();
            return true;
        }
        throw new IllegalStateException("CLAIM_NOT_TERMINAL");
    }
}
