/*
 * Turns a PEM public key into an RSA PublicKey of at least 2048 bits and verifies SHA256withRSA
 * signatures over raw payload bytes. Both methods wrap every exception in CryptoException with the
 * cause's message.
 */
package com.dorbedor.mvp;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Claves RSA públicas en PEM X.509 SPKI y verificación `SHA256withRSA`.
 */
final class EnvelopeCrypto {
    private static final int MIN_RSA_BITS = 2048;

    private EnvelopeCrypto() {}

    static PublicKey parsePublicKeyPem(
        String pem,
        ModelVerifier.Platform platform
    ) throws CryptoException {
        try {
            // Only the standard SPKI markers are removed, along with all whitespace, before
            // decoding.
            String base64 = pem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
            byte[] der = platform.base64Decode(base64);
            PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(der));
            // The size check uses the modulus bit length: a 2048-bit key passes and a 1024-bit key
            // is rejected.
            if (!(key instanceof RSAPublicKey rsa)
                || rsa.getModulus().bitLength() < MIN_RSA_BITS) {
                throw new IllegalArgumentException("la clave debe ser RSA >= 2048 bits");
            }
            return key;
        } catch (Exception error) {
            throw new CryptoException(error.getMessage());
        }
    }

    static boolean verify(
        byte[] payload,
        byte[] signature,
        PublicKey key
    ) throws CryptoException {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(payload);
            // A signature that does not match returns false; exceptions from the verifier, such as
            // a malformed signature, become CryptoException instead, so callers must handle both
            // outcomes.
            return verifier.verify(signature);
        } catch (Exception error) {
            throw new CryptoException(error.getMessage());
        }
    }

    static final class CryptoException extends Exception {
        CryptoException(String message) {
            super(message);
        }
    }
}
