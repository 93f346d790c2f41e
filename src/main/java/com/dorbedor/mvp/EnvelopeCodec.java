/*
 * Parses a JSON envelope with payload and signature strings, checks their alphabets and padding
 * with regular expressions, and decodes both to bytes through the given platform's decoders. Every
 * error, from invalid JSON to a decoder failure, leaves as an EnvelopeException carrying the
 * cause's message.
 */
package com.dorbedor.mvp;

import org.json.JSONObject;

/**
 * El sobre decodifica solo si payload es base64url sin relleno y signature es
 * base64 estándar canónico.
 */
final class EnvelopeCodec {
    private EnvelopeCodec() {}

    static Decoded decode(
        String envelope,
        ModelVerifier.Platform platform
    ) throws EnvelopeException {
        try {
            JSONObject root = new JSONObject(envelope);
            Object payload = root.opt("payload");
            Object signature = root.opt("signature");
            // payload may contain only URL-safe characters and no '='; signature must be whole
            // four-character groups with padding only at the end, so "QUJD" passes and "QUJ"
            // fails.
            if (!(payload instanceof String p)
                || !p.matches("[A-Za-z0-9_-]+")
                || !(signature instanceof String s)
                || !s.matches("(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?")) {
                throw new IllegalArgumentException("payload/signature no son base64 canonico");
            }
            return new Decoded(
                platform.base64UrlDecode(p),
                platform.base64Decode(s)
            );
        } catch (Exception error) {
            // This catch also receives the IllegalArgumentException thrown above, so shape errors
            // and JSON errors get the same prefix.
            throw new EnvelopeException("sobre ilegible: " + error.getMessage());
        }
    }

    static final class Decoded {
        final byte[] payloadBytes;
        final byte[] signatureBytes;

        Decoded(byte[] payloadBytes, byte[] signatureBytes) {
            this.payloadBytes = payloadBytes;
            this.signatureBytes = signatureBytes;
        }
    }

    static final class EnvelopeException extends Exception {
        EnvelopeException(String message) {
            super(message);
        }
    }
}
