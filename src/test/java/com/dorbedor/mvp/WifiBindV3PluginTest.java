/*
 * Tests the WifiBindV3 plugin, which joins the device's access point under an attempt id, binds
 * the process to it, reports its state and releases it only for the same attempt. It also covers
 * rejecting a foreign SSID, a network that never appears, binding the Wi-Fi the phone is already
 * on, and the permission and location checks with their settings shortcuts. phone, connectivity
 * and connect are shared with ProvisioningV3PluginTest, and the requests are found through
 * WifiBindPluginTest.newCallback.
 */
package com.dorbedor.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WifiBindV3PluginTest {
    /**
     * The only SSID the tests join; a differently formed SSID such as "NODO-V3-XYZ" is rejected as
     * SSID_CONTRACT_INVALID.
     */
    static final String SSID = "NODO-V3-0123456789ab";
    /**
     * All three permissions are granted or denied together.
     */
    private static final String[] ACCESS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES};

    /** The phone: Wi-Fi access granted (or not) and location services on (or off). */
    static AppHost phone(boolean granted, boolean locationOn) {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and location are set on the application before AppHost.start, so the started
        // host sees them from its first call.
        if (granted) shadowOf(app).grantPermissions(ACCESS); else shadowOf(app).denyPermissions(ACCESS);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(locationOn);
        return AppHost.start();
    }

    static ConnectivityManager connectivity(AppHost host) {
        return (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The device's access point as the phone sees it: a Wi-Fi network with its SSID. */
    static Network accessPoint(AppHost host, int id, String ssid) {
        // Registers a network whose capabilities describe Wi-Fi carrying the SSID as UTF-8 bytes,
        // which is how the plugin can read which access point it is.
        Network network = ShadowNetwork.newInstance(id);
        WifiInfo info = new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build();
        NetworkCapabilities capabilities = new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).setTransportInfo(info).build();
        shadowOf(connectivity(host)).addNetwork(network, null);
        shadowOf(connectivity(host)).setNetworkCapabilities(network, capabilities);
        return network;
    }

    /** Joins the access point through connectToWifi; returns the joined network. */
    static Network connect(AppHost host, String attemptId) throws Exception {
        ConnectivityManager cm = connectivity(host);
        Set<ConnectivityManager.NetworkCallback> before = Set.copyOf(shadowOf(cm).getNetworkCallbacks());
        // connectToWifi is posted, its network request is awaited, and network 42 then appears
        // with the fixed SSID. The answer must be WIFI_BOUND within 5 seconds, so every caller
        // gets a process bound to the access point.
        String id = host.post("WifiBindV3", "connectToWifi", new JSONObject().put("ssid", SSID).put("attemptId", attemptId));
        WifiBindPluginTest.newCallback(host, cm, before);
        Network network = host.wifiAppears(42, SSID);
        JSONObject bound = host.await(id, 5_000).getJSONObject("data");
        assertEquals(bound.toString(), "WIFI_BOUND", bound.getString("state"));
        return network;
    }

    @Test
    public void connectsToTheAccessPointReportsAndReleases() throws Exception {
        AppHost host = phone(true, true);
        Network network = connect(host, "a1");
        assertEquals(network, connectivity(host).getBoundNetworkForProcess());
        JSONObject status = host.call("WifiBindV3", "getStatus", null).getJSONObject("data");
        assertEquals("WIFI_BOUND", status.getString("state"));
        assertEquals(SSID, status.getString("ssid"));

        // Release under another attempt id reports released false and leaves the binding alone, as
        // the following release for "a1" shows.
        assertFalse(host.call("WifiBindV3", "release", new JSONObject().put("attemptId", "other"))
                .getJSONObject("data").getBoolean("released"));
        JSONObject released = host.call("WifiBindV3", "release", new JSONObject().put("attemptId", "a1")).getJSONObject("data");
        assertEquals("IDLE", released.getString("state"));
        assertTrue(released.getBoolean("released"));
        assertNull(connectivity(host).getBoundNetworkForProcess());
        assertEquals("IDLE", host.call("WifiBindV3", "getStatus", null).getJSONObject("data").getString("state"));
    }

    @Test
    public void rejectsOtherSsidsAndReportsANetworkThatNeverAppears() throws Exception {
        AppHost host = phone(true, true);
        // A foreign SSID is refused in the immediate answer, before any network request is made.
        assertEquals("SSID_CONTRACT_INVALID", host.call("WifiBindV3", "connectToWifi",
                new JSONObject().put("ssid", "NODO-V3-XYZ")).getJSONObject("data").getString("error"));
        ConnectivityManager cm = connectivity(host);
        Set<ConnectivityManager.NetworkCallback> before = Set.copyOf(shadowOf(cm).getNetworkCallbacks());
        String id = host.post("WifiBindV3", "connectToWifi", new JSONObject().put("ssid", SSID).put("attemptId", "a1"));
        WifiBindPluginTest.newCallback(host, cm, before).onUnavailable();
        JSONObject failed = host.await(id, 5_000).getJSONObject("data");
        assertEquals("ERROR", failed.getString("state"));
        assertEquals("WIFI_NETWORK_UNAVAILABLE", failed.getString("error"));
    }

    @Test
    public void verifiesAndBindsTheWifiThePhoneIsOn() throws Exception {
        AppHost host = phone(true, true);
        ConnectivityManager cm = connectivity(host);
        Network current = accessPoint(host, 43, SSID);
        Set<ConnectivityManager.NetworkCallback> before = Set.copyOf(shadowOf(cm).getNetworkCallbacks());
        String id = host.post("WifiBindV3", "verifyAndBindCurrentWifi", new JSONObject().put("ssid", SSID).put("attemptId", "a1"));
        // The phone is already on network 43; delivering its capabilities to the plugin's request
        // lets verifyAndBindCurrentWifi recognise the SSID and bind to it.
        WifiBindPluginTest.newCallback(host, cm, before).onCapabilitiesChanged(current, cm.getNetworkCapabilities(current));
        assertEquals("WIFI_BOUND", host.await(id, 5_000).getJSONObject("data").getString("state"));
        assertEquals(current, cm.getBoundNetworkForProcess());
    }

    @Test
    public void anotherCurrentWifiIsNotTheSelectedOne() throws Exception {
        AppHost host = phone(true, true);
        ConnectivityManager cm = connectivity(host);
        // The phone is on its home Wi-Fi only.
        shadowOf(cm).clearAllNetworks();
        Network other = accessPoint(host, 44, "CASA");
        Set<ConnectivityManager.NetworkCallback> before = Set.copyOf(shadowOf(cm).getNetworkCallbacks());
        String id = host.post("WifiBindV3", "verifyAndBindCurrentWifi", new JSONObject().put("ssid", SSID).put("attemptId", "a1"));
        // Its SSID differs from the selected one, so the attempt ends WIFI_SELECTED_NOT_FOUND and
        // nothing is bound.
        WifiBindPluginTest.newCallback(host, cm, before).onCapabilitiesChanged(other, cm.getNetworkCapabilities(other));
        // While observing, a mismatch is recorded and the window ends as not found.
        assertEquals("WIFI_SELECTED_NOT_FOUND", host.await(id, 5_000).getJSONObject("data").getString("error"));
        assertNull(cm.getBoundNetworkForProcess());
    }

    @Test
    public void asksForAccessAndOpensSettings() throws Exception {
        // With access granted and location on, requestWifiAccess answers granted straight away.
        assertTrue(phone(true, true).call("WifiBindV3", "requestWifiAccess", null).getJSONObject("data").getBoolean("granted"));

        AppHost off = phone(true, false);
        // With location off, it answers LOCATION_SERVICES_DISABLED and asks for settings.
        JSONObject disabled = off.call("WifiBindV3", "requestWifiAccess", null).getJSONObject("data");
        assertEquals("LOCATION_SERVICES_DISABLED", disabled.getString("error"));
        assertTrue(disabled.getBoolean("settingsRequired"));
        assertTrue(off.call("WifiBindV3", "openLocationSettings", null).getJSONObject("data").getBoolean("opened"));
        // getNextStartedActivity consumes each intent in turn, so the second check sees the Wi-Fi
        // settings intent.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertTrue(off.call("WifiBindV3", "openWifiSettings", null).getJSONObject("data").getBoolean("opened"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void aDeniedPermissionIsReported() throws Exception {
        AppHost host = phone(false, true);
        String id = host.post("WifiBindV3", "requestWifiAccess", null);
        // The user denies the system dialog.
        ShadowActivity.PermissionsRequest asked = null;
        // The permission request is raised asynchronously, so the loop polls for it; if it never
        // comes, asked stays null and the next line fails.
        for (int i = 0; i < 1000 && asked == null; i++) {
            host.pumpFor(5);
            asked = shadowOf(host.activity).getLastRequestedPermission();
        }
        // Every requested permission is denied, however many the plugin asked for.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        JSONObject answer = host.await(id, 5_000).getJSONObject("data");
        assertFalse(answer.getBoolean("granted"));
        assertEquals("WIFI_LOCATION_PERMISSION_REQUIRED", answer.getString("error"));
    }
}
