/*
 * Records which attempt number an observation window belongs to and whether any rejected candidate
 * had an unreadable SSID, which picks the error given when the window ends.
 */
package com.dorbedor.mvp.provisioningv3;

/** One observation window and the reason it ended without a match. */
final class WifiBindV3Observation {
    private long attempt;
    private boolean sawUnidentifiableSsid;

    void begin(long attempt) {
        this.attempt = attempt;
        sawUnidentifiableSsid = false;
    }

    boolean isFor(long candidate) {
        return attempt == candidate;
    }

    void record(String rejectionError) {
        // Sticky: once SSID_UNAVAILABLE is recorded, later errors cannot reset it until begin or
        // clear.
        sawUnidentifiableSsid |= "SSID_UNAVAILABLE".equals(rejectionError);
    }

    String exhaustedError() {
        return sawUnidentifiableSsid
                ? "SSID_UNAVAILABLE"
                : "WIFI_SELECTED_NOT_FOUND";
    }

    void clear() {
        attempt = 0L;
        sawUnidentifiableSsid = false;
    }
}
