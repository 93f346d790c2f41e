/*
 * Tests the WifiBind plugin's connect, report and disconnect cycle. A test records the callbacks
 * registered before posting connectToWifi, finds the plugin's new network request with
 * newCallback, then makes a network appear or reports it unavailable. After disconnect, the
 * process is unbound and the callbacks are back to the recorded set. WifiBindV3PluginTest reuses
 * newCallback for its own requests.
 */
package com.dorbedor.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiBindPluginTest {

    @Test
    public void connectsBindsReportsAndDisconnects() throws Exception {
        AppHost host = AppHost.start();
        ConnectivityManager connectivity =
                (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The copy is taken before posting, so newCallback can tell the plugin's request from
        // callbacks that were already registered.
        Set<ConnectivityManager.NetworkCallback> before = Set.copyOf(shadowOf(connectivity).getNetworkCallbacks());
        String id = host.post("WifiBind", "connectToWifi", new JSONObject().put("ssid", "NODO"));
        // The device: the requested Wi-Fi network becomes available.
        newCallback(host, connectivity, before);
        Network network = host.wifiAppears(7, "NODO-1");
        JSONObject connected = host.await(id, 5_000).getJSONObject("data");
        assertTrue(connected.getBoolean("connected"));
        assertTrue(connected.getBoolean("networkBound"));
        // The plugin binds the process to the network that appeared, and both the answer and
        // isConnected report it as bound.
        assertEquals(network, connectivity.getBoundNetworkForProcess());

        assertTrue(host.call("WifiBind", "isConnected", null).getJSONObject("data").getBoolean("isBound"));

        host.call("WifiBind", "disconnect", null);
        assertNull(connectivity.getBoundNetworkForProcess());
        // disconnect unregisters the request, so the callbacks return to exactly the set seen
        // before connecting.
        assertEquals(before, shadowOf(connectivity).getNetworkCallbacks());
        assertFalse(host.call("WifiBind", "isConnected", null).getJSONObject("data").getBoolean("connected"));
    }

    @Test
    public void anUnavailableNetworkAnswersNotConnected() throws Exception {
        AppHost host = AppHost.start();
        ConnectivityManager connectivity =
                (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Set<ConnectivityManager.NetworkCallback> before = Set.copyOf(shadowOf(connectivity).getNetworkCallbacks());
        String id = host.post("WifiBind", "connectToWifi", new JSONObject().put("ssid", "NODO"));
        // When the request is unavailable, the pending connect answers connected false.
        newCallback(host, connectivity, before).onUnavailable();
        assertFalse(host.await(id, 5_000).getJSONObject("data").getBoolean("connected"));
        // connectToWifi without an ssid fails outright.
        assertFalse(host.call("WifiBind", "connectToWifi", new JSONObject()).getBoolean("success"));
    }

    /** The network request the plugin registered (the plugin runs on its own thread). */
    static ConnectivityManager.NetworkCallback newCallback(AppHost host, ConnectivityManager connectivity,
            Set<ConnectivityManager.NetworkCallback> before) {
        // The plugin registers its request on its own thread, so the loop pumps the host and
        // rechecks up to 1000 times. It returns the first callback not in before and fails with
        // AssertionError if none appears.
        for (int i = 0; i < 1000; i++) {
            host.pumpFor(5);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                if (!before.contains(callback)) return callback;
            }
        }
        throw new AssertionError("no network request");
    }
}
