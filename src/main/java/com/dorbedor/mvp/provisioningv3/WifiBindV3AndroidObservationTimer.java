/*
 * Runs an action on the main looper after a fixed five seconds and returns a subscription whose
 * close cancels that pending run.
 */
package com.dorbedor.mvp.provisioningv3;

import android.os.Handler;
import android.os.Looper;

/** Runs delayed observation callbacks on the Android main looper. */
final class WifiBindV3AndroidObservationTimer implements WifiBindV3ObservationTimer {
    static final long SETTINGS_CALLBACK_TIMEOUT_MS = 5_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public WifiBindV3Connectivity.Subscription schedule(Runnable action) {
        handler.postDelayed(action, SETTINGS_CALLBACK_TIMEOUT_MS);
        // Closing removes every pending post of this same action object, so it can be called more
        // than once.
        return () -> handler.removeCallbacks(action);
    }
}
