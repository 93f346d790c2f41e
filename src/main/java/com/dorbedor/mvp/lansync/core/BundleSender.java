package com.dorbedor.mvp.lansync.core;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Envía un paquete planificado: el manifiesto, cada fichero que el escritorio pide (con
 * reintentos ante fallos pasajeros) y el commit; y espera el veredicto.
 */
public final class BundleSender {

    /** Ficheros enviados de los que el escritorio pidió. */
    public interface Listener {
        void onProgress(int sent, int total);
    }

    private interface Step<T> {
        T run() throws LanSyncException;
    }

    private final LanClient client;
    private final int attemptsPerFile;
    private final long retryPauseMs;
    private final Listener listener;
    private volatile boolean commitSent;

    BundleSender(LanClient client, int attemptsPerFile, long retryPauseMs, Listener listener) {
        this.client = client;
        this.attemptsPerFile = Math.max(1, attemptsPerFile);
        this.retryPauseMs = retryPauseMs;
        this.listener = listener;
    }

    void send(byte[] manifest, Map<String, LanClient.FileSource> sources) throws LanSyncException {
        List<String> needed = withRetries(() -> client.putManifest(manifest));
        Set<String> distinct = new LinkedHashSet<>(needed);
        int total = distinct.size();
        int sent = 0;
        progress(sent, total);
        for (String hash : distinct) {
            LanClient.FileSource source = sources.get(hash);
            if (source == null) {
                throw new LanSyncException(LanSyncException.PROTOCOL, "el escritorio pidió un fichero que no está en el manifiesto");
            }
            withRetries(() -> client.putFile(hash, source.size(), source));
            progress(++sent, total);
        }
        // From here the desktop may have the commit even if its answer is lost; it is not retried.
        commitSent = true;
        client.commit();
    }

    /** Si el commit llegó a salir hacia el escritorio. */
    boolean commitMayHaveLanded() {
        return commitSent;
    }

    /** Espera mientras el escritorio sigue recibiendo o aplicando; devuelve su estado final. */
    LanResponses.Result awaitOutcome() throws LanSyncException {
        while (true) {
            LanResponses.Result result = withRetries(client::result);
            if (!"receiving".equals(result.state) && !"applying".equals(result.state)) {
                return result;
            }
            pause();
        }
    }

    private <T> T withRetries(Step<T> step) throws LanSyncException {
        for (int attempt = 1; ; attempt++) {
            try {
                return step.run();
            } catch (LanSyncException failure) {
                if (attempt >= attemptsPerFile || !passing(failure)) throw failure;
            }
            pause();
        }
    }

    /** Una red caída o un fallo del servidor pueden pasar; lo demás no cambia reintentando. */
    private static boolean passing(LanSyncException failure) {
        return LanSyncException.NETWORK_LOST.equals(failure.code())
                || LanSyncException.PROTOCOL.equals(failure.code()) && failure.httpStatus() >= 500;
    }

    private void progress(int sent, int total) {
        if (listener != null) listener.onProgress(sent, total);
    }

    private void pause() throws LanSyncException {
        try {
            Thread.sleep(retryPauseMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LanSyncException(LanSyncException.CANCELLED_LOCALLY, "cancelado en el móvil", e);
        }
    }
}
