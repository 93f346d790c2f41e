package com.dorbedor.mvp.lansync.core;

import java.io.File;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * The panel state machine. It owns the current offer, decides which operations are valid,
 * runs the blocking session calls on the executor and reports one outcome per operation.
 *
 * <h3>Serialisation</h3>
 * One operation at a time. {@code cancel} is the only exception: it may run while another
 * operation is blocked on the session.
 *
 * <p>Cancellation is a generation bump, not an interruption. After a cancel, whatever the
 * running operation produces is discarded and reported as cancelled, and the cancelled
 * session is closed and its folder removed.
 */
public final class LanController {

    /** What the controller needs from the platform. */
    public interface Environment {
        /** Whether the process is bound to a network. */
        boolean processBoundToNetwork();

        /** The networks the route is chosen from. */
        List<RoutePolicy.NetworkInfo> networks();

        /** A connection opener for the transport chosen by {@link RoutePolicy}. */
        ConnectionOpener openerFor(String transport) throws LanSyncException;

        /** The app version sent in the pairing body. */
        String appVersion();

        /** The device model sent in the pairing body. */
        String deviceModel();

        /** The data root the bundle files are located in. */
        File dataRoot();

        /** Keeps the screen on, or lets it turn off again. */
        void keepScreenOn(boolean on);
    }

    /** The shared data domains offered when pairing. */
    public static final class Domains {
        final Integer areasSchema;
        final String areasUserId;
        final Integer nodocropSchema;
        final String nodocropLib;

        public Domains(Integer areasSchema, String areasUserId, Integer nodocropSchema, String nodocropLib) {
            this.areasSchema = areasSchema;
            this.areasUserId = areasUserId;
            this.nodocropSchema = nodocropSchema;
            this.nodocropLib = nodocropLib;
        }
    }

    public interface Callback<T> {
        void onSuccess(T result);

        void onFailure(LanSyncException error);
    }

    /** The counts of the plan that was sent. */
    public static final class Sent {
        /** The plan's file count. */
        public final int files;
        /** The plan's missing count. */
        public final int missing;

        Sent(int files, int missing) {
            this.files = files;
            this.missing = missing;
        }
    }

    /** What pairing produced for the next screen. */
    public static final class Started {
        /** The session folder id. */
        public final String session;
        public final LanSession.Paired paired;

        Started(String session, LanSession.Paired paired) {
            this.session = session;
            this.paired = paired;
        }
    }

    private final Environment environment;
    private final SessionFolders folders;
    private final Executor executor;
    private final SecureRandom random;
    private final LanSession.Timing timing;
    private final Planner planner;

    // One offer at a time. Guarded by the monitor; read by cancel() from the caller's thread.
    private long generation;
    private LanSession current;
    private String currentId;
    private BundlePlanner.Declared currentDeclared;
    private boolean working;

    public LanController(
        Environment environment,
        SessionFolders folders,
        Executor executor,
        SecureRandom random,
        LanSession.Timing timing
    ) {
        this(environment, folders, executor, random, timing, Planner.PRODUCTION);
    }

    /** Lets tests supply the planner. */
    LanController(
        Environment environment,
        SessionFolders folders,
        Executor executor,
        SecureRandom random,
        LanSession.Timing timing,
        Planner planner
    ) {
        this.environment = environment;
        this.folders = folders;
        this.executor = executor;
        this.random = random;
        this.timing = timing;
        this.planner = planner;
    }

    /**
     * Opens a session and pairs. On success the session stays current for the operations
     * that continue the offer.
     */
    public void pair(String qrText, Domains domains, final Callback<Started> callback) {
        final Ticket ticket;
        try {
            // Claims the machine only when no offer exists. A refused claim is reported on the
            // caller's thread and nothing is launched.
            ticket = begin(false, null);
        } catch (LanSyncException exception) {
            callback.onFailure(exception);
            return;
        }
        launch(ticket, callback, false, new Job<Started>() {
            @Override
            public Started run() throws LanSyncException {
                QrPayload payload = QrPayload.parse(qrText);
                LanSession.PairParams params = paramsFor(domains);
                // This is checked before any connection is opened. The route cannot be trusted
                // while the process is bound to another network.
                if (environment.processBoundToNetwork()) {
                    throw new LanSyncException(LanSyncException.NO_LOCAL_NETWORK,
                        "el proceso tiene la red ligada a otra conexión");
                }
                String transport = RoutePolicy.choose(environment.networks(), payload.ip());
                LanSession session = new LanSession(
                    payload,
                    environment.openerFor(transport),
                    random,
                    timing
                );
                String sessionId = SessionFolders.newId(random);
                // Registered before pairing so that cancel() can reach the session.
                adopt(ticket.generation, session, sessionId, params.declared());
                // If cancel() has already taken this session, it closes the session, which makes
                // this call fail rather than pair a session nobody owns.
                LanSession.Paired paired = session.pair(params);
                // The screen is switched on before the stale check. A cancel whose cleanup ran
                // before this line has already turned the screen off, so it is turned off again
                // below.
                environment.keepScreenOn(true);
                if (isStale(ticket.generation)) {
                    environment.keepScreenOn(false);
                    throw new LanSyncException(LanSyncException.CANCELLED_LOCALLY, "cancelado en el móvil");
                }
                return new Started(sessionId, paired);
            }
        });
    }

    /** Waits for the desktop to accept. */
    public void awaitAccepted(final Callback<String> callback) {
        final Ticket ticket;
        try {
            ticket = begin(true, null);
        } catch (LanSyncException exception) {
            callback.onFailure(exception);
            return;
        }
        launch(ticket, callback, false, new Job<String>() {
            @Override
            public String run() throws LanSyncException {
                // The ticket holds a non-null session, because begin(true, …) refused to run
                // without one.
                return ticket.session.awaitAccepted();
            }
        });
    }

    /**
     * Plans the bundle and transfers it, then reports the plan's counts.
     *
     * @param sessionId the session this operation must belong to; {@code send} refuses a
     *     different one.
     */
    public void send(
        final String sessionId,
        final BundleSender.Listener progress,
        final Callback<Sent> callback
    ) {
        // Rejected before begin() so that a missing id does not claim the machine.
        if (sessionId == null) {
            callback.onFailure(new LanSyncException(LanSyncException.BAD_BUNDLE, "falta el id de la sesión"));
            return;
        }
        final Ticket ticket;
        try {
            ticket = begin(true, sessionId);
        } catch (LanSyncException exception) {
            callback.onFailure(exception);
            return;
        }
        launch(ticket, callback, false, new Job<Sent>() {
            @Override
            public Sent run() throws LanSyncException {
                // Bundle files are resolved only against this session's folder and the
                // environment's data root.
                BundlePlanner.FileLocator locator = new ContainedFileLocator(
                    folders.folderFor(ticket.id),
                    environment.dataRoot()
                );
                byte[] draftBytes = DraftReader.read(locator.sessionFile("draft.json"));
                BundlePlanner.Plan plan = planner.plan(
                    draftBytes,
                    ticket.declared,
                    locator,
                    new FileHasher.Cancellation() {
                        @Override
                        public boolean isCancelled() {
                            return ticket.session.isCancelled();
                        }
                    }
                );
                ticket.session.send(plan, progress);
                // The reported counts come from the local plan, not from the desktop.
                return new Sent(plan.files, plan.missing);
            }
        });
    }

    /** Waits for the final result and cleans the session folder up afterwards. */
    public void awaitOutcome(final Callback<LanResponses.Result> callback) {
        final Ticket ticket;
        try {
            ticket = begin(true, null);
        } catch (LanSyncException exception) {
            callback.onFailure(exception);
            return;
        }
        // closeOn is true here: on success the session is also closed, its folder removed and the
        // screen released.
        launch(ticket, callback, true, new Job<LanResponses.Result>() {
            @Override
            public LanResponses.Result run() throws LanSyncException {
                return ticket.session.awaitOutcome();
            }
        });
    }

    /**
     * Cancels the current session from any thread, closing it and removing its folder.
     * {@code onSuccess} is always called.
     */
    public void cancel(final Callback<Void> callback) {
        final LanSession target;
        final String id;
        synchronized (this) {
            // The bump makes every outstanding ticket stale. Clearing working frees the machine at
            // once, so pair() can start while the old job is still blocked.
            generation++;
            working = false;
            target = current;
            id = currentId;
            current = null;
            currentId = null;
            currentDeclared = null;
        }
        // With nothing current there is nothing to close, so success is reported immediately on
        // the caller's thread.
        if (target == null) {
            callback.onSuccess(null);
            return;
        }
        try {
            // target.cancel() may block, so it runs on the executor rather than the caller's
            // thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        target.cancel();
                    } finally {
                        // This runs in finally so that cleanup and the single onSuccess happen
                        // even if target.cancel() throws.
                        cleanUpCancelled(target, id);
                        callback.onSuccess(null);
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            cleanUpCancelled(target, id);
            callback.onSuccess(null);
        }
    }

    /**
     * A snapshot taken under the monitor in begin(). Jobs read the session from here, never from
     * the fields, which cancel() may clear.
     */
    private static final class Ticket {
        final long generation;
        final LanSession session;
        final String id;
        final BundlePlanner.Declared declared;

        Ticket(long generation, LanSession session, String id, BundlePlanner.Declared declared) {
            this.generation = generation;
            this.session = session;
            this.id = id;
            this.declared = declared;
        }
    }

    private interface Job<T> {
        T run() throws LanSyncException;
    }

    /**
     * Claims the machine for one operation, validating the state first. {@code needSession}
     * names the operations that continue an offer, valid only while one exists.
     *
     * @param expectedId when set, the operation must target exactly this session.
     */
    private synchronized Ticket begin(boolean needSession, String expectedId) throws LanSyncException {
        // One operation at a time. A second call fails with UNEXPECTED and does not disturb the
        // running one.
        if (working) {
            throw unexpected("hay otra operación en curso");
        }
        // pair() needs no offer; every other operation needs one.
        if (needSession != (current != null)) {
            throw unexpected(needSession ? "no hay una copia en curso" : "ya hay una copia en curso");
        }
        // A mismatched id is reported as BAD_BUNDLE, not UNEXPECTED.
        if (expectedId != null && !expectedId.equals(currentId)) {
            throw new LanSyncException(LanSyncException.BAD_BUNDLE, "el id no es el de la sesión en curso");
        }
        working = true;
        return new Ticket(generation, current, currentId, currentDeclared);
    }

    /**
     * Registers the offer produced by a pairing. A cancel that already moved the generation
     * on makes the pairing fail instead.
     */
    private synchronized void adopt(
        long ticketGeneration,
        LanSession session,
        String id,
        BundlePlanner.Declared declared
    ) throws LanSyncException {
        // The generation moved on, so a cancel happened after begin(). The new session is not
        // adopted and pairing fails as cancelled.
        if (ticketGeneration != generation) {
            throw new LanSyncException(LanSyncException.CANCELLED_LOCALLY, "cancelado en el móvil");
        }
        current = session;
        currentId = id;
        currentDeclared = declared;
    }

    /**
     * Runs the job on the executor and reports exactly one outcome, after the controller
     * state has been updated.
     */
    private <T> void launch(final Ticket ticket, final Callback<T> callback, final boolean closeOn, final Job<T> job) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Exactly one of failure and value is reported.
                LanSyncException failure = null;
                T value = null;
                try {
                    value = job.run();
                } catch (LanSyncException exception) {
                    failure = exception;
                } catch (RuntimeException exception) {
                    failure = unexpected("fallo interno (" + exception.getClass().getSimpleName() + ")", exception);
                }
                if (isStale(ticket.generation)) {
                    // cancel() ran while the job was running: its result is discarded.
                    failure = new LanSyncException(LanSyncException.CANCELLED_LOCALLY, "cancelado en el móvil");
                }
                // State is settled before the callback, so the callback may start the next
                // operation at once. Any failure also closes the session.
                LanSession finished = finish(ticket.generation, closeOn || failure != null);
                if (failure != null) {
                    callback.onFailure(failure);
                } else {
                    callback.onSuccess(value);
                }
                // On failure the session is abandoned, unless the failure already means it ended.
                if (failure != null && finished != null && !LanSyncException.SESSION_ENDED.equals(failure.code())) {
                    finished.abandon();
                }
            }
        };
        try {
            executor.execute(task);
        } catch (RejectedExecutionException exception) {
            finish(ticket.generation, true);
            callback.onFailure(unexpected("no se puede lanzar la operación"));
        }
    }

    /**
     * Synchronized so that the generation bump written by cancel() is seen by the executor thread.
     */
    private synchronized boolean isStale(long ticketGeneration) {
        return ticketGeneration != generation;
    }

    /**
     * Ends the operation. When the session closes, the offer is cleared in one synchronized
     * step and the closed session is returned; returns null if a cancel already moved the
     * generation on.
     */
    private LanSession finish(long ticketGeneration, boolean closeSession) {
        LanSession end = null;
        String finishedId = null;
        synchronized (this) {
            if (ticketGeneration != generation) {
                // Cancelled while running: the cancel path owns the cleanup.
                return null;
            }
            working = false;
            if (closeSession) {
                end = current;
                finishedId = currentId;
                current = null;
                currentId = null;
                currentDeclared = null;
            }
        }
        // Cleanup runs outside the monitor so that a slow close or folder removal does not block
        // cancel() or isStale().
        if (closeSession) {
            cleanUp(end, finishedId);
        }
        return end;
    }

    /** Cleanup after cancel() took the offer: closes the session and removes its folder. */
    private void cleanUpCancelled(LanSession session, String id) {
        if (session != null) {
            session.close();
        }
        if (id != null) {
            folders.remove(id);
        }
        synchronized (this) {
            // Leave the screen alone if a new operation has started meanwhile.
            if (current == null && !working) {
                environment.keepScreenOn(false);
            }
        }
    }

    /**
     * Called only when the finishing operation still owned the offer, so the screen is released
     * unconditionally.
     */
    private void cleanUp(LanSession session, String id) {
        if (session != null) {
            session.close();
        }
        if (id != null) {
            folders.remove(id);
        }
        environment.keepScreenOn(false);
    }

    /**
     * Invalid labels or domain values surface as IllegalArgumentException and are reported as
     * BAD_BUNDLE.
     */
    private LanSession.PairParams paramsFor(Domains domains) throws LanSyncException {
        try {
            return new LanSession.PairParams(
                PairLabels.device(environment.deviceModel()),
                PairLabels.app(environment.appVersion()),
                domains.areasSchema,
                domains.areasUserId,
                domains.nodocropSchema,
                domains.nodocropLib
            );
        } catch (IllegalArgumentException exception) {
            throw new LanSyncException(LanSyncException.BAD_BUNDLE, "dominios inválidos");
        }
    }

    private static LanSyncException unexpected(String message) {
        return new LanSyncException(LanSyncException.UNEXPECTED, message);
    }

    private static LanSyncException unexpected(String message, Throwable cause) {
        return new LanSyncException(LanSyncException.UNEXPECTED, message, cause);
    }
}
