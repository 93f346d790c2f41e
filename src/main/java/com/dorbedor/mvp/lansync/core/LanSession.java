package com.dorbedor.mvp.lansync.core;

import java.security.SecureRandom;

/**
 * Una sesión de transmisión: emparejar con el escritorio, esperar a que acepte,
 * enviar el paquete y esperar el resultado. Un latido vigila al escritorio
 * mientras dura la sesión.
 */
public final class LanSession {

    /** Temporización de la sesión, en milisegundos. */
    public static final class Timing {
        /** Intervalo del latido. */
        final long heartbeatMs;
        /** Pausa entre consultas mientras se espera la aceptación. */
        final long pollMs;
        /** Intentos por archivo. */
        final int attemptsPerFile;
        /** Pausa entre reintentos. */
        final long retryPauseMs;
        /** Tiempo sin un latido correcto tras el que la red se da por perdida. */
        final long lostAfterMs;

        /**
         * The four-argument form gives up on the network after DEFAULT_LOST_AFTER_MS, one minute
         * without a successful heartbeat.
         */
        public Timing(long heartbeatMs, long pollMs, int attemptsPerFile, long retryPauseMs) {
            this(heartbeatMs, pollMs, attemptsPerFile, retryPauseMs, DEFAULT_LOST_AFTER_MS); }

        public Timing(long heartbeatMs, long pollMs, int attemptsPerFile, long retryPauseMs,
                      long lostAfterMs) {
            this.heartbeatMs = heartbeatMs; this.pollMs = pollMs;
            this.attemptsPerFile = attemptsPerFile; this.retryPauseMs = retryPauseMs;
            this.lostAfterMs = lostAfterMs; }

        /** 1 minuto sin latido correcto. */
        static final long DEFAULT_LOST_AFTER_MS = 60_000;

        /** 2 s de latido y 60 s hasta dar la red por perdida. */
        public static Timing production() { return new Timing(2_000, 200, 4, 1_000); }
    }

    /** El resultado del emparejamiento: el SAS y los datos del escritorio. */
    public static final class Paired {
        /** El código que el usuario compara con el del escritorio. */
        public final String sas;
        public final LanResponses.Desktop desktop;

        Paired(String sas, LanResponses.Desktop desktop) {
            this.sas = sas; this.desktop = desktop; }
    }

    /** Los datos del móvil y los dominios que declara al emparejar. */
    public static final class PairParams {
        final String device;
        final String app;
        final Integer areasSchema;
        final String areasUserId;
        final Integer nodocropSchema;
        final String nodocropLib;

        public PairParams(String device, String app, Integer areasSchema,
                          String areasUserId, Integer nodocropSchema, String nodocropLib) {
            // The areas domain needs both a schema and a non-empty user id, or neither. For
            // example, schema 1 with user id "" is rejected.
            boolean noAreasSchema = areasSchema == null;
            boolean noUserId = areasUserId == null || areasUserId.isEmpty();
            // cada dominio va completo o no va, y al menos uno tiene que ir
            if (noAreasSchema != noUserId || (nodocropSchema == null) != (nodocropLib == null)
                    || (areasSchema == null && nodocropSchema == null)
                    || (areasSchema != null && areasSchema < 1)
                    || (nodocropSchema != null && nodocropSchema < 1)) {
                throw new IllegalArgumentException("dominios inválidos"); }
            this.device = device; this.app = app;
            this.areasSchema = areasSchema; this.areasUserId = areasUserId;
            this.nodocropSchema = nodocropSchema; this.nodocropLib = nodocropLib;
        }

        /**
         * Only the schemas and the library reach the planner. The device, the app and the user id
         * stay out of the plan.
         */
        public BundlePlanner.Declared declared() {
            return new BundlePlanner.Declared(areasSchema, nodocropSchema, nodocropLib); }
    }

    private final QrPayload qr;
    private final LanClient client;
    private final SecureRandom random;
    private final Timing timing;
    private Heartbeat heartbeat;
    /**
     * This is volatile because cancel() is not synchronized and may run on another thread while
     * pair() holds the lock.
     */
    private volatile boolean cancelled;
    /** El commit pudo llegar: cancelar ya podría echar a perder un éxito. */
    private volatile boolean copyMayBeComplete;
    /** El escritorio ya aceptó el emparejamiento. */
    private volatile boolean paired;
    /** El último fallo terminal del latido, si lo hubo. */
    private volatile LanSyncException heartbeatFailure;

    public LanSession(QrPayload qr, ConnectionOpener opener, SecureRandom random, Timing timing) {
        this(qr, new LanClient(qr, opener), random, timing);
    }

    LanSession(QrPayload qr, LanClient client, SecureRandom random, Timing timing) {
        this.qr = qr; this.client = client; this.random = random; this.timing = timing;
    }

    /**
     * Empareja con el escritorio: envía un nonce de 16 bytes y, si hay dominio
     * de áreas, la prueba del usuario; arranca el latido y calcula el SAS.
     */
    public synchronized Paired pair(PairParams params) throws LanSyncException {
        // A session pairs at most once. A second call throws even if the first one failed after
        // the desktop answered.
        if (paired) {
            throw new IllegalStateException("la sesión ya está emparejada"); }
        if (cancelled) {
            throw new LanSyncException(LanSyncException.CANCELLED_LOCALLY, "cancelado en el móvil"); }
        // A fresh nonce is used for each pairing. The same bytes go in the request and into the
        // SAS.
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        // The proof is sent only with the areas domain. PairParams guarantees a non-empty user id
        // in that case.
        String proof = params.areasSchema == null
                ? null : Sas.proof(qr.secret(), params.areasUserId);
        LanClient.PairRequest request;
        try {
            request = new LanClient.PairRequest(nonce, params.device, params.app,
                    params.areasSchema, proof, params.nodocropSchema, params.nodocropLib);
        } catch (IllegalArgumentException e) {
            // If PairRequest rejects the arguments, the failure is reported as BAD_BUNDLE, not as
            // a runtime exception.
            throw new LanSyncException(LanSyncException.BAD_BUNDLE, "dominios inválidos", e); }
        LanResponses.Pair pair = client.pair(request);
        // The order matters. paired is set before cancelled is read, so a cancel() that runs
        // during client.pair() is caught by the next check. A cancel() that runs afterwards sees
        // paired and tells the desktop itself.
        paired = true; // desde aquí el escritorio conoce la sesión
        if (cancelled) { // cancelado mientras se emparejaba
            tellDesktopWeCancelled();
            throw new LanSyncException(LanSyncException.CANCELLED_LOCALLY, "cancelado en el móvil"); }
        // Only terminal failures are kept. Session updates are read by polling latest(). Other
        // failures count only through the time since the last success.
        heartbeat = new Heartbeat(client, timing.heartbeatMs, new Heartbeat.Listener() {
            @Override public void onSession(LanResponses.Session session) { }
            @Override public void onFailure(LanSyncException failure) {
                if (Heartbeat.isTerminal(failure.code())) { heartbeatFailure = failure; } } });
        heartbeat.start();
        // The SAS mixes the QR secret, both nonces and the certificate fingerprint. Both sides
        // must use the same inputs.
        String sas = Sas.compute(qr.secret(), nonce, pair.nonceS,
                qr.fingerprint()).display;
        return new Paired(sas, pair.desktop);
    }

    /**
     * Espera a que el escritorio acepte. Devuelve el estado con el que salió
     * de la espera, o falla si la sesión terminó, la red se perdió o se canceló.
     */
    public String awaitAccepted() throws LanSyncException {
        // Each round checks, in order, a terminal heartbeat failure, the latest state, then
        // silence. It returns the first non-final state other than "waiting-pair" or "paired".
        while (!cancelled) {
            LanSyncException failure = heartbeatFailure;
            if (failure != null) {
                throw failure; }
            LanResponses.Session session = requireHeartbeat().latest();
            if (session != null) {
                if (session.isFinal()) {
                    throw LanSyncException.sessionEnded(session.state, session.reason); }
                if (!"waiting-pair".equals(session.state)
                        && !"paired".equals(session.state)) {
                    return session.state; }
            }
            // With production timing this is 60_000 ms, about 30 missed 2_000 ms heartbeats.
            if (requireHeartbeat().millisSinceLastSuccess() > timing.lostAfterMs) {
                throw new LanSyncException(LanSyncException.NETWORK_LOST, "el escritorio no contesta"); }
            sleep(timing.pollMs);
        }
        throw new LanSyncException(LanSyncException.CANCELLED_LOCALLY, "cancelado en el móvil");
    }

    /** Envía el paquete planificado; el listener recibe el progreso. */
    public void send(BundlePlanner.Plan plan, BundleSender.Listener listener)
            throws LanSyncException {
        // This is only a precondition check: sending before pair() throws IllegalStateException.
        requireHeartbeat();
        BundleSender sender = new BundleSender(client, timing.attemptsPerFile,
                timing.retryPauseMs, listener);
        try {
            sender.send(plan.manifest, plan.sourcesByHash);
        } catch (LanSyncException failure) {
            // The failure may have come after the commit was sent. abandon() relies on this flag
            // to avoid cancelling a copy that may have succeeded.
            copyMayBeComplete = sender.commitMayHaveLanded();
            throw failure;
        }
        copyMayBeComplete = true; // el envío terminó entero
    }

    /** Espera el veredicto del escritorio. */
    public LanResponses.Result awaitOutcome() throws LanSyncException {
        requireHeartbeat();
        // A separate sender with no listener is used. Only the verdict is awaited here, so no
        // progress is reported.
        return new BundleSender(client, timing.attemptsPerFile, timing.retryPauseMs, null).awaitOutcome(); }
    /**
     * This may run from any thread and at any time. Aborting the client first unblocks any call in
     * progress.
     */
    public void cancel() {
        cancelled = true;
        client.abort();
        if (paired) {            // sólo un escritorio emparejado sabe de la sesión
            tellDesktopWeCancelled(); }
        close();
    }

    private void tellDesktopWeCancelled() {
        try {
            client.cancel();
        } catch (LanSyncException ignorado) {
            // se intenta una sola vez; un fallo aquí no cambia nada
        }
    }

    /** Sale de la sesión: si el commit pudo llegar sólo para el latido, si no cancela. */
    public void abandon() {
        // A possible success is never cancelled. Only the heartbeat stops.
        if (copyMayBeComplete) {
            close();
        } else {
            cancel();
        }
    }
    public boolean isCancelled() { return cancelled; }

    /** Para el latido. */
    public synchronized void close() {
        if (heartbeat != null) {
            heartbeat.stop();
        }
    }

    /**
     * This is synchronized so it sees the heartbeat assigned inside pair().
     */
    private synchronized Heartbeat requireHeartbeat() {
        if (heartbeat == null) {
            throw new IllegalStateException("falta emparejar antes de esta operación"); }
        return heartbeat;
    }

    private static void sleep(long millis) throws LanSyncException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored. The interrupt is reported as a local cancellation.
            Thread.currentThread().interrupt();
            throw new LanSyncException(LanSyncException.CANCELLED_LOCALLY,
                    "cancelado en el móvil", e);
        }
    }
}
