package com.dorbedor.mvp.provisioningv3;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

/** Whether the device's location services are on (Wi-Fi SSIDs are hidden while they are off). */
final class WifiBindV3LocationService {
    private WifiBindV3LocationService() {}

    static boolean isEnabled(Context context) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }
}
