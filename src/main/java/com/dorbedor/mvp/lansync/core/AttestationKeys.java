package com.dorbedor.mvp.lansync.core;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Las claves públicas que el emisor usa para firmar afirmaciones.
 *
 * Llegan como un objeto JSON {@code kid -> base64url(DER)}. El
 * {@code kid} se COMPRUEBA, no se confía: debe ser idéntico al resumen del
 * DER que anuncia.
 *
 * Solo se admiten claves RSA de 2048 bits o más.
 */
public final class AttestationKeys {

    private static final int MIN_RSA_BITS = 2048;
    private static final int MAX_KEYS = 8;
    private static final int MAX_BYTES = 8192;
    private static final String KID_PREFIX = "lan1-";

    private final Map<String, RSAPublicKey> keys;

    private AttestationKeys(Map<String, RSAPublicKey> keys) {
        this.keys = Collections.unmodifiableMap(keys);
    }

    /** Analiza el conjunto de claves completo en JSON. */
    public static AttestationKeys parse(String json) throws AttestationException {
        // Length is counted in characters and checked before any parsing, so oversized input is
        // refused without work.
        if (json == null || json.length() > MAX_BYTES) {
            throw new AttestationException(AttestationException.KEY_SET);
        }

        Map<String, Object> root;
        try {
            root = Fields.object(StrictJson.parse(json));
        } catch (StrictJson.ParseException e) {
            throw new AttestationException(AttestationException.KEY_SET);
        }
        // A non-object, an empty set or more than 8 keys rejects the whole set. There is no
        // partial load.
        if (root == null || root.isEmpty() || root.size() > MAX_KEYS) {
            throw new AttestationException(AttestationException.KEY_SET);
        }

        // Keeps the JSON order. The map becomes read-only in the constructor.
        Map<String, RSAPublicKey> parsed = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : root.entrySet()) {
            String value = Fields.string(entry.getValue());
            byte[] der = Base64Url.decode(value);
            // The kid is recomputed from the DER and must match exactly. Invalid base64url gives
            // null here, and any single failing entry rejects every key.
            if (der == null || der.length == 0 || !entry.getKey().equals(kidOf(der))) {
                throw new AttestationException(AttestationException.KEY_SET);
            }
            parsed.put(entry.getKey(), rsaKey(der));
        }
        return new AttestationKeys(parsed);
    }

    /** La clave que declara tener {@code kid}, o {@code null}. */
    RSAPublicKey get(String kid) {
        return keys.get(kid);
    }

    /**
     * El {@code kid} de un DER: {@code lan1-} más los primeros 16 dígitos
     * hexadecimales de su SHA-256.
     */
    static String kidOf(byte[] der) throws AttestationException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(der);
            // The 16 hex digits cover the first 8 of the 32 digest bytes.
            return KID_PREFIX + Hex.encode(digest).substring(0, 16);
        } catch (NoSuchAlgorithmException same) {
            throw new AttestationException(AttestationException.KEY_SET);
        }
    }

    // ------------------------------------------------------------------
    // Implementación
    // ------------------------------------------------------------------

    private static RSAPublicKey rsaKey(byte[] der) throws AttestationException {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(der));
            // DER that does not parse as an RSA key throws GeneralSecurityException and maps to
            // KEY_SET, the same as a modulus under 2048 bits.
            if (!(key instanceof RSAPublicKey)
                    || ((RSAPublicKey) key).getModulus().bitLength() < MIN_RSA_BITS) {
                throw new AttestationException(AttestationException.KEY_SET);
            }
            return (RSAPublicKey) key;
        } catch (GeneralSecurityException same) {
            throw new AttestationException(AttestationException.KEY_SET);
        }
    }
}
