package com.dorbedor.mvp.provisioningv3;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks one outstanding capture token per BSSID, taken from a counter that only increases. A new
 * begin for the same BSSID replaces its token, so take succeeds only for the latest token, and
 * only once.
 */
final class V3CaptureGate {
    private final Map<String, Long> captures = new HashMap<>();
    private long generation;

    synchronized long begin(String bssid) {
        long token = generation + 1;
        generation = token;
        captures.put(bssid, token);
        return token;
    }

    synchronized boolean take(String bssid, long token) {
        // Tokens start at 1, so 0 or a negative value is always refused.
        if (token > 0 && Long.valueOf(token).equals(captures.get(bssid))) {
            captures.remove(bssid);
            return true;
        }
        return false;
    }

    synchronized void retire(String bssid) {
        captures.remove(bssid);
    }

    synchronized void retire(String bssid, long token) {
        // Removes the entry only if the token is still current, so it never drops a newer capture.
        if (Long.valueOf(token).equals(captures.get(bssid))) captures.remove(bssid);
    }

    synchronized void clear() {
        captures.clear();
    }
}
