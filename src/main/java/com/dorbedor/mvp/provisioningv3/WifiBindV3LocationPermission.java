/*
 * Names the fine and coarse location permissions and treats precise location as granted only when
 * the fine-location check returns PERMISSION_GRANTED; coarse alone never counts.
 */
package com.dorbedor.mvp.provisioningv3;

import android.Manifest;
import android.content.pm.PackageManager;

/** Decides whether precise location can be used. */
final class WifiBindV3LocationPermission {
    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private WifiBindV3LocationPermission() {}

    static boolean isPreciseGranted(int fineResult) {
        return fineResult == PackageManager.PERMISSION_GRANTED;
    }
}
