/*
 * Immutable record of one provisioning attempt, holding the label fields, the owning account, the
 * claim state and a random claim secret. Changes to the claim state produce a new instance through
 * the with methods, which keep every other field, including createdAtMs. create builds a new
 * attempt from a SetupInput with a random UUID, a fresh secret, PENDING status, no expiry and the
 * current time.
 */
package com.dorbedor.mvp.provisioningv3;

import java.security.SecureRandom;
import java.util.UUID;

final class V3AttemptRecord {
    final String attemptId;
    final String claimSecret;
    final String id;
    final String env;
    final String setup;
    final String accountId;
    final String claimStatus;
    final String claimExpiresAt;
    final long createdAtMs;

    V3AttemptRecord(
            String attemptId,
            String claimSecret,
            String id,
            String env,
            String setup,
            String accountId
    ) {
        // Defaults to PENDING with no expiry; the shorter constructors set createdAtMs to 0,
        // unlike create.
        this(attemptId, claimSecret, id, env, setup, accountId, "PENDING", null);
    }

    V3AttemptRecord(
            String attemptId,
            String claimSecret,
            String id,
            String env,
            String setup,
            String accountId,
            String claimStatus,
            String claimExpiresAt
    ) {
        this(
                attemptId,
                claimSecret,
                id,
                env,
                setup,
                accountId,
                claimStatus,
                claimExpiresAt,
                0
        );
    }

    V3AttemptRecord(
            String attemptId,
            String claimSecret,
            String id,
            String env,
            String setup,
            String accountId,
            String claimStatus,
            String claimExpiresAt,
            long createdAtMs
    ) {
        this.attemptId = attemptId;
        this.claimSecret = claimSecret;
        this.id = id;
        this.env = env;
        this.setup = setup;
        this.accountId = accountId;
        this.claimStatus = claimStatus;
        this.claimExpiresAt = claimExpiresAt;
        this.createdAtMs = createdAtMs;
    }

    /**
     * Shorthand for withClaimStatus with status CREATED.
     */
    V3AttemptRecord withClaimCreated(String expiresAt) {
        return new V3AttemptRecord(
                attemptId, claimSecret, id, env, setup, accountId,
                "CREATED", expiresAt, createdAtMs
        );
    }

    V3AttemptRecord withClaimStatus(String status, String expiresAt) {
        return new V3AttemptRecord(
                attemptId, claimSecret, id, env, setup, accountId,
                status, expiresAt, createdAtMs
        );
    }

    static V3AttemptRecord create(SetupInput in, String accountId) {
        // The secret is 32 random bytes. 32 is not a multiple of 3, so it encodes to 10 full
        // groups of 4 characters plus 3, giving 43 characters.
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        return new V3AttemptRecord(
                UUID.randomUUID().toString(),
                encodeBase64Url(raw),
                in.id,
                in.env,
                in.setup,
                accountId,
                "PENDING",
                null,
                System.currentTimeMillis()
        );
    }

    // Unpadded URL-safe Base64.
    private static String encodeBase64Url(byte[] data) {
        final char[] table =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
                        .toCharArray();
        // Capacity is the character count for unpadded output: (32 * 8 + 5) / 6 = 43.
        StringBuilder out = new StringBuilder((data.length * 8 + 5) / 6);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xff;
            out.append(table[b0 >>> 2]);
            // A missing second byte is treated as 0 so that the second character still carries the
            // low bits of b0.
            int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
            out.append(table[((b0 & 3) << 4) | (b1 >>> 4)]);
            // The third character is emitted only when a second byte exists, and the fourth only
            // when a third exists, so no padding is produced.
            if (i + 1 < data.length) {
                int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
                out.append(table[((b1 & 15) << 2) | (b2 >>> 6)]);
            }
            if (i + 2 < data.length) {
                out.append(table[data[i + 2] & 63]);
            }
        }
        return out.toString();
    }
}
