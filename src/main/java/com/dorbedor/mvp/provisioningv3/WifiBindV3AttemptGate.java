package com.dorbedor.mvp.provisioningv3;

/**
 * Serializes bind phases without coupling them to any Android framework type.
 * A generation identifies the current phase; only a pending one can settle.
 */
final class WifiBindV3AttemptGate {
    private long generation;
    private boolean pending;

    long begin() {
        // Each begin makes every earlier id stale, so late callbacks from a previous phase can
        // neither match nor settle.
        generation += 1L;
        pending = true;
        return generation;
    }

    boolean hasPending() {
        return pending;
    }

    boolean isPending(long candidate) {
        return pending && candidate == generation;
    }

    boolean matches(long candidate) {
        return candidate == generation;
    }

    boolean settle(long candidate) {
        if (!isPending(candidate)) {
            return false;
        }
        pending = false;
        return true;
    }

    void invalidate() {
        // The generation is bumped as well as cleared, so the last issued id stops matching too.
        generation += 1L;
        pending = false;
    }
}
