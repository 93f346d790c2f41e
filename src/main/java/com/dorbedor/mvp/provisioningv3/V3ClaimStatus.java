/*
 * Turns the claim service's JSON answer into a typed snapshot. parse rejects a null answer or one
 * whose schema is not 1, builds every field from the object, and then requires attempt_id to equal
 * the stored record's. Required strings must be present and non-empty. Optional ones read as null
 * when absent or JSON null. Each failure is an IllegalStateException whose message is a code.
 */
package com.dorbedor.mvp.provisioningv3;

import org.json.JSONObject;

/**
 * The claim service's status document for the stored attempt. parse throws IllegalStateException
 * with a code when the document is not about that attempt or is malformed.
 */
final class V3ClaimStatus {
    static final class Device {
        final String deviceId;
        final String unitId;
        final String name;
        final String deviceType;
        final String driverType;

        private Device(JSONObject o) {
            deviceId = required(o, "device_id");
            unitId = required(o, "unit_id");
            name = required(o, "name");
            deviceType = required(o, "device_type");
            driverType = required(o, "driver_type");
        }
    }

    static final class Online {
        final String status;
        final String source;
        final String reportedAt;

        private Online(JSONObject o) {
            // A missing online object, or one without status, reads as UNKNOWN, so online is never
            // null even when the service omits it.
            status = o == null ? "UNKNOWN" : o.optString("status", "UNKNOWN");
            source = o == null ? null : optional(o, "source");
            reportedAt = o == null ? null : optional(o, "reported_at");
        }
    }

    final String attemptId;
    final String status;
    final String expiresAt;
    final String consumedAt;
    final Device device;
    final Online online;

    private V3ClaimStatus(JSONObject o) {
        attemptId = required(o, "attempt_id");
        status = required(o, "status");
        expiresAt = required(o, "expires_at");
        consumedAt = optional(o, "consumed_at");
        // Device stays null when absent, but a present device must carry all five fields; one
        // missing field fails the whole parse.
        device = o.optJSONObject("device") == null ? null : new Device(o.optJSONObject("device"));
        online = new Online(o.optJSONObject("online"));
    }

    static V3ClaimStatus parse(JSONObject response, V3AttemptRecord record) {
        // optInt falls back to -1 for a missing or non-numeric schema, so that fails here just as
        // schema 2 would.
        if (response == null || response.optInt("schema", -1) != 1) {
            throw new IllegalStateException("CLAIM_STATUS_INVALID");
        }
        V3ClaimStatus status = new V3ClaimStatus(response);
        // Runs after construction, so a malformed document reports CLAIM_STATUS_INVALID even if
        // its attempt also differs.
        if (!record.attemptId.equals(status.attemptId)) throw new IllegalStateException("CLAIM_ATTEMPT_MISMATCH");
        return status;
    }

    private static String required(JSONObject o, String key) {
        String value = optional(o, key);
        // An empty string counts as missing, e.g. "status": "" fails like an absent status.
        if (value == null || value.isEmpty()) throw new IllegalStateException("CLAIM_STATUS_INVALID");
        return value;
    }

    private static String optional(JSONObject o, String key) {
        // isNull is true for absent keys too; optString gives non-string values in text form, e.g.
        // 5 becomes "5".
        return o.isNull(key) ? null : o.optString(key);
    }
}
