package com.dorbedor.mvp;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

import org.json.JSONObject;

/**
 * Verificador del sobre de manifiesto de modelos.
 *
 * <p>Reutiliza {@link EnvelopeCodec}/{@link EnvelopeCrypto} con la clave
 * pública de modelos. La verificación es local y no pide red.
 *
 * <p>Anti-replay con un contador propio ({@link VersionStore}), independiente
 * del de módulos.
 */
final class ModelVerifier {

    // Códigos estables que ve la UI.
    static final String ERR_VERIFY_FAILED = "VERIFY_FAILED";
    /** Replay/rollback: `manifest_version` no supera el ya aceptado. */
    static final String ERR_MANIFEST_REPLAY = "MANIFEST_REPLAY";

    /** Persistencia del anti-replay de manifiestos de modelos. */
    interface VersionStore {
        int highestAccepted();
        /** Identidad exacta del payload aceptado con la versión más alta. */
        String acceptedPayloadSha256();

        void record(int manifestVersion, String payloadSha256);
    }

    /** Dependencias de plataforma para el codec y el hash. */
    interface Platform {
        byte[] base64Decode(String s);
        byte[] base64UrlDecode(String s);
        String sha256Hex(byte[] data);
    }

    /** Resultado verificado. El schema fuerte solo se produce en modo
     *  {@link #strictModels}. */
    static final class VerifiedManifest {
        final int manifestVersion;
        final String payloadSha256;
        final JSONObject document;
        final ModelManifest schema;

        VerifiedManifest(int manifestVersion, String payloadSha256, JSONObject document,
                         ModelManifest schema) {
            this.manifestVersion = manifestVersion;
            this.payloadSha256 = payloadSha256;
            this.document = document;
            this.schema = schema;
        }
    }

    /** Error de verificación: código estable + mensaje. */
    static final class VerifyException extends Exception {
        final String code;
        VerifyException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Platform platform;
    private final PublicKey modelPublicKey;
    private final VersionStore store;
    private final boolean requireModelSchema;

    /** @throws VerifyException si la clave pública de modelos no es analizable. */
    ModelVerifier(String pubKeyPem, VersionStore store, Platform platform) throws VerifyException {
        // Non-strict mode: VerifiedManifest.schema is null.
        this(pubKeyPem, store, platform, false);
    }

    private ModelVerifier(String pubKeyPem, VersionStore store, Platform platform,
                          boolean requireModelSchema) throws VerifyException {
        this.platform = platform;
        this.modelPublicKey = parsePublicKey(pubKeyPem, platform);
        this.store = store;
        this.requireModelSchema = requireModelSchema;
    }

    static ModelVerifier strictModels(String publicKeyPem,
                                      VersionStore store,
                                      Platform platform) throws VerifyException {
        return new ModelVerifier(publicKeyPem, store, platform, true);
    }

    /**
     * Verifica {@code envelope}: firma, {@code manifest_version}, schema (en
     * modo estricto) y anti-replay; registra la versión aceptada.
     */
    VerifiedManifest verify(String envelope) throws VerifyException {
        EnvelopeCodec.Decoded d;
        try {
            d = EnvelopeCodec.decode(envelope, platform);
        } catch (EnvelopeCodec.EnvelopeException e) {
            throw new VerifyException(ERR_VERIFY_FAILED, e.getMessage());
        }

        // Firma sobre los bytes del manifiesto, antes de leer nada.
        if (!signatureIsValid(d.payloadBytes, d.signatureBytes)) {
            throw new VerifyException(ERR_VERIFY_FAILED,
                    "la firma no valida contra la pubkey de modelos anclada en el APK");
        }

        final JSONObject doc;
        final int version;
        try {
            doc = new JSONObject(new String(d.payloadBytes, StandardCharsets.UTF_8));
            // Solo un entero JSON: una cadena como "5" se rechaza.
            Object raw = doc.opt("manifest_version");
            // Only a JSON integer that fits an int arrives as Integer. A quoted number, a decimal,
            // or a value too large for int is rejected.
            if (!(raw instanceof Integer)) {
                throw new VerifyException(ERR_VERIFY_FAILED,
                        "manifest_version debe ser un entero JSON, llegó: "
                                + (raw == null ? "ausente" : raw.getClass().getSimpleName()));
            }
            version = (Integer) raw;
        } catch (VerifyException e) {
            throw e;
        } catch (Exception e) {
            throw new VerifyException(ERR_VERIFY_FAILED,
                    "payload firmado pero no parseable: " + e.getMessage());
        }
        if (version < 1) {                      // 0 o negativos: fuera de dominio
            throw new VerifyException(ERR_VERIFY_FAILED,
                    "manifest_version fuera de dominio: " + version);
        }

        // The hash covers the raw signed bytes, not re-serialised JSON. An equal version therefore
        // matches only a byte-identical payload.
        String payloadSha = platform.sha256Hex(d.payloadBytes);
        final ModelManifest schema;
        if (requireModelSchema) {
            try {
                schema = ModelManifest.parseDocument(doc, version, payloadSha);
            } catch (ModelManifest.ManifestException e) {
                throw new VerifyException(ERR_VERIFY_FAILED,
                        "payload firmado con schema invalido: " + e.getMessage());
            }
        } else {
            schema = null;
        }

        // Anti-replay monótono: bajar se rechaza siempre; la misma versión solo
        // se acepta con el mismo payload. El lock cubre leer, decidir y
        // escribir para que dos verificaciones no superen el mismo techo.
        synchronized (store) {
            int highest = enforceAntiReplay(version, payloadSha);
            // highest is re-read inside the lock. It can differ only if the store changed through
            // a path that does not take this lock.
            if (store.highestAccepted() != highest) {
                throw new VerifyException(ERR_MANIFEST_REPLAY,
                        "la version persistida cambio durante la verificacion"
                                + " (era " + highest + ", ahora "
                                + store.highestAccepted()
                                + "): se rechaza en vez de pisarla");
            }
            // An exact replay at the same version is recorded again, overwriting with identical
            // values.
            store.record(version, payloadSha);
        }
        return new VerifiedManifest(version, payloadSha, doc, schema);
    }

    private int enforceAntiReplay(int version, String payloadSha)
            throws VerifyException {
        // Example with highest 5: version 4 is rejected, 5 passes only with the identical payload
        // hash, and 6 passes.
        int highest = store.highestAccepted();
        if (version < highest) {
            throw new VerifyException(ERR_MANIFEST_REPLAY,
                    "manifest_version=" + version + " es menor que la persistida " + highest);
        }
        if (version == highest) {
            String accepted = store.acceptedPayloadSha256();
            // A missing accepted hash at an equal version is rejected, since the content cannot be
            // compared.
            if (accepted == null || !accepted.equals(payloadSha)) {
                throw new VerifyException(ERR_MANIFEST_REPLAY,
                        "manifiesto ambiguo: version " + version
                                + " sin contenido aceptado verificable");
            }
        }
        return highest;
    }

    /**
     * A crypto error becomes VERIFY_FAILED with its message, distinct from a signature that simply
     * does not match.
     */
    private boolean signatureIsValid(byte[] payload, byte[] signature) throws VerifyException {
        try {
            return EnvelopeCrypto.verify(payload, signature, modelPublicKey);
        } catch (EnvelopeCrypto.CryptoException e) {
            throw new VerifyException(ERR_VERIFY_FAILED,
                    "fallo verificando la firma: " + e.getMessage());
        }
    }

    private static PublicKey parsePublicKey(String pem, Platform platform) throws VerifyException {
        try {
            return EnvelopeCrypto.parsePublicKeyPem(pem, platform);
        } catch (EnvelopeCrypto.CryptoException e) {
            throw new VerifyException(ERR_VERIFY_FAILED,
                    "pubkey de modelos ilegible: " + e.getMessage());
        }
    }
}
