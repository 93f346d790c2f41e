/*
 * A checked exception that carries a string code, an HTTP status (0 when there is none) and, for a
 * session ended on the desktop, a reason. The public constructors all pass through the private
 * one, which puts the code in front of the message. sessionEnded is the only path that sets
 * reason. The session's wait loop throws it when the desktop reports a final state.
 */
package com.dorbedor.mvp.lansync.core;

/**
 * Fallo de la sincronización por LAN, con un código estable y, si lo hubo,
 * el estado HTTP.
 */
public final class LanSyncException extends Exception {

    /**
     * The codes are plain strings compared by value; the constructors accept any string, so code()
     * returns one of these only when a caller passes these constants.
     */
    public static final String QR_INVALID = "QR_INVALID";
    public static final String NO_LOCAL_NETWORK = "NO_LOCAL_NETWORK";
    public static final String TLS_FINGERPRINT = "TLS_FINGERPRINT";
    public static final String SNAPSHOT_TIMEOUT = "SNAPSHOT_TIMEOUT";
    public static final String PROTOCOL = "PROTOCOL";
    public static final String REDIRECT = "REDIRECT";
    public static final String USER_DECLINED = "USER_DECLINED";
    public static final String SESSION_ENDED = "SESSION_ENDED";
    public static final String CANCELLED_LOCALLY = "CANCELLED_LOCALLY";
    public static final String NETWORK_LOST = "NETWORK_LOST";
    public static final String CAMERA_DENIED = "CAMERA_DENIED";
    public static final String CAMERA_UNAVAILABLE = "CAMERA_UNAVAILABLE";
    public static final String BAD_BUNDLE = "BAD_BUNDLE";
    public static final String LEGACY_IDS = "LEGACY_IDS";
    public static final String TOO_LARGE = "TOO_LARGE";
    public static final String FILE_VANISHED = "FILE_VANISHED";
    public static final String UNEXPECTED = "UNEXPECTED";

    private final String code;
    private final int httpStatus;
    private final String reason;

    /**
     * Constructors without an httpStatus argument store 0, which httpStatus() reports as no HTTP
     * status.
     */
    public LanSyncException(String code, String message) {
        this(code, 0, message, null, null);
    }

    public LanSyncException(String code, String message, Throwable cause) {
        this(code, 0, message, cause, null);
    }

    public LanSyncException(String code, int httpStatus, String message) {
        this(code, httpStatus, message, null, null);
    }

    public LanSyncException(String code, int httpStatus, String message, Throwable cause) {
        this(code, httpStatus, message, cause, null);
    }

    private LanSyncException(String code, int httpStatus, String message, Throwable cause,
                             String reason) {
        // The message becomes code + ": " + message, so PROTOCOL with "bad json" reads "PROTOCOL:
        // bad json".
        super(code + ": " + message, cause);
        this.code = code;
        this.httpStatus = httpStatus;
        this.reason = reason;
    }

    /** La sesión terminó en el escritorio con el estado y la razón dados. */
    public static LanSyncException sessionEnded(String state, String reason) {
        // State "closed" with reason "timeout" gives "SESSION_ENDED: la sesión terminó: closed
        // (timeout)". A null reason drops the parenthesis, and reason() then returns null.
        return new LanSyncException(SESSION_ENDED, 0,
                "la sesión terminó: " + state
                        + (reason == null ? "" : " (" + reason + ")"), null, reason);
    }

    public String code() { return code; }
    /** 0 cuando no hay estado HTTP. */
    public int httpStatus() { return httpStatus; }
    /** La razón con la que terminó la sesión, o {@code null}. */
    public String reason() { return reason; }
}
