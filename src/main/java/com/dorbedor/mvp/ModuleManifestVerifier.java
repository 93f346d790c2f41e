/*
 * Checks a signed module manifest envelope so that stateless work and anti-replay can be run
 * separately. verifySignatureAndSchema decodes the envelope and checks the signature with the key
 * parsed once in the constructor. It then parses the UTF-8 payload, bounds release_sequence,
 * hashes the signed bytes, validates the schema through ModuleManifest.parse and matches module
 * and channel, returning a PendingManifest. accept then passes that result's scope, sequence and
 * hash to ModuleAntiReplay, and verify chains the two. Failures surface as VerifyException with
 * ERR_VERIFY_FAILED, except replay rejections, which carry ModuleAntiReplay.ERR_REPLAY.
 */
package com.dorbedor.mvp;

import java.security.PublicKey;

import org.json.JSONObject;

/**
 * Verifica un sobre de manifest de modulo en dos pasos:
 *  - verifySignatureAndSchema(): decodificacion del sobre, firma, schema y match con el
 *    modulo/canal pedidos, sin tocar estado mutable.
 *  - accept(pending): chequeo anti-replay por scope con la secuencia y el sha del payload.
 */
final class ModuleManifestVerifier {
    /**
     * Code for every failure raised here except replay rejections.
     */
    static final String ERR_VERIFY_FAILED = "VERIFY_FAILED";

    static final class VerifyException extends Exception {
        /**
         * Either ERR_VERIFY_FAILED or ModuleAntiReplay.ERR_REPLAY, as set by the methods below.
         */
        final String code;

        VerifyException(String code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    /**
     * Only produced by accept, after the anti-replay check has passed; payloadSha256 is the hex
     * digest of the exact signed payload bytes.
     */
    static final class VerifiedManifest {
        final ModuleManifest manifest;
        final String payloadSha256;

        VerifiedManifest(ModuleManifest manifest, String payloadSha256) {
            this.manifest = manifest;
            this.payloadSha256 = payloadSha256;
        }
    }

    /** Parse/firma/schema ya hechos, sin haber leído ni movido ningún estado mutable. */
    static final class PendingManifest {
        final ModuleManifest manifest;
        /**
         * Private fields and constructor mean only this verifier can create a PendingManifest or
         * read the values accept hands to anti-replay.
         */
        private final long releaseSequence;
        private final String payloadSha256;
        private final String scope;

        private PendingManifest(
            ModuleManifest manifest, long releaseSequence, String payloadSha256, String scope
        ) {
            this.manifest = manifest;
            this.releaseSequence = releaseSequence;
            this.payloadSha256 = payloadSha256;
            this.scope = scope;
        }
    }

    private final ModelVerifier.Platform platform;
    private final PublicKey modulePublicKey;
    /**
     * Built over the sequence store given to the constructor; only accept uses it.
     */
    private final ModuleAntiReplay antiReplay;

    ModuleManifestVerifier(
        String modulePublicKeyPem,
        ModuleSequenceStore sequenceStore,
        ModelVerifier.Platform platform
    ) throws VerifyException {
        this.platform = platform;

        try {
            // Parsed once so each verification reuses the same key; an unreadable PEM makes
            // construction itself fail.
            modulePublicKey = EnvelopeCrypto.parsePublicKeyPem(modulePublicKeyPem, platform);
        } catch (EnvelopeCrypto.CryptoException cryptoError) {
            throw new VerifyException(
                ERR_VERIFY_FAILED, "pubkey de modulos ilegible: " + cryptoError.getMessage());
        }
        antiReplay = new ModuleAntiReplay(sequenceStore);
    }

    VerifiedManifest verify(String signedEnvelopeJson, String expectedSlug, String expectedChannel)
        throws VerifyException {
        // Stateless checks run first, so anti-replay is consulted only for envelopes whose
        // signature, schema and module/channel already passed.
        return accept(verifySignatureAndSchema(signedEnvelopeJson, expectedSlug, expectedChannel));
    }

    /**
     * Todo lo verificable sin estado mutable: decodificacion, firma, schema y modulo/canal.
     */
    PendingManifest verifySignatureAndSchema(
        String signedEnvelopeJson, String expectedSlug, String expectedChannel
    ) throws VerifyException {
        EnvelopeCodec.Decoded decoded;
        try {
            decoded = EnvelopeCodec.decode(signedEnvelopeJson, platform);
        } catch (EnvelopeCodec.EnvelopeException envelopeError) {
            throw new VerifyException(ERR_VERIFY_FAILED, envelopeError.getMessage());
        }

        boolean signatureOk;
        try {
            // The signature is checked over the raw payload bytes before those bytes are parsed as
            // JSON, so unsigned content never reaches the parser.
            signatureOk = EnvelopeCrypto.verify(
                decoded.payloadBytes, decoded.signatureBytes, modulePublicKey);
        } catch (EnvelopeCrypto.CryptoException signatureError) {
            throw new VerifyException(
                ERR_VERIFY_FAILED, "fallo verificando la firma: " + signatureError.getMessage());
        }
        // A verification that returns false and one that throws both end as ERR_VERIFY_FAILED,
        // with different details.
        if (!signatureOk) {
            throw new VerifyException(
                ERR_VERIFY_FAILED, "la firma no valida contra la pubkey de modulos anclada en el APK");
        }

        JSONObject payloadJson;
        try {
            // strictUtf8 decodes the bytes first; any decoding or JSON error becomes a
            // verification failure.
            payloadJson = new JSONObject(ManifestFieldParsers.strictUtf8(decoded.payloadBytes));
        } catch (Exception payloadError) {
            throw new VerifyException(
                ERR_VERIFY_FAILED, "payload firmado pero no parseable: " + payloadError.getMessage());
        }

        // release_sequence se lee y se acota antes de validar el resto del schema
        long releaseSequence;
        try {
            // ModuleManifest.parse later compares the payload's release_sequence with the value
            // read here.
            releaseSequence = ManifestFieldParsers.strictLong(payloadJson, "release_sequence");
        } catch (ManifestFieldParsers.FieldException rangeError) {
            throw new VerifyException(ERR_VERIFY_FAILED, rangeError.getMessage());
        }
        // Zero is accepted; only negative sequences fall outside the domain.
        if (releaseSequence < 0) {
            throw new VerifyException(
                ERR_VERIFY_FAILED, "release_sequence fuera de dominio: " + releaseSequence);
        }

        // Hashed from the signed bytes rather than from re-serialized JSON, so the digest
        // identifies exactly what was signed.
        String payloadSha256 = platform.sha256Hex(decoded.payloadBytes);

        ModuleManifest manifest;
        try {
            manifest = ModuleManifest.parse(payloadJson, releaseSequence);
        } catch (ModuleManifest.ManifestException schemaError) {
            throw new VerifyException(
                ERR_VERIFY_FAILED, "payload firmado con schema invalido: " + schemaError.getMessage());
        }

        // Exact, case-sensitive match; a null expected slug or channel makes equals return false
        // and the manifest is rejected.
        if (!manifest.moduleSlug.equals(expectedSlug) || !manifest.channel.equals(expectedChannel)) {
            throw new VerifyException(
                ERR_VERIFY_FAILED, "el manifest firmado no corresponde al modulo/canal pedido");
        }

        // el anti-replay va por modulo+canal
        String scope = manifest.moduleSlug + ":" + manifest.channel;
        // The scope, for example camera:stable for slug camera on channel stable, travels inside
        // the pending result so accept needs no recomputation.
        return new PendingManifest(manifest, releaseSequence, payloadSha256, scope);
    }

    VerifiedManifest accept(PendingManifest pending) throws VerifyException {
        try {
            // The only step that uses antiReplay; a ReplayException is remapped with the replay
            // code instead of ERR_VERIFY_FAILED.
            antiReplay.acceptOrThrow(pending.scope, pending.releaseSequence, pending.payloadSha256);
        } catch (ModuleAntiReplay.ReplayException replayError) {
            throw new VerifyException(ModuleAntiReplay.ERR_REPLAY, replayError.getMessage());
        }
        return new VerifiedManifest(pending.manifest, pending.payloadSha256);
    }
}
