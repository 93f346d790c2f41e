package com.dorbedor.mvp.provisioningv3;

/** Schedules the end of an observation window. */
interface WifiBindV3ObservationTimer {
    /**
     * Closing the returned subscription before the action runs cancels it.
     */
    WifiBindV3Connectivity.Subscription schedule(Runnable action);
}
