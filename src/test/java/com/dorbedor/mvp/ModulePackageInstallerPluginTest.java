/*
 * Robolectric tests of the ModulePackageInstaller plugin against a DistributionServer whose
 * catalog lists the demo module. demo is listed, installed with progress events, and served to the
 * WebView through AppHost.load under /nodox-modules/<slug>/ until uninstall stops that. The other
 * tests switch server fields to check unknown slugs, tampered packages, an unreachable server,
 * catalog-sequence replays and bad signatures, and cancel a slowed install by its request id.
 */
package com.dorbedor.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.dorbedor.stubs.DistributionServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ModulePackageInstallerPluginTest {
    private DistributionServer server;
    private AppHost host;

    @Before
    public void start() throws Exception {
        server = DistributionServer.start();
        host = AppHost.start();
    }

    private JSONObject install(String requestId, String slug) {
        // Each install carries its own request id, which cancel refers to; the channel is stable
        // in every test here.
        return new JSONObject(Map.of("requestId", requestId, "moduleSlug", slug, "channel", "stable"));
    }

    @Test
    public void listsInstallsServesAndUninstallsAModule() throws Exception {
        JSONObject catalog = host.call("ModulePackageInstaller", "catalog", null);
        assertTrue(catalog.toString(), catalog.getBoolean("success"));
        JSONObject module = catalog.getJSONObject("data").getJSONArray("modules").getJSONObject(0);
        assertEquals("demo", module.getString("slug"));
        // A fresh host has nothing installed.
        assertFalse(module.getBoolean("installed"));

        String progress = host.listen("ModulePackageInstaller", "installProgress");
        // call returns once installModule has answered, so its progress events are already
        // recorded.
        JSONObject installed = host.call("ModulePackageInstaller", "installModule", install("r1", "demo"));
        assertTrue(installed.toString(), installed.getBoolean("success"));
        assertFalse(host.events(progress).isEmpty());
        assertTrue(host.call("ModulePackageInstaller", "catalog", null).getJSONObject("data")
                .getJSONArray("modules").getJSONObject(0).getBoolean("installed"));
        // A second install of the same slug is refused even with a new request id.
        assertEquals("ALREADY_INSTALLED", LlamaPluginTest.code(host.call("ModulePackageInstaller", "installModule", install("r2", "demo"))));
        assertEquals("index.html", host.call("ModulePackageInstaller", "entryPoint",
                new JSONObject().put("moduleSlug", "demo").put("channel", "stable")).getJSONObject("data").getString("entryPoint"));

        WebResourceResponse page = host.load("/nodox-modules/demo/index.html");
        assertEquals("text/html", page.getMimeType());
        // The page refers to main.js, which is then served as JavaScript.
        assertTrue(new String(page.getData().readAllBytes()).contains("main.js"));
        assertEquals("application/javascript", host.load("/nodox-modules/demo/main.js").getMimeType());
        // A path containing .. is not served the page, even though it names the same file.
        assertFalse(servesThePage("/nodox-modules/demo/../demo/index.html"));
        // A slug that is not installed is not served the page.
        assertFalse(servesThePage("/nodox-modules/other/index.html"));

        JSONObject removed = host.call("ModulePackageInstaller", "uninstallModule", new JSONObject().put("moduleSlug", "demo"));
        assertTrue(removed.getJSONObject("data").getBoolean("uninstalled"));
        assertFalse(servesThePage("/nodox-modules/demo/index.html"));
    }

    /** Whether the module's page is what the WebView gets for the path. */
    private boolean servesThePage(String path) throws Exception {
        WebResourceResponse response = host.load(path);
        // A null response, null data or other content all count as not served, so a refusal in any
        // of these forms passes.
        return response != null && response.getData() != null
                && new String(response.getData().readAllBytes()).contains("<body>Demo</body>");
    }

    @Test
    public void rejectsUnknownModulesTamperedPackagesReplaysAndBadSignatures() throws Exception {
        assertEquals("UNKNOWN_MODULE", LlamaPluginTest.code(host.call("ModulePackageInstaller", "installModule", install("r1", "nope"))));
        // A package altered after signing fails verification.
        server.tamperedPackage = true;
        assertEquals("VERIFY_FAILED", LlamaPluginTest.code(host.call("ModulePackageInstaller", "installModule", install("r2", "demo"))));

        // With the server unreachable, refreshCatalog still succeeds from the catalog fetched
        // earlier in this test.
        server.unavailable = true;
        JSONObject cached = host.call("ModulePackageInstaller", "refreshCatalog", null);
        assertTrue("an unreachable server falls back to the cached catalog", cached.getBoolean("success"));
        assertEquals(1, cached.getJSONObject("data").getJSONArray("modules").length());
        server.unavailable = false;

        // Sequence 2 is accepted; after that, sequence 1 is older and refused as a replay.
        server.catalogSequence = 2;
        assertTrue(host.call("ModulePackageInstaller", "refreshCatalog", null).getBoolean("success"));
        server.catalogSequence = 1;
        assertEquals("MODULE_REPLAY", LlamaPluginTest.code(host.call("ModulePackageInstaller", "refreshCatalog", null)));
        // Sequence 3 is newer, so only the bad signatures cause VERIFY_FAILED.
        server.catalogSequence = 3;
        server.badSignatures = true;
        assertEquals("VERIFY_FAILED", LlamaPluginTest.code(host.call("ModulePackageInstaller", "refreshCatalog", null)));
    }

    @Test
    public void cancelEndsAnInstall() throws Exception {
        // 50 ms between chunks keeps the install running until the cancel.
        server.chunkPauseMs = 50;
        // The catalog is fetched before installing, as in the first test.
        host.call("ModulePackageInstaller", "catalog", null);
        String progress = host.listen("ModulePackageInstaller", "installProgress");
        // Uses post rather than call, so the test can cancel while the install is still running.
        String install = host.post("ModulePackageInstaller", "installModule", install("r1", "demo"));
        host.await(progress, 10_000);
        assertTrue(host.call("ModulePackageInstaller", "cancel", new JSONObject().put("requestId", "r1")).getBoolean("success"));
        // A cancelled install answers with INSTALL_FAILED.
        assertEquals("INSTALL_FAILED", LlamaPluginTest.code(host.await(install, 10_000)));
    }
}
