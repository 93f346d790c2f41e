package com.dorbedor.mvp;

/**
 * Estado persistente del anti-replay del Module Manager por {@code scope}.
 */
interface ModuleSequenceStore {

    /** Mayor secuencia aceptada para el scope, o 0 si nunca se ha registrado ninguna. */
    long highestAccepted(String scope);

    /** {@code payloadSha256} del último package aceptado para el scope, o {@code null} si ninguno. */
    String acceptedPayloadSha256(String scope);

    /** Registra (o sube) la secuencia y el {@code payloadSha256} aceptados para el scope. */
    void record(String scope, long sequence, String payloadSha256);
}
