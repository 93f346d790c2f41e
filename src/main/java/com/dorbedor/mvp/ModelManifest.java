/*
 * Turns a verified manifest JSON document into an immutable catalog of model variants, failing
 * with ManifestException on any field that is missing, mistyped, out of range or repeated. parse
 * reuses a prebuilt catalog when the verified manifest carries one, and otherwise calls
 * parseDocument, which checks the top-level fields and builds each entry through parseVariant and
 * the strict* readers. Callers then look variants up by id, list them in document order, or derive
 * a download spec and the free-space preflight from a Variant.
 */
package com.dorbedor.mvp;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Catalogo tipado y estrictamente validado. Este parser aplica el esquema exacto y rechaza
 * campos ambiguos, duplicados o fuera de dominio.
 */
final class ModelManifest {
    static final String ERR_MANIFEST_INVALID = "VERIFY_FAILED";

    /**
     * Lowercase hex only, so an uppercase digest is rejected rather than normalised.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern VERSION = Pattern.compile("[A-Za-z0-9._+-]{1,64}");
    private static final Pattern ABI = Pattern.compile("[A-Za-z0-9._-]{1,32}");
    private static final String[] REQUIRED_IDS = {"ligera", "equilibrada", "grande"};

    final int version;
    final String payloadSha256;
    private final Map<String, Variant> variants;

    private ModelManifest(int version, String payloadSha256, Map<String, Variant> variants) {
        this.version = version;
        this.payloadSha256 = payloadSha256;
        // Read-only view over the LinkedHashMap built by parseDocument, so lookups and allVariants
        // keep the document order and the catalog cannot be changed through this field.
        this.variants = Collections.unmodifiableMap(variants);
    }

    static ModelManifest parse(ModelVerifier.VerifiedManifest verified) throws ManifestException {
        // Usa el esquema ya construido si existe; si no, parsea el documento verificado.
        if (verified.schema != null) {
            // A prebuilt schema is returned as is, without rechecking manifestVersion or
            // payloadSha256 against the document.
            return verified.schema;
        }
        return parseDocument(verified.document, verified.manifestVersion, verified.payloadSha256);
    }

    static ModelManifest parseDocument(JSONObject doc, int manifestVersion, String payloadSha256)
            throws ManifestException {
        try {
            // strictInt throws if the field is missing or not parsed as an Integer; a mismatch
            // with the version passed in means the document and its verified metadata disagree.
            if (strictInt(doc, "manifest_version") != manifestVersion) {
                throw new ManifestException("manifest_version inconsistente");
            }
            String issuedAt = strictString(doc, "issued_at");
            // Fractional seconds are optional and the Z suffix is required, so offsets like +01:00
            // fail; the value is only checked, not stored.
            if (!issuedAt.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?Z")) {
                throw new ManifestException("issued_at no es UTC ISO-8601");
            }
            JSONArray items = doc.getJSONArray("variants");
            // Length three, no duplicate ids and all required ids present together mean the
            // catalog holds exactly ligera, equilibrada and grande and nothing else.
            if (items.length() != REQUIRED_IDS.length) {
                throw new ManifestException("el catalogo debe contener exactamente tres variantes");
            }
            Map<String, Variant> parsed = new LinkedHashMap<>();
            for (int i = 0; i < items.length(); i++) {
                Variant variant = parseVariant(items.getJSONObject(i));
                // put returns the previous entry for the id, so a non-null result means the id was
                // already seen; ids are lowercased first, so Ligera and ligera collide.
                if (parsed.put(variant.id, variant) != null) {
                    throw new ManifestException("id de variante duplicado: " + variant.id);
                }
            }
            for (String requiredId : REQUIRED_IDS) {
                if (!parsed.containsKey(requiredId)) {
                    throw new ManifestException("falta variante requerida: " + requiredId);
                }
            }
            return new ModelManifest(manifestVersion, payloadSha256, parsed);
        } catch (ManifestException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new ManifestException("esquema de manifiesto invalido: " + failure.getMessage());
        }
    }

    Variant requireVariant(String requestedId) throws ManifestException {
        // Surrounding spaces and case are ignored, e.g. " Grande " finds grande; null becomes an
        // empty id, which never matches because parsed ids have at least one character.
        String id = requestedId == null ? "" : requestedId.trim().toLowerCase(Locale.US);
        Variant variant = variants.get(id);
        if (variant == null) {
            throw new ManifestException("variante desconocida");
        }
        return variant;
    }

    List<Variant> allVariants() {
        // Returns a fresh copy, so callers may modify the list without touching the catalog.
        return new ArrayList<>(variants.values());
    }

    static boolean isCatalogVariantId(String candidate) {
        if (candidate == null) {
            return false;
        }
        // Unlike requireVariant this does not trim, so " ligera" returns false; it checks only the
        // fixed ids and needs no parsed manifest.
        String id = candidate.toLowerCase(Locale.US);
        for (String required : REQUIRED_IDS) {
            if (required.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static Variant parseVariant(JSONObject object) throws Exception {
        // Lowercased before the pattern check, so mixed-case ids are accepted and stored
        // lowercase.
        String id = strictString(object, "id").toLowerCase(Locale.US);
        if (!id.matches("[a-z0-9_-]{1,64}")) {
            throw new ManifestException("id invalido");
        }
        String modelVersion = strictString(object, "model_version");
        if (!VERSION.matcher(modelVersion).matches()) {
            throw new ManifestException("model_version invalida");
        }
        String url = strictHttpsUrl(strictString(object, "url"));
        long sizeBytes = strictLong(object, "size_bytes");
        if (sizeBytes <= 0) {
            throw new ManifestException("size_bytes debe ser positivo");
        }
        String sha256 = strictString(object, "sha256");
        if (!SHA256.matcher(sha256).matches()) {
            throw new ManifestException("sha256 invalido");
        }
        int minSdk = strictInt(object, "min_sdk");
        if (minSdk < 1) {
            throw new ManifestException("min_sdk invalido");
        }
        long minAvailMemBytes = strictLong(object, "min_avail_mem");
        if (minAvailMemBytes <= 0) {
            throw new ManifestException("min_avail_mem invalido");
        }
        JSONArray abiArray = object.getJSONArray("abis");
        if (abiArray.length() == 0) {
            throw new ManifestException("abis vacio");
        }
        List<String> abis = new ArrayList<>();
        for (int i = 0; i < abiArray.length(); i++) {
            // Non-string entries fail before the cast; repeated ABIs are dropped keeping
            // first-seen order, e.g. [a, b, a] becomes [a, b].
            Object value = abiArray.get(i);
            if (!(value instanceof String) || !ABI.matcher((String) value).matches()) {
                throw new ManifestException("ABI invalida");
            }
            if (!abis.contains(value)) {
                abis.add((String) value);
            }
        }
        return new Variant(id, modelVersion, url, sizeBytes, sha256, minSdk, minAvailMemBytes, abis);
    }

    /**
     * URI syntax errors are wrapped by parseDocument; the scheme check ignores case, and URLs with
     * user info, a fragment or no host are rejected.
     */
    private static String strictHttpsUrl(String value) throws Exception {
        URI uri = new URI(value);
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getUserInfo() != null
                || uri.getFragment() != null) {
            throw new ManifestException("url de artefacto no es HTTPS segura");
        }
        return uri.toASCIIString();
    }

    private static String strictString(JSONObject object, String field) throws Exception {
        // get throws if the field is absent; JSON null, numbers and empty strings fail the type
        // check.
        Object value = object.get(field);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new ManifestException(field + " debe ser string no vacio");
        }
        return (String) value;
    }

    private static int strictInt(JSONObject object, String field) throws Exception {
        Object value = object.get(field);
        // Fractional numbers and values outside the int range are not Integer instances and are
        // rejected.
        if (!(value instanceof Integer)) {
            throw new ManifestException(field + " debe ser entero JSON");
        }
        return (Integer) value;
    }

    private static long strictLong(JSONObject object, String field) throws Exception {
        Object value = object.get(field);
        if (!(value instanceof Integer || value instanceof Long)) {
            throw new ManifestException(field + " debe ser entero JSON");
        }
        return ((Number) value).longValue();
    }

    static final class Variant {
        final String id;
        final String modelVersion;
        final String url;
        final long sizeBytes;
        final String sha256;
        final int minSdk;
        final long minAvailMemBytes;
        final List<String> runtimeAbis;

        Variant(String id, String modelVersion, String url, long sizeBytes, String sha256,
                int minSdk, long minAvailMemBytes, List<String> abis) {
            this.id = id;
            this.modelVersion = modelVersion;
            this.url = url;
            this.sizeBytes = sizeBytes;
            this.sha256 = sha256;
            this.minSdk = minSdk;
            this.minAvailMemBytes = minAvailMemBytes;
            this.runtimeAbis = Collections.unmodifiableList(abis);
        }

        /**
         * Free space needed is twice the artifact size, e.g. 1500000000 bytes needs 3000000000;
         * any size above Long.MAX_VALUE / 2 overflows and becomes a ManifestException.
         */
        long minFreeSpaceBytes() throws ManifestException {
            try {
                return Math.multiplyExact(sizeBytes, 2L);
            } catch (ArithmeticException failure) {
                throw new ManifestException("size_bytes desborda el preflight de espacio");
            }
        }

        ModelDownloader.Spec downloadSpec() {
            return new ModelDownloader.Spec(id, url, sizeBytes, sha256);
        }
    }

    static final class ManifestException extends Exception {
        final String code = ERR_MANIFEST_INVALID;

        ManifestException(String message) {
            super(message);
        }
    }
}
