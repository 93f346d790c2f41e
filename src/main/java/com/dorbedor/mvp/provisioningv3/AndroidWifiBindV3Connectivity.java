package com.dorbedor.mvp.provisioningv3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

/**
 * {@link WifiBindV3Connectivity} over ConnectivityManager: requests of the exact SSID, observation
 * of the Wi-Fi networks through {@link WifiBindV3SettingsObserver}, and the process binding.
 */
final class AndroidWifiBindV3Connectivity implements WifiBindV3Connectivity {
    private final Context context;
    private final ConnectivityManager manager;

    AndroidWifiBindV3Connectivity(Context context) {
        this.context = context.getApplicationContext();
        this.manager = context.getSystemService(ConnectivityManager.class);
    }

    @Override
    public Subscription requestExact(String expectedSsid, Callback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new UnsupportedOperationException("WifiNetworkSpecifier requires API 29");
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(expectedSsid).build())
                .build();
        ConnectivityManager.NetworkCallback platform = platformCallback(callback);
        manager.requestNetwork(request, platform);
        return () -> unregister(platform);
    }

    @Override
    public Subscription observeWifi(Callback callback) {
        WifiBindV3SettingsObserver observer =
                new WifiBindV3SettingsObserver(callback, new WifiBindV3AndroidObservationTimer());
        // The Wi-Fi networks already there are awaited before the observation may end.
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                observer.expect(new WifiBindV3Network(network));
            }
        }
        ConnectivityManager.NetworkCallback platform = platformCallback(observer);
        manager.registerNetworkCallback(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(), platform);
        observer.finishSnapshot();
        return () -> {
            observer.close();
            unregister(platform);
        };
    }

    @Override
    public boolean bindProcessTo(WifiBindV3Network network) {
        return manager.bindProcessToNetwork((Network) network.value());
    }

    @Override
    public WifiBindV3Network processBinding() {
        Network bound = manager.getBoundNetworkForProcess();
        return bound == null ? null : new WifiBindV3Network(bound);
    }

    @Override
    public void clearProcessBinding() {
        manager.bindProcessToNetwork(null);
    }

    @Override
    public boolean isAvailable(WifiBindV3Network network) {
        NetworkCapabilities capabilities = manager.getNetworkCapabilities((Network) network.value());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** A network became available: its current capabilities tell its SSID. */
    void onAvailable(Callback callback, Network network) {
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities != null) onCapabilities(callback, network, capabilities);
    }

    void onCapabilities(Callback callback, Network network, NetworkCapabilities capabilities) {
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return;
        callback.onCandidate(new WifiBindV3Network(network), ssidOf(capabilities));
    }

    /** From API 31 the SSID is in the capabilities' transport info (location info included). */
    private String ssidOf(NetworkCapabilities capabilities) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return capabilities.getTransportInfo() instanceof WifiInfo
                    ? ((WifiInfo) capabilities.getTransportInfo()).getSSID() : null;
        }
        WifiManager wifi = context.getSystemService(WifiManager.class);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null ? null : info.getSSID();
    }

    private ConnectivityManager.NetworkCallback platformCallback(Callback callback) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new WifiBindV3LocationNetworkCallback(this, callback)
                : new WifiBindV3NetworkCallback(this, callback);
    }

    private void unregister(ConnectivityManager.NetworkCallback platform) {
        try {
            manager.unregisterNetworkCallback(platform);
        } catch (IllegalArgumentException alreadyGone) {
            // Already unregistered.
        }
    }
}
