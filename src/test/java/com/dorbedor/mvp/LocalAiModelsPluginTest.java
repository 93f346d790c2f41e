/*
 * Robolectric tests of the LocalAiModels plugin against a DistributionServer started for each
 * test. The tests change the server's fields to slow its chunks, switch manifest versions or break
 * signatures. A manifest refresh comes before any download. Downloads report modelProgress and
 * modelState events, and awaitState reads state events until one of the wanted states appears.
 * Installed files are compared byte for byte with the server's model, at models/<variant>.gguf
 * under the no-backup folder, the folder LlamaPluginTest loads models from.
 */
package com.dorbedor.mvp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbedor.stubs.DistributionServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocalAiModelsPluginTest {
    private DistributionServer server;
    private AppHost host;

    @Before
    public void start() throws Exception {
        server = DistributionServer.start();
        host = AppHost.start();
    }

    private JSONObject variant(String id) {
        return new JSONObject(Map.of("variant", id));
    }

    private File installed(String variant) {
        // The path where an installed variant's file must appear.
        return new File(new File(host.activity.getNoBackupFilesDir(), "models"), variant + ".gguf");
    }

    /** Waits for the modelState event that ends a transfer (installed, paused, error...). */
    private String awaitState(String states, String... wanted) throws Exception {
        // Has no limit of its own: each await is bounded at 20 seconds, and any state not in
        // wanted is read and skipped.
        while (true) {
            String state = host.await(states, 20_000).getJSONObject("data").getString("state");
            for (String w : wanted) if (w.equals(state)) return state;
        }
    }

    @Test
    public void refreshesTheManifestDownloadsInstallsAndDeletes() throws Exception {
        // Before any refresh, status reports unavailable.
        assertEquals("unavailable", host.call("LocalAiModels", "status", null).getJSONObject("data").getString("state"));
        JSONObject refreshed = host.call("LocalAiModels", "refreshManifest", null);
        assertTrue(refreshed.toString(), refreshed.getBoolean("success"));
        // The server's manifest lists three variants.
        assertEquals(3, host.call("LocalAiModels", "catalog", null).getJSONObject("data").getJSONArray("variants").length());

        String progress = host.listen("LocalAiModels", "modelProgress");
        String states = host.listen("LocalAiModels", "modelState");
        JSONObject started = host.call("LocalAiModels", "startDownload", variant("ligera"));
        assertTrue(started.toString(), started.getBoolean("success"));
        // A second download started while one is running is refused with BUSY.
        assertEquals("BUSY", LlamaPluginTest.code(host.call("LocalAiModels", "startDownload", variant("equilibrada"))));
        // error is also a wanted state, so a failed download ends the wait and fails the assert
        // instead of waiting on.
        assertEquals("installed", awaitState(states, "installed", "error"));
        assertFalse(host.events(progress).isEmpty());
        // The installed file must equal the server's model bytes exactly.
        assertArrayEquals(server.model("ligera"), Files.readAllBytes(installed("ligera").toPath()));
        JSONObject status = host.call("LocalAiModels", "status", null).getJSONObject("data");
        assertEquals("ligera", status.getJSONObject("installed").getString("variant"));

        JSONObject deleted = host.call("LocalAiModels", "delete", variant("ligera"));
        assertTrue(deleted.toString(), deleted.getBoolean("success"));
        assertFalse(installed("ligera").exists());
        // After delete, status reports no installed model.
        assertTrue(host.call("LocalAiModels", "status", null).getJSONObject("data").isNull("installed"));
    }

    /** A download slow enough to act on while it runs, once its first bytes arrived. */
    private String slowDownloadUnderWay(String id) throws Exception {
        // 40 ms between chunks keeps the download running while the caller pauses or cancels it.
        server.chunkPauseMs = 40;
        host.call("LocalAiModels", "refreshManifest", null);
        String progress = host.listen("LocalAiModels", "modelProgress");
        String requestId = host.call("LocalAiModels", "startDownload", variant(id))
                .getJSONObject("data").getString("requestId");
        // Waiting for the first progress event means bytes have arrived before the request id is
        // returned.
        host.await(progress, 10_000);
        return requestId;
    }

    @Test
    public void pausesAndResumesFromThePartial() throws Exception {
        // Listens before the download starts so that all of its state events are seen.
        String states = host.listen("LocalAiModels", "modelState");
        String requestId = slowDownloadUnderWay("equilibrada");
        assertTrue(host.call("LocalAiModels", "pause", new JSONObject().put("requestId", requestId)).getBoolean("success"));
        assertEquals("paused", awaitState(states, "paused", "installed", "error"));
        // downloadedBytes comes as a string and is parsed here.
        long partial = Long.parseLong(host.call("LocalAiModels", "status", null).getJSONObject("data")
                .getJSONObject("active").getString("downloadedBytes"));
        // The partial size must lie strictly between zero and the full size, which proves the
        // pause came mid-transfer.
        assertTrue(partial > 0 && partial < server.model("equilibrada").length);

        // Speeds up the remaining chunks. resume takes the variant, not the request id.
        server.chunkPauseMs = 1;
        assertTrue(host.call("LocalAiModels", "resume", variant("equilibrada")).getBoolean("success"));
        assertEquals("installed", awaitState(states, "installed", "error"));
        assertArrayEquals(server.model("equilibrada"), Files.readAllBytes(installed("equilibrada").toPath()));
    }

    @Test
    public void cancelsADownload() throws Exception {
        String states = host.listen("LocalAiModels", "modelState");
        String requestId = slowDownloadUnderWay("ligera");
        assertTrue(host.call("LocalAiModels", "cancel", new JSONObject().put("requestId", requestId)).getBoolean("success"));
        // A cancelled download returns to not_installed and leaves no model file.
        assertEquals("not_installed", awaitState(states, "not_installed", "installed", "error"));
        assertFalse(installed("ligera").exists());
    }

    @Test
    public void rejectsReplaysBadSignaturesAndTheBlockedVariant() throws Exception {
        // With manifest version 2 loaded, starting grande is refused with PREFLIGHT_BLOCKED.
        server.manifestVersion = 2;
        assertTrue(host.call("LocalAiModels", "refreshManifest", null).getBoolean("success"));
        assertEquals("PREFLIGHT_BLOCKED", LlamaPluginTest.code(host.call("LocalAiModels", "startDownload", variant("grande"))));
        server.manifestVersion = 1;
        // Version 1 is older than the accepted version 2, so it is refused as a replay.
        assertEquals("MANIFEST_REPLAY", LlamaPluginTest.code(host.call("LocalAiModels", "refreshManifest", null)));
        // Version 3 would be newer, so VERIFY_FAILED comes from the bad signatures alone.
        server.manifestVersion = 3;
        server.badSignatures = true;
        assertEquals("VERIFY_FAILED", LlamaPluginTest.code(host.call("LocalAiModels", "refreshManifest", null)));
    }
}
