package com.dorbedor.mvp;

/** Anti-rollback monotonico por scope. */
final class ModuleAntiReplay {
    static final String ERR_REPLAY = "MODULE_REPLAY";

    static final class ReplayException extends Exception {
        final String code = ERR_REPLAY;
        ReplayException(String message) { super(message); }
    }

    private final ModuleSequenceStore store;

    ModuleAntiReplay(ModuleSequenceStore store) {
        this.store = store;
    }

    /** Acepta sólo una secuencia mayor o el replay exacto del contenido ya
     *  aceptado; en ese caso no se vuelve a registrar. */
    void acceptOrThrow(String scope, long sequence, String payloadSha256)
            throws ReplayException {
        synchronized (store) {
            // El enforce() y el record() miran y mutan lo mismo: sin el lock
            // dos verificaciones concurrentes superarían el mismo techo.
            long highest = enforce(scope, sequence, payloadSha256);
            // A re-check inside the lock. It trips only if something updated the store without
            // holding this lock.
            if (store.highestAccepted(scope) != highest) {
                throw new ReplayException("la secuencia persistida cambio"
                        + " durante la verificacion para scope=" + scope
                        + " (era " + highest + ", ahora "
                        + store.highestAccepted(scope)
                        + "): se rechaza en vez de pisarla");
            }
            // An exact replay returns without writing, so the store is left untouched.
            if (sequence == highest
                    && payloadSha256.equals(store.acceptedPayloadSha256(scope))) {
                return;     // mismo contenido ya aceptado: nada que registrar
            }
            store.record(scope, sequence, payloadSha256);
        }
    }

    private long enforce(String scope, long sequence, String payloadSha256)
            throws ReplayException {
        long highest = store.highestAccepted(scope);
        String accepted = store.acceptedPayloadSha256(scope);
        // A scope with no history (0 and no hash) accepts any sequence, including 0 or negative
        // values.
        if (highest == 0L && accepted == null) return highest;
        if (sequence < highest) {
            throw new ReplayException("release_sequence=" + sequence
                    + " es menor que la persistida " + highest
                    + " para scope=" + scope);
        }
        // An equal sequence passes only with the same payload hash. A different or missing hash is
        // rejected.
        if (sequence == highest && (accepted == null
                || !accepted.equals(payloadSha256))) {
            throw new ReplayException("documento ambiguo para scope="
                    + scope + ": secuencia " + sequence
                    + " no coincide con el contenido ya aceptado");
        }
        return highest;
    }
}
