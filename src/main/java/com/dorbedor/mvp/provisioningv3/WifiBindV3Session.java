/*
 * Runs one Wi-Fi bind attempt at a time. Each request first stops the previous attempt and drops
 * this session's own process binding, then subscribes to a connectivity request or observation
 * through a callback tagged with a new attempt number. A candidate whose SSID matches the expected
 * one gets the process bound to it and is reported through onBound. Errors report onFailure only
 * when the attempt gate settles the attempt. All mutable state is guarded by lock, and a listener
 * displaced by a new request is told WIFI_REQUEST_CANCELLED after the lock is released.
 */
package com.dorbedor.mvp.provisioningv3;

final class WifiBindV3Session {
    interface Listener {
        void onBound(String expectedSsid);

        /**
         * The second argument is true where a manual fallback applies, for example when the
         * network specifier is unsupported.
         */
        void onFailure(String errorCode, boolean manualFallback);
    }

    /**
     * Snapshot returned by status(); ssid is non-null only when bound is true.
     */
    static final class Status {
        final boolean bound;
        final boolean pending;
        final String ssid;

        Status(boolean bound, boolean pending, String ssid) {
            this.bound = bound;
            this.pending = pending;
            this.ssid = ssid;
        }
    }

    private final WifiBindV3Connectivity connectivity;
    /**
     * Guards every mutable field below. It is also held while listeners are called from
     * connectivity callbacks.
     */
    private final Object lock = new Object();
    private final WifiBindV3AttemptGate attempts = new WifiBindV3AttemptGate();
    private final WifiBindV3Observation observation = new WifiBindV3Observation();

    /**
     * Set by begin and cleared before any listener call, so each request's listener is called at
     * most once for its outcome.
     */
    private Listener pendingListener;
    private String expectedSsid;
    private WifiBindV3Network boundNetwork;
    private WifiBindV3Connectivity.Subscription subscription;

    WifiBindV3Session(WifiBindV3Connectivity connectivity) {
        this.connectivity = connectivity;
    }

    void requestExact(String ssid, Listener listener) {
        // The displaced listener is told of the cancellation before this request's own error or
        // result is reported.
        Start start = begin(ssid, listener, false);
        notifyCancelled(start.cancelled);
        // An error here only means another owner already holds the process binding; Start then
        // carries attempt 0 and nothing is subscribed.
        if (start.error != null) {
            listener.onFailure(start.error, false);
            return;
        }
        try {
            // The connectivity call runs outside the lock, so attach decides afterwards whether
            // the subscription is still wanted.
            attach(start.attempt, connectivity.requestExact(ssid, callbackFor(start.attempt)));
        } catch (SecurityException exception) {
            // The catches run from the most specific exception to RuntimeException, so each known
            // exception keeps its own error code and fallback flag.
            fail(start.attempt, "WIFI_NETWORK_SPECIFIER_SECURITY_ERROR", false);
        } catch (UnsupportedOperationException exception) {
            fail(start.attempt, "WIFI_NETWORK_SPECIFIER_UNAVAILABLE", true);
        } catch (RuntimeException exception) {
            fail(start.attempt, "WIFI_NETWORK_REQUEST_FAILED", true);
        }
    }

    void verifyAndBindCurrent(String ssid, Listener listener) {
        // Observation mode: a non-matching SSID is recorded rather than ending the attempt,
        // because another network may still match.
        Start start = begin(ssid, listener, true);
        notifyCancelled(start.cancelled);
        if (start.error != null) {
            listener.onFailure(start.error, false);
            return;
        }
        try {
            attach(start.attempt, connectivity.observeWifi(callbackFor(start.attempt)));
        } catch (SecurityException exception) {
            fail(start.attempt, "WIFI_PERMISSION_REQUIRED", true);
        } catch (RuntimeException exception) {
            fail(start.attempt, "WIFI_OBSERVATION_FAILED", true);
        }
    }

    Status status() {
        synchronized (lock) {
            // Bound requires both that the process binding still equals this session's network and
            // that connectivity reports that network as available.
            boolean bound = boundNetwork != null
                    && boundNetwork.equals(connectivity.processBinding())
                    && connectivity.isAvailable(boundNetwork);
            // A stale binding is dropped so later calls start from a clean state.
            if (!bound && boundNetwork != null) {
                releaseOwnBindingLocked();
                expectedSsid = null;
                stopAttemptLocked();
            }
            return new Status(bound, attempts.hasPending(), bound ? expectedSsid : null);
        }
    }

    WifiBindV3Network ownedNetwork() {
        synchronized (lock) {
            // status() re-enters the same monitor, which Java allows. It may also drop a stale
            // binding before the answer is returned.
            return status().bound ? boundNetwork : null;
        }
    }

    /**
     * Returns true only when this session's network was still the process binding and was cleared.
     */
    boolean release() {
        Listener cancelled;
        boolean released;
        synchronized (lock) {
            cancelled = stopAttemptLocked();
            released = releaseOwnBindingLocked();
            expectedSsid = null;
        }
        notifyCancelled(cancelled);
        return released;
    }

    void destroy() {
        release();
    }

    private WifiBindV3Connectivity.Callback callbackFor(long attempt) {
        // Each callback captures its attempt number, so events from a replaced subscription are
        // filtered out by the gate checks below.
        return new WifiBindV3Connectivity.Callback() {
            @Override
            public void onCandidate(WifiBindV3Network network, String observedSsid) {
                WifiBindV3Session.this.onCandidate(attempt, network, observedSsid);
            }

            @Override
            public void onUnavailable(String errorCode) {
                WifiBindV3Session.this.fail(attempt, errorCode, false);
            }

            @Override
            public void onLost(WifiBindV3Network network) {
                WifiBindV3Session.this.onLost(attempt, network);
            }

            @Override
            public void onObservationExhausted() {
                WifiBindV3Session.this.onObservationExhausted(attempt);
            }
        };
    }

    private void onCandidate(long attempt, WifiBindV3Network network, String observedSsid) {
        synchronized (lock) {
            // Late events for an attempt that is already settled or replaced are dropped.
            if (!attempts.isPending(attempt)) return;
            String error = WifiBindV3Ssid.observedError(expectedSsid, observedSsid);
            if (error != null) {
                // While observing, a mismatch is only recorded; another network may still match.
                if (observation.isFor(attempt)) {
                    observation.record(error);
                } else {
                    resolveFailureLocked(attempt, error, false);
                }
                return;
            }
            // A binding already held by another owner is never overridden.
            if (connectivity.processBinding() != null) {
                resolveFailureLocked(attempt, "PROCESS_BOUND_BY_ANOTHER_OWNER", false);
                return;
            }
            boolean requested = connectivity.bindProcessTo(network);
            // The binding is read back to confirm that bindProcessTo actually took effect.
            boolean bound = network.equals(connectivity.processBinding());
            if (!requested || !bound) {
                resolveFailureLocked(attempt, "WIFI_BIND_FAILED", false);
                return;
            }
            if (attempts.settle(attempt)) {
                boundNetwork = network;
                Listener listener = pendingListener;
                pendingListener = null;
                if (listener != null) listener.onBound(expectedSsid);
            }
        }
    }

    private void onLost(long attempt, WifiBindV3Network network) {
        synchronized (lock) {
            // matches, not isPending, is used so that losing the network of an already settled
            // attempt is still handled.
            if (!attempts.matches(attempt)) return;
            // Losing the bound network clears the binding and stops the attempt without calling
            // any listener.
            if (network.equals(boundNetwork)) {
                releaseOwnBindingLocked();
                expectedSsid = null;
                stopAttemptLocked();
                return;
            }
            // In observation mode, a lost network is left to the observation's exhaustion handling
            // instead of failing the attempt.
            if (attempts.isPending(attempt) && !observation.isFor(attempt)) {
                resolveFailureLocked(attempt, "WIFI_NETWORK_LOST", false);
            }
        }
    }

    private void onObservationExhausted(long attempt) {
        synchronized (lock) {
            if (attempts.isPending(attempt) && observation.isFor(attempt)) {
                // The reported error comes from what the observation recorded for earlier
                // mismatched candidates.
                resolveFailureLocked(attempt, observation.exhaustedError(), false);
            }
        }
    }

    private Start begin(String requestedSsid, Listener listener, boolean observe) {
        synchronized (lock) {
            // The previous attempt is stopped and this session's own binding released first, so
            // the check below only sees a binding held by another owner.
            Listener cancelled = stopAttemptLocked();
            releaseOwnBindingLocked();
            if (connectivity.processBinding() != null) {
                return new Start(0, cancelled, "PROCESS_BOUND_BY_ANOTHER_OWNER");
            }
            expectedSsid = requestedSsid;
            pendingListener = listener;
            long attempt = attempts.begin();
            if (observe) observation.begin(attempt); else observation.clear();
            return new Start(attempt, cancelled, null);
        }
    }

    private void attach(long attempt, WifiBindV3Connectivity.Subscription created) {
        synchronized (lock) {
            // If a failure already settled the attempt during the connectivity call, for example
            // through a synchronous onUnavailable, the attempt is neither pending nor bound. The
            // new subscription is then closed instead of kept.
            if (attempts.matches(attempt) && (attempts.hasPending() || boundNetwork != null)) {
                subscription = created;
            } else {
                created.close();
            }
        }
    }

    private void fail(long attempt, String errorCode, boolean retryable) {
        synchronized (lock) {
            resolveFailureLocked(attempt, errorCode, retryable);
        }
    }

    private void resolveFailureLocked(long attempt, String errorCode, boolean retryable) {
        // settle returns false for an attempt that is already settled or replaced, so a second
        // failure or a failure after a bind does nothing.
        if (!attempts.settle(attempt)) return;
        Listener listener = pendingListener;
        pendingListener = null;
        closeSubscriptionLocked();
        if (listener != null) listener.onFailure(errorCode, retryable);
    }

    private Listener stopAttemptLocked() {
        // Only a listener that is still pending counts as cancelled. It is returned so the caller
        // can notify it outside the lock.
        Listener cancelled = attempts.hasPending() ? pendingListener : null;
        pendingListener = null;
        attempts.invalidate();
        observation.clear();
        closeSubscriptionLocked();
        return cancelled;
    }

    private boolean releaseOwnBindingLocked() {
        // The process binding is cleared only while it still equals this session's network, so
        // another owner's binding is never touched. boundNetwork is forgotten in either case.
        boolean released = boundNetwork != null
                && boundNetwork.equals(connectivity.processBinding());
        if (released) connectivity.clearProcessBinding();
        boundNetwork = null;
        return released;
    }

    private void closeSubscriptionLocked() {
        if (subscription == null) return;
        subscription.close();
        subscription = null;
    }

    private static void notifyCancelled(Listener listener) {
        if (listener != null) listener.onFailure("WIFI_REQUEST_CANCELLED", false);
    }

    /**
     * Result of begin: the new attempt number, any displaced listener to notify, and an optional
     * error.
     */
    private static final class Start {
        final long attempt;
        final Listener cancelled;
        final String error;

        Start(long attempt, Listener cancelled, String error) {
            this.attempt = attempt;
            this.cancelled = cancelled;
            this.error = error;
        }
    }
}
