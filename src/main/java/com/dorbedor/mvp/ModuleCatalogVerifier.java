/*
 * Checks a catalog envelope in a fixed order. It decodes the envelope, checks the signature
 * against the key parsed once at construction, and parses the payload as UTF-8 JSON. It then
 * checks that release_sequence is in range, parses the catalog schema, and last runs the
 * anti-replay check. Each failure becomes a VerifyException carrying either VERIFY_FAILED or the
 * anti-replay error code, so callers branch on code. acceptOrThrow runs only after every earlier
 * check has passed, so an envelope that is malformed, badly signed or off-schema never reaches the
 * sequence store.
 */
package com.dorbedor.mvp;

import java.security.PublicKey;

import org.json.JSONObject;

/**
 * Catalog verifier: a separate trust domain from modules, with its own pinned
 * key and its own anti-replay scope.
 */
final class ModuleCatalogVerifier {

    /**
     * code lets callers tell replay rejections apart from other verification failures without
     * parsing the message.
     */
    static final class VerifyException extends Exception {
        final String code;
        VerifyException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Scope under which the sequence store records catalog releases.
     */
    private static final String SCOPE = "__catalog__";

    static final String ERR_VERIFY_FAILED = "VERIFY_FAILED";

    private final PublicKey catalogPublicKey;
    private final ModelVerifier.Platform platform;
    private final ModuleAntiReplay antiReplay;

    /**
     * An unreadable PEM fails construction with VERIFY_FAILED, so no verifier ever exists without
     * a parsed key.
     */
    ModuleCatalogVerifier(String catalogPublicKeyPem, ModuleSequenceStore sequenceStore,
            ModelVerifier.Platform platform) throws VerifyException {
        this.platform = platform;
        try {
            this.catalogPublicKey =
                    EnvelopeCrypto.parsePublicKeyPem(catalogPublicKeyPem, platform);
        } catch (EnvelopeCrypto.CryptoException cryptoError) {
            throw new VerifyException(ERR_VERIFY_FAILED,
                    "pubkey de catalogo ilegible: " + cryptoError.getMessage());
        }
        this.antiReplay = new ModuleAntiReplay(sequenceStore);
    }

    /** Verifies and returns the trusted catalog snapshot; advances anti-replay only on success. */
    ModuleCatalog verify(String envelopeText) throws VerifyException {
        EnvelopeCodec.Decoded decoded;
        try {
            decoded = EnvelopeCodec.decode(envelopeText, platform);
        } catch (EnvelopeCodec.EnvelopeException envelopeError) {
            throw new VerifyException(ERR_VERIFY_FAILED, envelopeError.getMessage());
        }

        boolean signatureValid;
        try {
            // A crypto error and a false result both end as VERIFY_FAILED, but with different
            // messages.
            signatureValid = EnvelopeCrypto.verify(
                    decoded.payloadBytes, decoded.signatureBytes, catalogPublicKey);
        } catch (EnvelopeCrypto.CryptoException cryptoError) {
            throw new VerifyException(ERR_VERIFY_FAILED,
                    "fallo verificando la firma: " + cryptoError.getMessage());
        }
        if (!signatureValid) {
            throw new VerifyException(ERR_VERIFY_FAILED,
                    "la firma no valida contra la pubkey de catalogo anclada en el APK");
        }

        JSONObject payload;
        try {
            // strictUtf8 runs before JSON parsing, and a failure in either step is reported as the
            // same kind of error.
            payload = new JSONObject(ManifestFieldParsers.strictUtf8(decoded.payloadBytes));
        } catch (Exception payloadError) {
            throw new VerifyException(ERR_VERIFY_FAILED,
                    "payload firmado pero no parseable: " + payloadError.getMessage());
        }

        long releaseSequence;
        try {
            releaseSequence = ManifestFieldParsers.strictLong(payload, "release_sequence");
        } catch (ManifestFieldParsers.FieldException sequenceError) {
            throw new VerifyException(ERR_VERIFY_FAILED, sequenceError.getMessage());
        }
        // Zero passes; a negative value such as -1 is rejected before the schema is parsed.
        if (releaseSequence < 0) {
            throw new VerifyException(ERR_VERIFY_FAILED,
                    "release_sequence fuera de dominio: " + releaseSequence);
        }

        // The hash covers the exact signed bytes, not the parsed JSON, and is recorded with the
        // sequence by anti-replay.
        String payloadSha256 = platform.sha256Hex(decoded.payloadBytes);
        ModuleCatalog catalog;
        try {
            // Schema parsing comes before anti-replay, so a payload that is signed but invalid
            // does not change the stored sequence.
            catalog = ModuleCatalog.parse(payload, releaseSequence);
        } catch (ModuleCatalog.ManifestException schemaError) {
            throw new VerifyException(ERR_VERIFY_FAILED,
                    "payload firmado con schema invalido: " + schemaError.getMessage());
        }

        try {
            antiReplay.acceptOrThrow(SCOPE, releaseSequence, payloadSha256);
        } catch (ModuleAntiReplay.ReplayException replayError) {
            throw new VerifyException(ModuleAntiReplay.ERR_REPLAY,
                    replayError.getMessage());
        }
        return catalog;
    }
}
