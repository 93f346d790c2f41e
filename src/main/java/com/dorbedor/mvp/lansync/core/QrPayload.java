/*
 * Parses the desktop's QR text into the address, port, certificate fingerprint, pairing secret and
 * display name. parse checks the size, strict JSON, the exact key set and then each field in turn.
 * It stops at the first failure with a QR_INVALID exception whose message names the rule. The
 * accessors return the fingerprint as newly decoded bytes and the secret as a copy.
 */
package com.dorbedor.mvp.lansync.core;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** El contenido validado del QR del escritorio. */
public final class QrPayload {

    /** Tamaño máximo del texto del QR, en bytes UTF-8. */
    private static final int MAX_BYTES = 400;

    /**
     * The secret must decode to exactly 16 bytes.
     */
    private static final int SECRET_BYTES = 16;
    private static final int NAME_MAX = 40;

    private final String ip;
    private final int port;
    private final String fingerprintHex;
    private final byte[] secret;
    private final String name;

    private QrPayload(String ip, int port, String fingerprintHex, byte[] secret, String name) {
        this.ip = ip;
        this.port = port;
        this.fingerprintHex = fingerprintHex;
        this.secret = secret;
        this.name = name;
    }

    /**
     * Valida el texto del QR según el protocolo.
     *
     * @throws LanSyncException con {@code QR_INVALID} y la razón.
     */
    public static QrPayload parse(String text) throws LanSyncException {
        // The limit counts UTF-8 bytes, not characters: 200 two-byte characters already reach 400.
        if (text == null || text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw invalid("la carga útil no es un texto de 400 bytes como máximo"); }
        Object parsed;
        try {
            parsed = StrictJson.parse(text);
        } catch (StrictJson.ParseException malformed) {
            throw invalid("no es JSON estricto");
        }
        Map<String, Object> object = Fields.object(parsed);
        if (object == null || !Fields.hasExactKeys(object, "v", "ip", "port", "fp", "secret", "name")) {
            throw invalid("campos distintos de los del protocolo"); }
        // Min and max are both 1, so only version 1 is accepted.
        if (Fields.integer(object.get("v"), 1L, 1L) == null) {
            throw invalid("versión desconocida"); }
        String address = Fields.string(object.get("ip"));
        if (!isPrivateIpv4(address)) {
            throw invalid("la dirección debe ser IPv4 privada"); }
        // Ports below 1024 are refused as well as those above 65535.
        Long port = Fields.integer(object.get("port"), 1024L, 65535L);
        if (port == null) {
            throw invalid("puerto fuera de 1024-65535"); }
        String fingerprint = Fields.string(object.get("fp"));
        if (!Fields.isHex64(fingerprint)) {
            throw invalid("la huella debe ser SHA-256 en 64 hex minúsculas"); }
        byte[] secret = Base64Url.decodeExact(Fields.string(object.get("secret")), SECRET_BYTES);
        if (secret == null) {
            throw invalid("el secreto debe ser base64url de 16 bytes"); }
        String name = Fields.string(object.get("name"));
        if (!Fields.isDisplayText(name, NAME_MAX)) {
            throw invalid("el nombre debe tener de 1 a 40 unidades UTF-16 sin controles"); }
        // After the range check the port fits in an int.
        return new QrPayload(address, port.intValue(), fingerprint, secret, name);
    }

    private static LanSyncException invalid(String why) {
        return new LanSyncException(LanSyncException.QR_INVALID, why);
    }

    /** Sólo IPv4 privadas: 10/8, 172.16/12, 192.168/16. */
    static boolean isPrivateIpv4(String ip) {
        if (ip == null) {
            return false;
        }
        // The -1 limit keeps trailing empty parts: "10.0.0.1." becomes five parts and is refused,
        // where a plain split would drop the empty part and accept four.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            String part = parts[i];
            if (part.length() < 1 || part.length() > 3) {
                return false;
            }
            // "010" is refused, so each octet has exactly one spelling.
            if (part.length() > 1 && part.charAt(0) == '0') {
                return false; // sin ceros a la izquierda
            }
            int value = 0;
            for (int j = 0; j < part.length(); j++) {
                char c = part.charAt(j);
                if (c < '0' || c > '9') {
                    return false;
                }
                // Three digits at most keep value under 1000, so it cannot overflow before the
                // check against 255.
                value = value * 10 + (c - '0');
            }
            if (value > 255) {
                return false;
            }
            octets[i] = value;
        }
        return octets[0] == 10
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168);
    }

    public String ip() { return ip; }
    public int port() { return port; }
    public String fingerprintHex() { return fingerprintHex; }
    /** Los 32 bytes de la huella. */
    public byte[] fingerprint() { return Hex.decodeSha256(fingerprintHex); }
    /**
     * A copy is returned, so callers cannot alter the stored secret.
     */
    public byte[] secret() { return secret.clone(); }
    public String secretText() { return Base64Url.encode(secret); }
    public String name() { return name; }
}
