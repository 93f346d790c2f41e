/*
 * Holds the network and SSID of the current binding process-wide, guarded by the class lock.
 * Callers publish after a bind and clear on release or a new attempt. require returns the platform
 * network only if the SSID matches, the network still reports Wi-Fi transport and it is the
 * network the process is bound to; otherwise it clears the record.
 */
package com.dorbedor.mvp.provisioningv3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Process-owned reference to the v3-specific Wi-Fi binding. Checking
 * ConnectivityManager is fail-closed: a stale reference is cleared.
 */
final class WifiBindV3OwnedNetwork {
    private static WifiBindV3Network network;
    private static String ssid;

    private WifiBindV3OwnedNetwork() {}

    static synchronized void publish(WifiBindV3Network boundNetwork, String boundSsid) {
        network = boundNetwork;
        ssid = boundSsid;
    }

    static synchronized void clear() {
        network = null;
        ssid = null;
    }

    static synchronized boolean hasV3Binding() {
        return network != null;
    }

    static synchronized boolean processHasAnyBinding(Context context) {
        ConnectivityManager manager =
                context.getSystemService(ConnectivityManager.class);
        // True for any process binding, including one not recorded here.
        return manager != null && manager.getBoundNetworkForProcess() != null;
    }

    static synchronized Network require(Context context, String expectedSsid) {
        // An SSID mismatch returns null without clearing, so a record for another SSID survives.
        if (network == null || !expectedSsid.equals(ssid)) {
            return null;
        }
        ConnectivityManager manager =
                context.getSystemService(ConnectivityManager.class);
        Network value = (Network) network.value();
        Network bound = manager == null ? null : manager.getBoundNetworkForProcess();
        NetworkCapabilities capabilities = manager == null
                ? null
                : manager.getNetworkCapabilities(value);
        // Any failed check, including no ConnectivityManager or a network the platform no longer
        // knows, drops the stale record so later calls fail at once.
        if (capabilities == null
                || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || bound == null
                || !network.equals(new WifiBindV3Network(bound))) {
            clear();
            return null;
        }
        return value;
    }
}
