/*
 * Validates fields of a parsed manifest JSON object with exact type and format checks, reporting
 * any violation as a checked FieldException whose message names the field. Strings must be
 * non-empty, numbers must already be Integer or Long, channels come from a fixed list, URLs must
 * be HTTPS with a host, and relative paths are limited by a character set and traversal checks.
 * strictUtf8 decodes raw bytes and fails on malformed input rather than substituting characters.
 */
package com.dorbedor.mvp;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Strict JSON/UTF-8 primitives for parsing signed manifests. */
final class ManifestFieldParsers {
    /**
     * Used with matches(), so each pattern must cover the whole value; SEMVER accepts exactly
     * three numeric parts, with no pre-release or build suffix.
     */
    static final Pattern SLUG = Pattern.compile("[a-z0-9-]{1,128}");
    static final Pattern SEMVER = Pattern.compile("\\d+\\.\\d+\\.\\d+");
    static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern SAFE_RELATIVE_PATH_CHARS =
        Pattern.compile("[a-zA-Z0-9._/-]{1,256}");
    private static final String[] VALID_CHANNELS = { "stable", "beta" };

    private ManifestFieldParsers() {}

    /**
     * REPORT makes invalid byte sequences throw CharacterCodingException instead of being replaced
     * with U+FFFD.
     */
    static String strictUtf8(byte[] bytes) throws CharacterCodingException {
        return StandardCharsets.UTF_8
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString();
    }

    /**
     * opt returns null for a missing key, so absent, non-string and empty values all fail the same
     * check.
     */
    static String strictString(JSONObject object, String field) throws FieldException {
        Object value = object.opt(field);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new FieldException(field + " debe ser string no vacio");
        }
        return (String) value;
    }

    static int strictInt(JSONObject object, String field) throws FieldException {
        Object value = object.opt(field);
        // Solo se aceptan Integer: decimales, exponentes o valores fuera de rango se rechazan.
        if (!(value instanceof Integer)) {
            throw new FieldException(field + " debe ser entero JSON");
        }
        return (Integer) value;
    }

    /**
     * Accepts Integer and Long but not Double, so a value held as a Double fails even when it is
     * integral.
     */
    static long strictLong(JSONObject object, String field) throws FieldException {
        Object value = object.opt(field);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new FieldException(field + " debe ser entero JSON");
        }
        return ((Number) value).longValue();
    }

    static String strictPattern(JSONObject object, String field, Pattern pattern)
        throws FieldException {
        String value = strictString(object, field);
        if (!pattern.matcher(value).matches()) {
            throw new FieldException(field + " no cumple el formato esperado: " + value);
        }
        return value;
    }

    static String strictChannel(JSONObject object, String field) throws FieldException {
        String value = strictString(object, field);
        for (String channel : VALID_CHANNELS) {
            if (channel.equals(value)) return value;
        }
        throw new FieldException(
            field + " debe ser uno de stable/beta, llego: " + value
        );
    }

    /**
     * The scheme is compared case-insensitively; user info or a fragment fails, and URI syntax
     * errors are caught and rewrapped, so callers only see FieldException. The result is the ASCII
     * form, with non-ASCII characters percent-encoded.
     */
    static String strictHttpsUrl(String value) throws FieldException {
        try {
            URI uri = new URI(value);
            if (
                !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getUserInfo() != null
                || uri.getFragment() != null
            ) {
                throw new IllegalArgumentException("no es HTTPS segura");
            }
            return uri.toASCIIString();
        } catch (Exception e) {
            throw new FieldException("url invalida: " + e.getMessage());
        }
    }

    static String strictSafeRelativePath(JSONObject object, String field)
        throws FieldException {
        return safeRelativePath(field, strictString(object, field));
    }

    /**
     * Example: a/b.gguf passes while /a or a/../b fails; since .. is refused anywhere, a name such
     * as model..bin is rejected too, and backslashes fall outside the allowed characters.
     */
    static String safeRelativePath(String field, String value) throws FieldException {
        if (
            !SAFE_RELATIVE_PATH_CHARS.matcher(value).matches()
            || value.startsWith("/")
            || value.contains("..")
        ) {
            throw new FieldException(field + " no es una ruta relativa segura: " + value);
        }
        return value;
    }

    static final class FieldException extends Exception {
        FieldException(String message) {
            super(message);
        }
    }
}
