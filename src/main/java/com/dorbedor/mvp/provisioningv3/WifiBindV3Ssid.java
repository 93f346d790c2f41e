package com.dorbedor.mvp.provisioningv3;

import java.util.regex.Pattern;

final class WifiBindV3Ssid {
    /**
     * Matches the prefix NODO-V3- followed by exactly 12 lowercase hex digits.
     */
    private static final Pattern CONTRACT =
            Pattern.compile("^NODO-V3-[0-9a-f]{12}$");

    private WifiBindV3Ssid() {}

    static boolean isContractSsid(String ssid) {
        return ssid != null && CONTRACT.matcher(ssid).matches();
    }

    static String normalizeObserved(String raw) {
        // The placeholder "<unknown ssid>" counts as no SSID at all.
        if (raw == null || "<unknown ssid>".equals(raw)) return null;
        // The length check stops a lone quote character from passing both tests and making
        // substring throw. Example: "\"NODO-V3-0123456789ab\"" becomes NODO-V3-0123456789ab.
        if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) {
            return raw.substring(1, raw.length() - 1);
        }
        return raw;
    }

    static String observedError(String expected, String raw) {
        String observed = normalizeObserved(raw);
        if (observed == null) return "SSID_UNAVAILABLE";
        // expected must be non-null, since equals is called on it.
        return expected.equals(observed) ? null : "SSID_MISMATCH";
    }
}
