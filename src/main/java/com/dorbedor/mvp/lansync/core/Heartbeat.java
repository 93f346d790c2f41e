package com.dorbedor.mvp.lansync.core;

/**
 * Consulta la sesión del escritorio cada intervalo en su propio hilo. Guarda la última respuesta
 * y cuándo llegó la última buena; un fallo terminal lo detiene.
 */
final class Heartbeat {

    interface Listener {
        void onSession(LanResponses.Session session);

        void onFailure(LanSyncException failure);
    }

    private final LanClient client;
    private final long intervalMs;
    private final Listener listener;
    private volatile LanResponses.Session latest;
    private volatile long lastSuccessMs;
    private volatile boolean running;
    private Thread thread;

    Heartbeat(LanClient client, long intervalMs, Listener listener) {
        this.client = client;
        this.intervalMs = intervalMs;
        this.listener = listener;
    }

    /** Fallos tras los que seguir preguntando no sirve: la huella, el protocolo o una cancelación. */
    static boolean isTerminal(String code) {
        return LanSyncException.TLS_FINGERPRINT.equals(code)
                || LanSyncException.PROTOCOL.equals(code)
                || LanSyncException.REDIRECT.equals(code)
                || LanSyncException.CANCELLED_LOCALLY.equals(code);
    }

    synchronized void start() {
        if (running) return;
        running = true;
        // Silence is counted from the start until the first good answer.
        lastSuccessMs = System.currentTimeMillis();
        thread = new Thread(this::beat, "lan-sync-heartbeat");
        thread.setDaemon(true);
        thread.start();
    }

    /** Para el latido y corta la consulta de sesión que esté en vuelo. */
    synchronized void stop() {
        running = false;
        if (thread != null) thread.interrupt();
        client.cutSessionRequests();
    }

    LanResponses.Session latest() {
        return latest;
    }

    long millisSinceLastSuccess() {
        return System.currentTimeMillis() - lastSuccessMs;
    }

    private void beat() {
        while (running) {
            try {
                LanResponses.Session session = client.session();
                latest = session;
                lastSuccessMs = System.currentTimeMillis();
                listener.onSession(session);
            } catch (LanSyncException failure) {
                if (!running) return;
                listener.onFailure(failure);
                if (isTerminal(failure.code())) {
                    running = false;
                    return;
                }
            }
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException stopped) {
                return;
            }
        }
    }
}
