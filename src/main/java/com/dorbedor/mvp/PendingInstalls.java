package com.dorbedor.mvp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Registro mínimo de instalaciones vivas para la cancelación best-effort: cada instalación
 * aparca una marca de cancelación bajo su {@code requestId}, que {@link #requestCancel} activa y
 * {@link #isCancelled} consulta.
 *
 * <p>Además mantiene la reserva de un único install por slug: mientras un slug tiene una
 * instalación viva, cualquier otra reserva del mismo slug falla, con independencia de su
 * requestId. Todo bajo un único lock.
 */
final class PendingInstalls {

    private final Object lock = new Object();
    private final Map<String, Boolean> cancelFlags = new HashMap<>();
    private final Set<String> pendingSlugs = new HashSet<>();

    /**
     * Aparca una instalación viva y reserva su slug. Falla si el slug ya tiene otra instalación
     * viva.
     */
    boolean reserve(String requestId, String slug) {
        synchronized (lock) {
            // The slug is claimed first. If it is already taken, no cancel flag is placed and the
            // existing install's flag is left alone.
            if (!pendingSlugs.add(slug)) {
                return false;
            }
            // A requestId that is already parked has its flag reset to false.
            cancelFlags.put(requestId, Boolean.FALSE);
            return true;
        }
    }

    /** Retira la marca y libera el slug. Idempotente. */
    void release(String requestId, String slug) {
        synchronized (lock) {
            // The two removals are independent: the pair is not checked against what reserve
            // stored, and unknown values are ignored.
            cancelFlags.remove(requestId);
            pendingSlugs.remove(slug);
        }
    }

    /** {@code true} si se pidió cancelar la instalación aparcada bajo el requestId. */
    boolean isCancelled(String requestId) {
        synchronized (lock) {
            // An unknown or already released requestId reads as not cancelled.
            return Boolean.TRUE.equals(cancelFlags.get(requestId));
        }
    }

    /** {@code true} solo si había instalación aparcada bajo el requestId. */
    boolean requestCancel(String requestId) {
        synchronized (lock) {
            // Cancelling only sets the flag; the install has to poll isCancelled to stop.
            if (requestId == null || !cancelFlags.containsKey(requestId)) {
                return false;
            }
            cancelFlags.put(requestId, Boolean.TRUE);
            return true;
        }
    }
}
