/*
 * Runs one apply request over a local channel and turns the outcome into a single onComplete call.
 * start schedules a deadline before sending, so a reply that never arrives ends as TIMEOUT. The
 * deadline, the ack handling and cancel all end in the same state change, guarded by finished, so
 * the first to arrive wins and later ones are ignored. Each ending cancels the deadline, cancels
 * the channel and shuts down the scheduler, so an instance serves one attempt.
 */
package com.dorbedor.mvp.provisioningv3;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class V3ApplyCoordinator {
    interface Callback {
        void onComplete(boolean success, boolean retryable, String state, String error);
    }

    interface LocalChannel {
        void apply(
                V3AttemptRecord attempt,
                String ssidB64,
                String password,
                Security2Client.JsonCallback callback
        );
        void cancel();
    }

    /**
     * Default limit of 45 seconds; the second constructor accepts any scheduler and limit.
     */
    private static final long MAX_WAIT_NANOS = TimeUnit.SECONDS.toNanos(45);
    private final ScheduledExecutorService scheduler;
    private final long maxWaitNanos;
    private ScheduledFuture<?> deadlineJob;
    private boolean finished;
    private LocalChannel client;
    private Callback callback;

    V3ApplyCoordinator() {
        this(Executors.newSingleThreadScheduledExecutor(), MAX_WAIT_NANOS);
    }

    V3ApplyCoordinator(ScheduledExecutorService scheduler, long maxWaitNanos) {
        this.scheduler = scheduler;
        this.maxWaitNanos = maxWaitNanos;
    }

    void start(
            Security2Client client,
            V3AttemptRecord attempt,
            String encodedSsid,
            String password,
            Callback callback
    ) {
        // Adapts a Security2Client to LocalChannel by forwarding both calls.
        start(new LocalChannel() {
            @Override
            public void apply(
                    V3AttemptRecord nextAttempt,
                    String nextSsid,
                    String nextPassword,
                    Security2Client.JsonCallback nextCallback
            ) {
                client.apply(nextAttempt, nextSsid, nextPassword, nextCallback);
            }

            @Override
            public void cancel() {
                client.cancel();
            }
        }, attempt, encodedSsid, password, callback);
    }

    void start(
            LocalChannel client,
            V3AttemptRecord attempt,
            String encodedSsid,
            String password,
            Callback callback
    ) {
        synchronized (this) {
            // After any ending, a later start neither schedules a deadline nor sends anything.
            if (finished) return;
            this.client = client;
            this.callback = callback;
            deadlineJob = scheduler.schedule(() -> complete(
                    false,
                    "TIMEOUT",
                    "V3_LOCAL_TIMEOUT"
            ), maxWaitNanos, TimeUnit.NANOSECONDS);
        }
        client.apply(
                attempt,
                encodedSsid,
                password,
                new Security2Client.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject payload) {
                        // An ack for a different attempt id, or a missing one, counts as invalid
                        // even if the status looks good.
                        if (!attempt.attemptId.equals(payload.optString("attempt_id"))) {
                            complete(false, "", "V3_APPLY_ACK_INVALID");
                            return;
                        }
                        String state = payload.optString("status");
                        // CONFLICT with error cloud_busy maps to V3_APPLY_BUSY. Any other
                        // CONFLICT, or STORAGE_INCONSISTENT, maps to V3_APPLY_REJECTED. Any
                        // unknown status is invalid.
                        if ("CONFIG_SAVED".equals(state)) {
                            complete(true, "CONFIG_SAVED", null);
                        } else if ("CONFLICT".equals(state)
                                && "cloud_busy".equals(payload.optString("error"))) {
                            complete(false, state, "V3_APPLY_BUSY");
                        } else if ("CONFLICT".equals(state)
                                || "STORAGE_INCONSISTENT".equals(state)) {
                            complete(false, state, "V3_APPLY_REJECTED");
                        } else {
                            complete(false, "", "V3_APPLY_ACK_INVALID");
                        }
                    }

                    @Override
                    public void onFailure(String reason) {
                        // Passes the channel's own reason code through with an empty state.
                        complete(false, "", reason);
                    }
                });
    }

    /**
     * Reports CANCELLED only if nothing has ended yet, but shuts down the scheduler in every case.
     */
    synchronized void cancel() {
        Callback current = null;
        if (!finished) {
            finished = true;
            cancelDeadline();
            LocalChannel active = client;
            if (active != null) active.cancel();
            current = callback;
            callback = null;
        }
        scheduler.shutdownNow();
        if (current != null) current.onComplete(false, false, "CANCELLED", "V3_CANCELLED");
    }

    /**
     * State changes happen under the lock, and the callback runs after the lock is released. Every
     * ending, success included, cancels the channel, which for a Security2Client closes its
     * transport. The retryable argument is false here and in cancel.
     */
    private void complete(boolean success, String state, String error) {
        Callback current;
        synchronized (this) {
            if (finished) return;
            finished = true;
            cancelDeadline();
            LocalChannel active = client;
            if (active != null) active.cancel();
            current = callback;
            callback = null;
        }
        scheduler.shutdownNow();
        if (current != null) current.onComplete(success, false, state, error);
    }

    private synchronized void cancelDeadline() {
        ScheduledFuture<?> job = deadlineJob;
        // Passes false, so a timeout task that has already started is not interrupted; the
        // finished check makes its complete call a no-op.
        if (job != null) job.cancel(false);
    }
}
