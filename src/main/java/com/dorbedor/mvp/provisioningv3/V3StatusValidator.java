/*
 * Returns an error code for a device status JSON, or null if it is acceptable. attempt_id must
 * equal attemptId (null status gives V3_STATUS_ATTEMPT_MISMATCH), wifi must be CONNECTING, GOT_IP
 * or AUTH_FAILED, and state may be absent or one of four values.
 */
package com.dorbedor.mvp.provisioningv3;

import org.json.JSONObject;

final class V3StatusValidator {
    private V3StatusValidator() {}

    static String error(JSONObject status, String attemptId) {
        if (status == null || !attemptId.equals(status.optString("attempt_id"))) return "V3_STATUS_ATTEMPT_MISMATCH";
        String wifi = status.optString("wifi", "");
        if (!"CONNECTING".equals(wifi) && !"GOT_IP".equals(wifi) && !"AUTH_FAILED".equals(wifi)) return "V3_STATUS_INVALID";
        String state = status.optString("state", "");
        if (!state.isEmpty() && !"UNPROVISIONED".equals(state) && !"WIFI_CONFIGURED_UNCLAIMED".equals(state)
            && !"CLAIMED".equals(state) && !"RECOVERY_REQUIRED".equals(state)) return "V3_STATUS_INVALID";
        return null;
    }
}
