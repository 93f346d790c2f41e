/*
 * Robolectric tests of the main activity through AppHost. They check that the bridge registers
 * each named plugin and that the WebView uses the module WebViewClient. A pause that arrives
 * before the page has loaded must be held and sent once the page loads. The DevicePreflight and
 * MemoryProbe plugins must answer from the device Robolectric reports.
 */
package com.dorbedor.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithEveryRegisteredPlugin() {
        AppHost host = AppHost.start();
        // Eleven names; a missing plugin fails the test with its name as the message.
        for (String name : new String[] {"WifiBind", "WifiBindV3", "ProvisioningV3", "NotificationChannelSettings",
                "Llama", "DevicePreflight", "LocalAiModels", "MemoryProbe", "ModulePackageInstaller", "GodotBridge",
                "LanSync"}) {
            assertNotNull(name, host.activity.getBridge().getPlugin(name));
        }
        assertTrue(shadowOf(host.webView).getWebViewClient() instanceof NodoxModuleWebViewClient);
    }

    @Test
    public void pauseBeforeThePageLoadedIsDeliveredWhenItLoads() {
        AppHost host = AppHost.start();
        // The pause comes before pageLoaded, so its event must be held back.
        host.controller.pause();
        host.pump();
        assertFalse(pauseSent(host));
        host.pageLoaded();
        host.pump();
        assertTrue(pauseSent(host));

        // Cleared so that only scripts sent for the second pause are checked.
        host.scripts.clear();
        // Resume then pause again, this time with the page already loaded.
        host.controller.resume();
        host.controller.pause();
        host.pump();
        assertTrue("a pause after the page loaded is immediate", pauseSent(host));
    }

    private static boolean pauseSent(AppHost host) {
        // A pause counts as sent when an evaluated script fires the page's pause event.
        return host.scripts.stream().anyMatch(s -> s.contains("triggerEvent('pause'"));
    }

    @Test
    public void devicePreflightSnapshotAndCheck() throws Exception {
        AppHost host = AppHost.start();
        JSONObject snapshot = host.call("DevicePreflight", "snapshot", null);
        assertTrue(snapshot.toString(), snapshot.getBoolean("success"));
        // The test device runs SDK 35, so a minSdk of 36 fails below.
        assertEquals(35, snapshot.getJSONObject("data").getInt("sdkInt"));

        // All values are strings. Only minSdk exceeds what this device has, so the first failure
        // is sdk.
        JSONObject check = host.call("DevicePreflight", "check", new JSONObject()
                .put("minSdk", "36").put("runtimeAbis", "x86_64,arm64-v8a")
                .put("minAvailMemBytes", "1").put("minFreeSpaceBytes", "1"));
        JSONObject failure = check.getJSONObject("data").getJSONArray("failures").getJSONObject(0);
        assertEquals("sdk", failure.getString("requirement"));

        // A decimal SDK value is refused as invalid input instead of being compared.
        JSONObject invalid = host.call("DevicePreflight", "check", new JSONObject().put("minSdk", "30.0"));
        assertFalse(invalid.getBoolean("success"));
        assertTrue(invalid.getJSONObject("error").getString("message").startsWith("REQUIREMENTS_INVALID"));
    }

    @Test
    public void memoryProbeSample() throws Exception {
        JSONObject sample = AppHost.start().call("MemoryProbe", "sample", null);
        assertTrue(sample.toString(), sample.getBoolean("success"));
        // 4L << 30 is 4294967296 bytes, reported as a decimal string.
        assertEquals("the device's availMem", String.valueOf(4L << 30), sample.getJSONObject("data").getString("availMemBytes"));
        // memAvailableBytes only has to be positive.
        assertTrue(Long.parseLong(sample.getJSONObject("data").getString("memAvailableBytes")) > 0);
    }
}
