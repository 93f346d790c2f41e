/*
 * Returns the first reason Wi-Fi binding is blocked, or null. The checks run in order: fine
 * location, then nearby Wi-Fi only on API 33 and above, then location services. For example, SDK
 * 32 with nearby Wi-Fi denied still passes.
 */
package com.dorbedor.mvp.provisioningv3;

import android.os.Build;

final class WifiBindV3Access {
    static final String FINE_LOCATION_REQUIRED = "WIFI_LOCATION_PERMISSION_REQUIRED";
    static final String NEARBY_WIFI_REQUIRED = "NEARBY_WIFI_PERMISSION_REQUIRED";
    static final String LOCATION_SERVICES_DISABLED = "LOCATION_SERVICES_DISABLED";

    private WifiBindV3Access() {}

    static String blockedReason(
        int sdkInt,
        boolean fineLocationGranted,
        boolean nearbyWifiGranted,
        boolean locationServicesEnabled
    ) {
        if (!fineLocationGranted) return FINE_LOCATION_REQUIRED;
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU && !nearbyWifiGranted) return NEARBY_WIFI_REQUIRED;
        if (!locationServicesEnabled) return LOCATION_SERVICES_DISABLED;
        return null;
    }
}
