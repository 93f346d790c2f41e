/*
 * Lets the web layer tie the app process to a WiFi network and later release it, through three
 * plugin calls: connectToWifi, disconnect and isConnected. On Android 10 and later, connectToWifi
 * requests a WiFi network whose SSID starts with the given text and binds the process when the
 * system reports it available. On older versions it can only bind the WiFi network that is already
 * active. The fields boundNetwork, networkCallback and waitingCall are shared by all three calls
 * and the callback, so each call reads or clears what the others set.
 */
package com.dorbedor.mvp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.PatternMatcher;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WifiBind")
public class WifiBindPlugin extends Plugin {

    private static final String TAG = "WifiBindPlugin";
    private ConnectivityManager connectivityManager;
    /**
     * Set when a network is bound, on either path, and cleared by disconnect or when that same
     * network is lost; isConnected reports from this field alone.
     */
    private Network boundNetwork = null;
    /**
     * Holds at most one registered request callback; each Android 10+ connect replaces it and
     * disconnect unregisters it.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;
    /** The call that networkCallback settles, until it does; a newer connect rejects it. */
    private PluginCall waitingCall = null;

    @Override
    public void load() {
        // Every plugin method uses this manager, so it relies on load having run before any call
        // arrives.
        connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Log.i(TAG, "WifiBindPlugin loaded");
    }

    @PluginMethod
    public void connectToWifi(PluginCall call) {
        String ssid = call.getString("ssid");

        // Null and empty SSIDs are both rejected before any system request is made.
        if (ssid == null || ssid.isEmpty()) {
            call.reject("SSID is required");
            return;
        }

        Log.i(TAG, "Connecting to WiFi: " + ssid);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ - Use NetworkSpecifier
            connectWithNetworkSpecifier(ssid, call);
        } else {
            // Android 9 and below - Use current network binding
            bindCurrentNetwork(call);
        }
    }

    private void connectWithNetworkSpecifier(String ssid, PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("This method requires Android 10+");
            return;
        }

        // Unregister previous callback if exists
        if (networkCallback != null) {
            // Once the old callback is unregistered it can no longer resolve its call, so that
            // pending call is rejected here rather than left unanswered.
            if (waitingCall != null) {
                waitingCall.reject("Superseded by a newer connectToWifi request");
            }
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Log.w(TAG, "Error unregistering previous callback: " + e.getMessage());
            }
        }

        // Create WiFi network specifier
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_PREFIX))
                .build();

        // Create network request
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();

        // Create network callback
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(TAG, "Network available: " + network);
                boundNetwork = network;
                // Cleared before resolving so a later connect does not try to reject a call that
                // is already settled.
                waitingCall = null;

                // Bind process to this network
                boolean success = connectivityManager.bindProcessToNetwork(network);
                Log.i(TAG, "bindProcessToNetwork result: " + success);

                JSObject result = new JSObject();
                result.put("connected", true);
                result.put("networkBound", success);
                call.resolve(result);
            }

            @Override
            public void onUnavailable() {
                Log.e(TAG, "Network unavailable");
                waitingCall = null;
                JSObject result = new JSObject();
                result.put("connected", false);
                result.put("error", "Network unavailable");
                // No network was found, but the call resolves with connected false instead of
                // rejecting.
                call.resolve(result);
            }

            @Override
            public void onLost(Network network) {
                Log.w(TAG, "Network lost: " + network);
                // Only the loss of the network this plugin bound undoes the binding; passing null
                // returns the process to default routing.
                if (boundNetwork != null && boundNetwork.equals(network)) {
                    boundNetwork = null;
                    connectivityManager.bindProcessToNetwork(null);
                }
            }
        };

        // Request the network
        try {
            // Stored before the request so the failure path below can clear it again.
            waitingCall = call;
            connectivityManager.requestNetwork(request, networkCallback);
            Log.i(TAG, "Network request sent for SSID: " + ssid);
        } catch (Exception e) {
            Log.e(TAG, "Error requesting network: " + e.getMessage());
            waitingCall = null;
            call.reject("Error requesting network: " + e.getMessage());
        }
    }

    private void bindCurrentNetwork(PluginCall call) {
        // For Android 9 and below - just bind to the default network
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            call.reject("No active network found. Please connect to WiFi manually.");
            return;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        // Null capabilities are treated the same as a non-WiFi network.
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            boundNetwork = network;
            boolean success = connectivityManager.bindProcessToNetwork(network);
            Log.i(TAG, "Bound to current WiFi network: " + success);

            JSObject result = new JSObject();
            result.put("connected", true);
            result.put("networkBound", success);
            call.resolve(result);
            return;
        }

        call.reject("Active network is not WiFi. Please connect to ESP32 WiFi manually.");
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        Log.i(TAG, "Disconnecting...");

        // Unbind from network
        connectivityManager.bindProcessToNetwork(null);

        // Unregister callback
        if (networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Log.w(TAG, "Error unregistering callback: " + e.getMessage());
            }
            // Cleared so the next connect does not try to unregister it a second time.
            networkCallback = null;
        }

        boundNetwork = null;

        Log.i(TAG, "Disconnected successfully");
        call.resolve();
    }

    @PluginMethod
    public void isConnected(PluginCall call) {
        boolean connected = (boundNetwork != null);

        JSObject result = new JSObject();
        result.put("connected", connected);

        if (connected) {
            // isBound is true only while the process binding still points at the network this
            // plugin recorded.
            Network currentNetwork = connectivityManager.getBoundNetworkForProcess();
            result.put("isBound", currentNetwork != null && currentNetwork.equals(boundNetwork));
        }

        call.resolve(result);
    }
}
