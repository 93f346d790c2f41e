package com.dorbedor.mvp.provisioningv3;

/** Attempt id that owns the network binding made by the WifiBindV3 plugin. */
final class WifiBindV3AttemptOwner {
    private String owner;

    synchronized void begin(String attemptId) {
        owner = attemptId;
    }

    synchronized boolean permits(String attemptId) {
        // A null owner permits only a null id; otherwise the ids must be equal.
        return owner == null ? attemptId == null : owner.equals(attemptId);
    }

    synchronized void clearIfOwner(String attemptId) {
        if (permits(attemptId)) {
            owner = null;
        }
    }

    synchronized void clear() {
        owner = null;
    }
}
