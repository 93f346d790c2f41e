package com.dorbedor.mvp.lansync.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Lo que se deriva del secreto del QR, con HMAC-SHA256 bajo ese secreto: la prueba del usuario
 * de áreas y el código de comparación (SAS) que muestran las dos pantallas.
 */
public final class Sas {

    /** El SAS calculado. */
    public static final class Code {
        /** Seis cifras en dos grupos, p. ej. "042 917". */
        public final String display;

        Code(String display) {
            this.display = display;
        }
    }

    private Sas() {
    }

    /** HMAC("areas-proof" | userId) en 64 hex minúsculas. */
    public static String proof(byte[] secret, String userId) {
        return Hex.encode(hmac(secret, "areas-proof".getBytes(StandardCharsets.US_ASCII),
                userId.getBytes(StandardCharsets.UTF_8)));
    }

    /** HMAC("sas" | nonceC | nonceS | huella); sus primeros 4 bytes, módulo un millón. */
    public static Code compute(byte[] secret, byte[] nonceC, byte[] nonceS, byte[] fingerprint) {
        byte[] mac = hmac(secret, "sas".getBytes(StandardCharsets.US_ASCII), nonceC, nonceS, fingerprint);
        long value = (((mac[0] & 0xFFL) << 24) | ((mac[1] & 0xFFL) << 16)
                | ((mac[2] & 0xFFL) << 8) | (mac[3] & 0xFFL)) % 1_000_000L;
        String digits = String.format(Locale.ROOT, "%06d", value);
        return new Code(digits.substring(0, 3) + " " + digits.substring(3));
    }

    private static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 no disponible", e);
        }
    }
}
