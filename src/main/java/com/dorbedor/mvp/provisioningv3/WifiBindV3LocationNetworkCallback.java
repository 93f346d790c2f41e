/*
 * Network callback that asks the platform for location info, so location-sensitive Wi-Fi details
 * such as the SSID are not redacted from capabilities. Available and capability events go to the
 * connectivity object together with the session callback. Unavailable and lost events go straight
 * to the session callback.
 */
package com.dorbedor.mvp.provisioningv3;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

final class WifiBindV3LocationNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final AndroidWifiBindV3Connectivity connectivity;
    private final WifiBindV3Connectivity.Callback callback;

    WifiBindV3LocationNetworkCallback(
            AndroidWifiBindV3Connectivity connectivity,
            WifiBindV3Connectivity.Callback callback) {
        // The flag is what makes this callback differ from the plain network callback.
        super(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO);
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
        callback.onUnavailable("WIFI_NETWORK_UNAVAILABLE");
    }

    @Override
    public void onLost(Network network) {
        // Each loss wraps the handle anew; wrappers compare by the handle, so it still matches an
        // earlier wrapper.
        callback.onLost(new WifiBindV3Network(network));
    }
}
