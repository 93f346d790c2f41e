package com.dorbedor.mvp.provisioningv3;

/** Platform connectivity boundary used by the bind session. */
interface WifiBindV3Connectivity {
    /**
     * One sink serves the results of both requestExact and observeWifi.
     */
    interface Callback {
        void onCandidate(WifiBindV3Network network, String ssid);

        void onLost(WifiBindV3Network network);

        void onUnavailable(String error);

        /** The observation window ended. */
        void onObservationExhausted();
    }

    /**
     * This is the handle for a request, observation or scheduled action; close() ends it.
     */
    interface Subscription {
        void close();
    }

    /** Request the Wi-Fi network with exactly the expected SSID. */
    Subscription requestExact(String expectedSsid, Callback callback);

    /** Observe Wi-Fi candidates. */
    Subscription observeWifi(Callback callback);

    /** Bind this process to the given network. */
    boolean bindProcessTo(WifiBindV3Network network);

    WifiBindV3Network processBinding();

    /** Clear the process-scoped network binding. */
    void clearProcessBinding();

    boolean isAvailable(WifiBindV3Network network);
}
