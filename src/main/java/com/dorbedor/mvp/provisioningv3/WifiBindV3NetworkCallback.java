/*
 * Network callback without location info that passes available and capability events, with the
 * session callback, to the connectivity object, and reports unavailable and lost events directly
 * to the session callback.
 */
package com.dorbedor.mvp.provisioningv3;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

class WifiBindV3NetworkCallback extends ConnectivityManager.NetworkCallback {
    private final AndroidWifiBindV3Connectivity connectivity;
    private final WifiBindV3Connectivity.Callback callback;

    WifiBindV3NetworkCallback(AndroidWifiBindV3Connectivity connectivity,
            WifiBindV3Connectivity.Callback callback) {
        this.connectivity = connectivity;
        this.callback = callback;
    }

    @Override
    public void onAvailable(Network network) {
        connectivity.onAvailable(callback, network);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        connectivity.onCapabilities(callback, network, capabilities);
    }

    @Override
    public void onUnavailable() {
        // The platform calls this when a request cannot be met; it is reported as a fixed error
        // code.
        callback.onUnavailable("WIFI_NETWORK_UNAVAILABLE");
    }

    @Override public void onLost(Network network) {
        // Wrapped so receivers can compare the lost network by value with one seen earlier.
        callback.onLost(new WifiBindV3Network(network));
    }
}
