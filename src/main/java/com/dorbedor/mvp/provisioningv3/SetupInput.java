/*
 * Builds a validated setup description from a QR label, from manual entry or from a stored
 * attempt. All three routes pass through create, which rejects the input unless the fields agree
 * with one another and with the active environment. Errors are raised as JSONException.
 */
package com.dorbedor.mvp.provisioningv3;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class SetupInput {
    final String id;
    final String env;
    final String ssid;
    final String username;
    final String setup;

    private SetupInput(String id, String env, String ssid, String username, String setup) {
        this.id = id;
        this.env = env;
        this.ssid = ssid;
        this.username = username;
        this.setup = setup;
    }

    static SetupInput fromQr(String raw, String activeEnv) throws JSONException {
        // Rejects labels over 512 UTF-8 bytes before parsing.
        if (raw == null || raw.getBytes(StandardCharsets.UTF_8).length > 512) {
            throw new JSONException("Invalid label size");
        }
        JSONObject o = new JSONObject(raw);
        if (o.optInt("v", -1) != 3) {
            throw new JSONException("Unsupported label version");
        }
        return create(
                o.optString("id"),
                o.optString("env"),
                o.optString("ssid"),
                o.optString("username"),
                normalizeSetup(o.optString("setup")),
                activeEnv
        );
    }

    static SetupInput fromManual(String id, String env, String ssid, String setup, String activeEnv)
            throws JSONException {
        // The id doubles as username, and create requires the two to match once the id is
        // lowercased.
        return create(id, env, ssid, id, normalizeSetup(setup), activeEnv);
    }

    static SetupInput fromAttempt(V3AttemptRecord attempt, String activeEnv) throws JSONException {
        // The SSID is rebuilt from the stored id, and the stored setup code is used without
        // normalization.
        return create(
                attempt.id,
                attempt.env,
                "NODO-V3-" + attempt.id,
                attempt.id,
                attempt.setup,
                activeEnv
        );
    }

    private static SetupInput create(
            String id,
            String env,
            String ssid,
            String username,
            String setup,
            String activeEnv
    ) throws JSONException {
        // A null id becomes empty and then fails the 12-hex-digit check. Example: id A1B2C3D4E5F6
        // becomes a1b2c3d4e5f6, so the SSID must equal NODO-V3-a1b2c3d4e5f6 exactly.
        String normalizedId = id == null ? "" : id.toLowerCase(Locale.ROOT);
        if (!normalizedId.matches("[0-9a-f]{12}")
                || !activeEnv.equals(env)
                || !("NODO-V3-".concat(normalizedId)).equals(ssid)
                || !normalizedId.equals(username)
                || !setup.matches("[A-Z2-7]{26}")) {
            throw new JSONException("Invalid V3 label");
        }
        return new SetupInput(normalizedId, env, ssid, normalizedId, setup);
    }

    private static String normalizeSetup(String v) {
        // Removes spaces and hyphens and uppercases, so "abcd-efgh ijkl" becomes "ABCDEFGHIJKL".
        return v == null
                ? ""
                : v.replace(" ", "").replace("-", "").toUpperCase(Locale.ROOT);
    }
}
