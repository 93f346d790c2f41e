package com.dorbedor.mvp.lansync.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

/**
 * Verifica en local la afirmación RS256 que abre una sesión LAN.
 *
 * Solo sirve para ESE algoritmo: un token con {@code "alg": "none"},
 * {@code "HS256"} o cualquier otro se rechaza sin mirar más.
 *
 * Se verifica en ESTE orden:
 *
 *   1. Que el texto tenga la forma de un token.
 *   2. Que el encabezado diga RS256 y apunte a una clave que conocemos.
 *   3. Que la firma cuadre. Solo entonces se confía en un solo campo.
 *   4. Que las afirmaciones tengan la forma esperada.
 *   5. Que la hora esté dentro de su margen.
 *   6. Que usuario, inquilino, huella, nonce y sentido coincidan con los
 *      esperados.
 */
public final class AttestationVerifier {

    /** Emisor y destino que esta aplicación sabe reconocer, y nadie más. */
    static final String ISSUER = "dorbedor-backend";
    /**
     * iss and aud must equal these strings exactly.
     */
    static final String AUDIENCE = "dorbedor-lan";

    /** Una afirmación vive dos minutos, ni uno más. */
    static final int MAX_LIFETIME_SECONDS = 120;

    /** Margen para el reloj del móvil. */
    static final int LEEWAY_SECONDS = 60;

    /** Largo máximo del token, en caracteres. */
    private static final int MAX_TOKEN_CHARS = 4096;

    /** Tope admitido para los tiempos del token. */
    private static final long MAX_TIME = 4_102_444_800L; // 2100-01-01

    private final AttestationKeys keys;

    /**
     * The key set is fixed for the life of the verifier. Null is refused here so verify never has
     * to check it.
     */
    public AttestationVerifier(AttestationKeys keys) {
        if (keys == null) {
            throw new IllegalArgumentException("falta el conjunto de claves");
        }
        this.keys = keys;
    }

    /**
     * Verifica el token y devuelve su {@code jti}.
     */
    public String verify(String token, Expected expected, long nowSeconds)
            throws AttestationException {

        String[] parts = split(token);

        Map<String, Object> header = jsonObject(parts[0]);
        // The header is read before the signature is checked, so it must have exactly these three
        // keys. Only alg and kid are used, and only to pick the key.
        if (!Fields.hasExactKeys(header, "alg", "kid", "typ")
                || !"JWT".equals(header.get("typ"))) {
            throw new AttestationException(AttestationException.MALFORMED);
        }
        if (!"RS256".equals(header.get("alg"))) {
            // Aquí se protege al usuario del ataque de sustitución de algoritmo.
            throw new AttestationException(AttestationException.ALGORITHM);
        }
        // A null kid or one not in the set ends as UNKNOWN_KID. The key always comes from the
        // loaded set, never from the token.
        String kid = Fields.string(header.get("kid"));
        RSAPublicKey key = kid == null ? null : keys.get(kid);
        if (key == null) {
            throw new AttestationException(AttestationException.UNKNOWN_KID);
        }

        // The signed bytes are the first two segments exactly as received, joined by a dot. Claims
        // are decoded only after this passes, so unsigned claims never reach the checks below.
        verifySignature(key, parts[0] + "." + parts[1], Base64Url.decode(parts[2]));

        // A partir de aquí ha firmado la clave privada del emisor, así que
        // cada campo es de los suyos y se le puede creer.
        Map<String, Object> claims = jsonObject(parts[1]);
        // The order sets which code is reported: shape, then time, then binding.
        String jti = checkClaims(claims);
        checkTime(claims, nowSeconds);
        checkBinding(claims, expected);
        // jti is returned only after every check has passed.
        return jti;
    }

    // ------------------------------------------------------------------
    // Pieza por pieza
    // ------------------------------------------------------------------

    /** Tres segmentos separados por punto, y el tercero en base64url válido. */
    private static String[] split(String token) throws AttestationException {
        // Size is checked first, so nothing is split or decoded for a token over 4096 characters.
        if (token == null || token.length() > MAX_TOKEN_CHARS) {
            throw new AttestationException(AttestationException.MALFORMED);
        }
        // The -1 limit keeps trailing empty strings, so "a.b.c." splits into four parts and is
        // rejected.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3
                || parts[0].isEmpty()
                || parts[1].isEmpty()
                || Base64Url.decode(parts[2]) == null) {
            throw new AttestationException(AttestationException.MALFORMED);
        }
        return parts;
    }

    /**
     * Un segmento del token convertido en el objeto JSON que debe ser.
     * Solo se admiten bytes ASCII.
     */
    private static Map<String, Object> jsonObject(String segment) throws AttestationException {
        byte[] bytes = Base64Url.decode(segment);
        if (bytes == null || bytes.length == 0) {
            throw new AttestationException(AttestationException.MALFORMED);
        }
        // Java bytes are signed, so any byte of 0x80 or above is negative. Rejecting those makes
        // the US-ASCII decoding below lossless.
        for (byte b : bytes) {
            if (b < 0) {
                throw new AttestationException(AttestationException.MALFORMED);
            }
        }
        try {
            Object value = StrictJson.parse(new String(bytes, StandardCharsets.US_ASCII));
            Map<String, Object> object = Fields.object(value);
            if (object == null) {
                throw new AttestationException(AttestationException.MALFORMED);
            }
            return object;
        } catch (StrictJson.ParseException e) {
            throw new AttestationException(AttestationException.MALFORMED);
        }
    }

    private static void verifySignature(RSAPublicKey key, String signingInput, byte[] signature)
            throws AttestationException {
        try {
            // Any provider error, such as a key the engine refuses, is also reported as
            // BAD_SIGNATURE.
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            sig.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            if (!sig.verify(signature)) {
                throw new AttestationException(AttestationException.BAD_SIGNATURE);
            }
        } catch (GeneralSecurityException e) {
            throw new AttestationException(AttestationException.BAD_SIGNATURE);
        }
    }

    /** La forma exacta que el emisor produce, y tiempos que tienen sentido. */
    private static String checkClaims(Map<String, Object> c) throws AttestationException {
        if (!Fields.hasExactKeys(c,
                "iss", "aud", "sub", "tenant_id", "fp", "nonce", "dir", "jti", "iat", "nbf", "exp")
                || !ISSUER.equals(c.get("iss"))
                || !AUDIENCE.equals(c.get("aud"))
                || !isUuid(Fields.string(c.get("sub")))
                || !isUuid(Fields.string(c.get("tenant_id")))
                || !Fields.isHex64(Fields.string(c.get("fp")))
                || Base64Url.decodeExact(Fields.string(c.get("nonce")), 32) == null
                || !isDirection(Fields.string(c.get("dir")))
                || !isUuid(Fields.string(c.get("jti")))) {
            throw new AttestationException(AttestationException.CLAIMS);
        }

        // Each time must be an integer from 1 to MAX_TIME, so zero and negative epochs fail.
        Long iat = Fields.integer(c.get("iat"), 1L, MAX_TIME);
        Long nbf = Fields.integer(c.get("nbf"), 1L, MAX_TIME);
        Long exp = Fields.integer(c.get("exp"), 1L, MAX_TIME);
        // nbf must equal iat, and exp must be 1 to 120 s later. E.g. with iat=1000, exp=1120
        // passes, while exp=1121 or exp=1000 fails.
        if (iat == null || nbf == null || exp == null
                || !nbf.equals(iat)
                || exp <= iat
                || exp - iat > MAX_LIFETIME_SECONDS) {
            throw new AttestationException(AttestationException.CLAIMS);
        }
        return (String) c.get("jti");
    }

    private static void checkTime(Map<String, Object> c, long now) throws AttestationException {
        // Runs only after checkClaims has accepted the three times. With 60 s leeway at both ends,
        // nbf=1000 and exp=1120 is accepted for now from 940 to 1180.
        if (now < (Long) c.get("nbf") - LEEWAY_SECONDS) {
            throw new AttestationException(AttestationException.NOT_YET_VALID);
        }
        if (now > (Long) c.get("exp") + LEEWAY_SECONDS) {
            throw new AttestationException(AttestationException.EXPIRED);
        }
    }

    /** Cruza las afirmaciones con los valores esperados de la sesión. */
    private static void checkBinding(Map<String, Object> c, Expected expected)
            throws AttestationException {
        // Los cinco campos atan la afirmación a ESTA sesión y a ESTE usuario.
        if (!expected.userId.equals(c.get("sub"))) {
            // The first mismatch decides the code, in the order subject, tenant, fingerprint,
            // nonce, direction.
            throw new AttestationException(AttestationException.SUBJECT);
        }
        if (!expected.tenantId.equals(c.get("tenant_id"))) {
            throw new AttestationException(AttestationException.TENANT);
        }
        if (!expected.fingerprintHex.equals(c.get("fp"))) {
            throw new AttestationException(AttestationException.FINGERPRINT);
        }
        if (!expected.nonce.equals(c.get("nonce"))) {
            throw new AttestationException(AttestationException.NONCE);
        }
        if (!expected.direction.equals(c.get("dir"))) {
            throw new AttestationException(AttestationException.DIRECTION);
        }
    }

    // ------------------------------------------------------------------
    // Datos pequeños
    // ------------------------------------------------------------------

    /**
     * Contra qué se cruza la afirmación; se valida al construirse y no se
     * admite vacío ni a medias.
     */
    public static final class Expected {
        private final String userId;
        private final String tenantId;
        private final String fingerprintHex;
        private final String nonce;
        private final String direction;

        public Expected(String userId, String tenantId, String fingerprintHex,
                        String nonce, String direction) {
            // Uses the same format rules as checkClaims, so a token that passed those can only
            // fail the binding by a mismatch. The nonce must decode to exactly 32 bytes, i.e. 43
            // characters.
            if (!isUuid(userId) || !isUuid(tenantId) || !Fields.isHex64(fingerprintHex)
                    || Base64Url.decodeExact(nonce, 32) == null
                    || !isDirection(direction)) {
                throw new IllegalArgumentException("valores esperados de la afirmación con formato inválido");
            }
            this.userId = userId;
            this.tenantId = tenantId;
            this.fingerprintHex = fingerprintHex;
            this.nonce = nonce;
            this.direction = direction;
        }
    }

    private static boolean isDirection(String direction) {
        // Only these two exact lowercase values are accepted.
        return "to-phone".equals(direction)
                || "to-desktop".equals(direction);
    }

    /**
     * Un UUID en forma canónica: 36 caracteres, hexadecimales en minúscula
     * y los guiones en su sitio.
     */
    static boolean isUuid(String value) {
        // Layout 8-4-4-4-12 with lowercase hex only. Uppercase is rejected, so two accepted
        // strings are equal exactly when the UUIDs are.
        if (value == null || value.length() != 36) {
            return false;
        }
        for (int i = 0; i < 36; i++) {
            char c = value.charAt(i);
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                if (c != '-') {
                    return false;
                }
            } else if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                return false;
            }
        }
        return true;
    }
}
