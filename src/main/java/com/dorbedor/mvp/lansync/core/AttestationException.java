package com.dorbedor.mvp.lansync.core;

/**
 * Una afirmación RS256 que no es válida.
 *
 * Lleva un código corto, jamás el token ni una de sus claves.
 */
public final class AttestationException extends Exception {

    /**
     * Codes for reason(). Each names the check that failed, so callers can compare codes without
     * parsing the message.
     */
    public static final String MALFORMED = "MALFORMED";
    public static final String ALGORITHM = "ALGORITHM";
    public static final String UNKNOWN_KID = "UNKNOWN_KID";
    public static final String BAD_SIGNATURE = "BAD_SIGNATURE";
    public static final String CLAIMS = "CLAIMS";
    public static final String NOT_YET_VALID = "NOT_YET_VALID";
    public static final String EXPIRED = "EXPIRED";
    public static final String FINGERPRINT = "FINGERPRINT";
    public static final String NONCE = "NONCE";
    public static final String DIRECTION = "DIRECTION";
    public static final String SUBJECT = "SUBJECT";
    public static final String TENANT = "TENANT";
    public static final String KEY_SET = "KEY_SET";

    private final String reason;

    /**
     * The message is the fixed prefix plus this code. Nothing from the token reaches it unless a
     * caller passes it as the reason.
     */
    public AttestationException(String reason) {
        super("afirmación no válida: " + reason);
        this.reason = reason;
    }

    /** Código corto del motivo. */
    public String reason() {
        return reason;
    }
}
