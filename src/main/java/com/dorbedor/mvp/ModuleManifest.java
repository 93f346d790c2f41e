/*
 * Turns a signed manifest payload into an immutable value object, rejecting the whole manifest as
 * soon as any field breaks the schema. parse first checks release_sequence against the sequence
 * the caller expects. It then reads each field through ManifestFieldParsers helpers, hands the
 * host API range to parseHostApiRange and the two arrays to stringArray and safeRelativePathArray.
 * Every failure leaves as a ManifestException: its own are rethrown as they are, and any other
 * exception, such as org.json's JSONException for a missing key, is wrapped with a schema prefix.
 */
package com.dorbedor.mvp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schema estricto del manifest firmado. Un campo que no cumple el schema rechaza el manifest
 * completo.
 */
final class ModuleManifest {
    /**
     * Error code carried by every ManifestException, whatever field failed.
     */
    static final String ERR_MANIFEST_INVALID = "VERIFY_FAILED";

    /**
     * Both bounds match the SEMVER pattern, and parseHostApiRange only builds one when min
     * compares no greater than max.
     */
    static final class HostApiRange {
        final String min;
        final String max;

        HostApiRange(String min, String max) {
            this.min = min;
            this.max = max;
        }
    }

    static final class ManifestException extends Exception {
        /**
         * Never varies, so a caller can tell schema failures apart only by the exception message.
         */
        final String code = ERR_MANIFEST_INVALID;

        ManifestException(String detail) {
            super(detail);
        }
    }

    final String moduleSlug;
    final String moduleSemver;
    /**
     * Always equal to the expectedReleaseSequence passed to parse, since parse rejects any other
     * value.
     */
    final long releaseSequence;
    final String channel;
    final HostApiRange hostApiRange;
    final String packageHashSha256;
    final long packageSizeBytes;
    final String packageUrl;
    final String entryPoint;
    final List<String> capabilities; // estricto: el array tiene que estar, puede ir vacio
    /**
     * Every element has passed ManifestFieldParsers.safeRelativePath; the array must be present
     * but may be empty.
     */
    final List<String> assets;

    private ModuleManifest(
        String moduleSlug, String moduleSemver, long releaseSequence, String channel,
        HostApiRange hostApiRange, String packageHashSha256, long packageSizeBytes,
        String packageUrl, String entryPoint, List<String> capabilities, List<String> assets
    ) {
        this.moduleSlug = moduleSlug;
        this.moduleSemver = moduleSemver;
        this.releaseSequence = releaseSequence;
        this.channel = channel;
        this.hostApiRange = hostApiRange;
        this.packageHashSha256 = packageHashSha256;
        this.packageSizeBytes = packageSizeBytes;
        this.packageUrl = packageUrl;
        this.entryPoint = entryPoint;
        // The wrapped lists are built locally inside parse and not kept anywhere else, so these
        // read-only views cannot change after construction.
        this.capabilities = Collections.unmodifiableList(capabilities);
        this.assets = Collections.unmodifiableList(assets);
    }

    /**
     * Valida el payload contra el schema y exige que su `release_sequence` coincida con la
     * esperada.
     */
    static ModuleManifest parse(JSONObject payload, long expectedReleaseSequence) throws ManifestException {
        try {
            // Checked before any other field, so a sequence mismatch is reported as such even when
            // the rest of the payload is also invalid.
            long payloadSequence = ManifestFieldParsers.strictLong(payload, "release_sequence");
            if (payloadSequence != expectedReleaseSequence) {
                throw new ManifestException("release_sequence inconsistente");
            }

            String moduleSlug = ManifestFieldParsers.strictPattern(
                payload, "module_slug", ManifestFieldParsers.SLUG);
            String moduleSemver = ManifestFieldParsers.strictPattern(
                payload, "module_semver", ManifestFieldParsers.SEMVER);
            String channel = ManifestFieldParsers.strictChannel(payload, "channel");

            // A missing or non-object host_api_range makes getJSONObject throw, which the generic
            // catch below turns into a schema error.
            HostApiRange hostApiRange = parseHostApiRange(payload.getJSONObject("host_api_range"));

            String packageHashSha256 = ManifestFieldParsers.strictPattern(
                payload, "package_hash_sha256", ManifestFieldParsers.SHA256);
            long packageSizeBytes = ManifestFieldParsers.strictLong(payload, "package_size_bytes");
            // Zero is rejected as well as negative sizes.
            if (packageSizeBytes <= 0) {
                throw new ManifestException("package_size_bytes debe ser positivo");
            }

            // The field must first be a string; only then is it checked as an https URL.
            String packageUrl = ManifestFieldParsers.strictHttpsUrl(
                ManifestFieldParsers.strictString(payload, "package_url"));

            String entryPoint = ManifestFieldParsers.strictSafeRelativePath(payload, "entry_point");

            List<String> capabilities = stringArray(payload, "capabilities");
            List<String> assets = safeRelativePathArray(payload, "assets");

            return new ModuleManifest(
                moduleSlug, moduleSemver, expectedReleaseSequence, channel, hostApiRange,
                packageHashSha256, packageSizeBytes, packageUrl, entryPoint, capabilities, assets);
        } catch (ManifestException known) {
            // Rethrown untouched so its specific detail is not hidden behind the generic schema
            // prefix.
            throw known;
        } catch (Exception invalidSchema) {
            // If the caught exception has no message, string concatenation appends the text null.
            throw new ManifestException("esquema de manifest invalido: " + invalidSchema.getMessage());
        }
    }

    private static HostApiRange parseHostApiRange(JSONObject range) throws Exception {
        String min = ManifestFieldParsers.strictPattern(range, "min", ManifestFieldParsers.SEMVER);
        String max = ManifestFieldParsers.strictPattern(range, "max", ManifestFieldParsers.SEMVER);
        // A positive comparison means min is above max; equal bounds, such as min 1.2.0 and max
        // 1.2.0, pass as a one-version range.
        if (ModuleCompatibility.compareSemver(min, max) > 0) {
            throw new ManifestException("host_api_range.min debe ser <= host_api_range.max");
        }
        return new HostApiRange(min, max);
    }

    /**
     * getJSONArray throws when the key is missing or not an array; an empty array gives an empty
     * list, and duplicates are kept in order.
     */
    private static List<String> stringArray(JSONObject payload, String name) throws Exception {
        JSONArray array = payload.getJSONArray(name);
        List<String> values = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            Object element = array.get(index);
            // JSON null arrives as JSONObject.NULL rather than a String, so it fails here just
            // like numbers or nested objects; the empty string is rejected too.
            if (!(element instanceof String) || ((String) element).isEmpty()) {
                throw new ManifestException(name + " debe ser un array de strings no vacios");
            }
            values.add((String) element);
        }
        return values;
    }

    /**
     * Unlike stringArray, emptiness is not checked here; each string's validation is left to
     * safeRelativePath, and whatever it returns is what gets stored.
     */
    private static List<String> safeRelativePathArray(JSONObject payload, String name) throws Exception {
        JSONArray array = payload.getJSONArray(name);
        List<String> values = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            Object element = array.get(index);
            if (!(element instanceof String)) {
                throw new ManifestException(name + " debe ser strings");
            }
            values.add(ManifestFieldParsers.safeRelativePath(name, (String) element));
        }
        return values;
    }
}
