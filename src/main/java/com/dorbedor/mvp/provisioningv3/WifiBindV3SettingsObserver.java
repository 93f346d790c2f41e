/*
 * Wraps a downstream callback to track when an observation round is finished. Networks listed
 * through expect() stay pending until a candidate or loss event is seen for them. Once
 * finishSnapshot has been called and nothing is left pending, onObservationExhausted is forwarded.
 * If the timer fires first, SSID_UNAVAILABLE is forwarded instead. The exhausted flag makes sure
 * only one of these two ends is ever signalled, and downstream calls and subscription closes
 * happen outside the monitor.
 */
package com.dorbedor.mvp.provisioningv3;

import java.util.HashSet;
import java.util.Set;

final class WifiBindV3SettingsObserver implements WifiBindV3Connectivity.Callback {
    private final WifiBindV3Connectivity.Callback downstream;
    private final WifiBindV3ObservationTimer timer;
    private final Set<WifiBindV3Network> pending = new HashSet<>();
    private final Set<WifiBindV3Network> observed = new HashSet<>();
    private WifiBindV3Connectivity.Subscription deadline;
    private boolean closed;
    private boolean snapshotComplete;
    private boolean exhausted;

    WifiBindV3SettingsObserver(WifiBindV3Connectivity.Callback downstream, WifiBindV3ObservationTimer timer) {
        this.downstream = downstream;
        this.timer = timer;
    }

    synchronized void expect(WifiBindV3Network network) {
        // A network that already reported before the snapshot listed it is not made pending again.
        if (!closed && !observed.contains(network)) pending.add(network);
    }

    void finishSnapshot() {
        boolean startDeadline;
        synchronized (this) {
            snapshotComplete = true;
            // Example: expecting A and B starts the deadline timer. A candidate for A leaves B
            // pending, and a loss of B empties pending and triggers exhaustion. With nothing
            // expected, no timer is started and exhaustion follows at once.
            startDeadline = !pending.isEmpty() && !closed && !exhausted;
        }
        if (startDeadline) retainDeadline(timer.schedule(this::onDeadline));
        exhaustIfReady(false);
    }

    void close() {
        WifiBindV3Connectivity.Subscription base;
        synchronized (this) {
            closed = true;
            pending.clear();
            base = deadline;
            deadline = null;
        }
        if (base != null) base.close();
    }

    @Override public void onCandidate(WifiBindV3Network network, String observedSsid) {
        if (isClosed()) return;
        // The event is forwarded before the network is marked observed, so downstream sees the
        // last candidate before it sees exhaustion.
        downstream.onCandidate(network, observedSsid);
        markObserved(network);
    }

    @Override public void onUnavailable(String errorCode) {
        if (!isClosed()) downstream.onUnavailable(errorCode);
    }

    @Override public void onLost(WifiBindV3Network network) {
        if (isClosed()) return;
        downstream.onLost(network);
        markObserved(network);
    }

    @Override public void onObservationExhausted() { exhaustIfReady(false); }
    private void onDeadline() { exhaustIfReady(true); }

    private synchronized boolean isClosed() { return closed; }

    private void retainDeadline(WifiBindV3Connectivity.Subscription subscription) {
        boolean close;
        synchronized (this) {
            // If close or exhaustion happened while the timer was being scheduled, the fresh
            // deadline is closed right away.
            close = closed || exhausted;
            if (!close) deadline = subscription;
        }
        if (close) subscription.close();
    }

    private void markObserved(WifiBindV3Network network) {
        synchronized (this) {
            observed.add(network);
            pending.remove(network);
        }
        exhaustIfReady(false);
    }

    // On timeout the observation ends even if expected networks never reported.
    private void exhaustIfReady(boolean timeout) {
        WifiBindV3Connectivity.Subscription expired;
        synchronized (this) {
            if (closed || exhausted || !snapshotComplete || (!timeout && !pending.isEmpty())) return;
            exhausted = true;
            expired = deadline;
            deadline = null;
        }
        if (expired != null) expired.close();
        if (timeout) downstream.onUnavailable("SSID_UNAVAILABLE");
        else downstream.onObservationExhausted();
    }
}
