/*
 * Robolectric tests for the Godot side of the app. The first test posts a GodotBridge open call
 * and plays the engine's part inside the started host activity. It reads the scene file and writes
 * output files at the paths named on the engine's command line, then checks the answer the plugin
 * builds from them. The second test checks that the engine finds the routing plugin. The third
 * drives the device-suite probe through its request file, trigger file and cleanup in a temporary
 * folder.
 */
package com.dorbedor.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorbedor.mvp.godot.GodotDeviceSuiteProbe;
import com.dorbedor.mvp.godot.GodotHostActivity;
import com.dorbedor.spatial.routing.RoutingPlugin;

import org.godotengine.godot.Godot;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GodotBridgePluginTest {

    /** The file or folder that the engine's command line names with {@code --<name>=}. */
    static File engineOutput(Godot engine, String name) {
        // Takes the first argument with the prefix. The substring skips the two dashes, the name
        // and the equals sign: for "overviewOutPath" (15 characters) the path starts at index 18.
        // Throwing AssertionError fails the test with the full command line in the message.
        for (String arg : engine.getCommandLine()) {
            if (arg.startsWith("--" + name + "=")) return new File(arg.substring(name.length() + 3));
        }
        throw new AssertionError("the engine was not handed " + name + ": " + engine.getCommandLine());
    }

    @Test
    public void opensTheSceneAndReturnsTransformsAndOverview() throws Exception {
        AppHost host = AppHost.start();
        // post returns a request id without waiting, because the answer only comes after the
        // activity below has run. The scene value is the JSON text the engine should receive.
        String id = host.post("GodotBridge", "open", new JSONObject().put("scene", "{\"walls\":[]}"));
        // The host plays the scene script with what the engine was handed, then the activity closes.
        host.runStartedActivity(godot -> {
            Godot engine = ((GodotHostActivity) godot).getGodot();
            assertEquals("{\"walls\":[]}", Files.readString(engineOutput(engine, "sceneJsonInPath").toPath()));
            // The catalog URL reaches the engine as an argument of its own.
            assertTrue(engine.getCommandLine().contains("--catalogUrl=https://localhost:18443/modules/catalog.json"));
            // Writes four lines: two JSON objects, one line that is not JSON, and one blank line.
            // The assertions expect two transforms and one broken line, so the blank line must not
            // count as broken.
            Files.writeString(engineOutput(engine, "sceneJsonOutPath").toPath(),
                    "{\"id\":\"a\",\"x\":1}\nnot json\n\n{\"id\":\"b\",\"x\":2}\n");
            // overviewOutPath names a folder rather than a file; meta.json and sala.glb are
            // written inside it.
            File overview = engineOutput(engine, "overviewOutPath");
            Files.writeString(new File(overview, "meta.json").toPath(), "{\"v\":1}");
            // Four ASCII bytes, which is the value glbBytes must report.
            Files.write(new File(overview, "sala.glb").toPath(), "glTF".getBytes(StandardCharsets.US_ASCII));
        });

        // Waits up to ten seconds for the open answer; its data holds what the plugin read back
        // from the output files.
        JSONObject answer = host.await(id, 10_000).getJSONObject("data");
        assertEquals(2, answer.getJSONArray("transforms").length());
        assertEquals(1, answer.getInt("brokenLines"));
        assertFalse(answer.getBoolean("outputUnreadable"));
        assertEquals("{\"v\":1}", answer.getJSONObject("overview").getString("metaJson"));
        assertEquals(4, answer.getJSONObject("overview").getInt("glbBytes"));

        // With a null argument object, open answers with success false.
        assertFalse(host.call("GodotBridge", "open", null).getBoolean("success"));
    }

    @Test
    public void theEngineFindsTheRoutingPlugin() {
        // setup() takes the activity through create, start and resume, so the engine and its
        // plugins exist before the lookup.
        GodotHostActivity godot = Robolectric.buildActivity(GodotHostActivity.class, new Intent()).setup().get();
        RoutingPlugin routing = (RoutingPlugin) godot.getGodot().getPlugin("SpatialRouting");
        assertNotNull(routing);
        // Under Robolectric the application carries no debuggable flag.
        assertFalse("a release build is not debuggable", routing.appDebuggable());
        // The native solver is the app's own library, not in this repository.
        assertTrue(new String(routing.solve(new byte[0], new byte[0]), StandardCharsets.UTF_8)
                .startsWith("ERROR native_library_unavailable"));
    }

    @Test
    public void deviceSuiteProbePublishesAndCleansUpItsCarrier() throws Exception {
        // Request files are looked for in this temporary folder. The request file's name ends in a
        // 32-hex-digit nonce.
        File files = Files.createTempDirectory("files").toFile();
        String nonce = "0123456789abcdef0123456789abcdef";
        assertTrue(new File(files, "device_suite_probe_" + nonce).createNewFile());
        // inspectRequest only reports the state; the request file is still there afterwards for
        // publishCarrier.
        assertEquals(GodotDeviceSuiteProbe.RequestState.PREPARED,
                GodotDeviceSuiteProbe.inspectRequest(true, files).state());
        // Publishing writes device_suite_trigger with the versioned nonce and deletes the request
        // file, as the asserts below check.
        GodotDeviceSuiteProbe.Publication published = GodotDeviceSuiteProbe.publishCarrier(true, files);
        assertEquals(GodotDeviceSuiteProbe.RequestState.PREPARED, published.state());
        File trigger = new File(files, "device_suite_trigger");
        assertEquals("probe-v1:" + nonce, Files.readString(trigger.toPath()));
        assertFalse("the request is consumed", new File(files, "device_suite_probe_" + nonce).exists());
        // The argument is built without leading dashes.
        assertEquals("device_suite_probe_nonce=" + nonce, GodotDeviceSuiteProbe.commandLineNonceArg(published.nonce()));
        // Cleanup deletes the trigger file and reports REMOVED.
        assertEquals(GodotDeviceSuiteProbe.CleanupResult.REMOVED, published.cleanupCarrier());
        assertFalse(trigger.exists());

        // A suffix that is not hex makes the request rejected, whether the first argument is true
        // or false.
        assertTrue(new File(files, "device_suite_probe_nothex").createNewFile());
        assertEquals(GodotDeviceSuiteProbe.RequestState.REJECTED, GodotDeviceSuiteProbe.publishCarrier(true, files).state());
        assertEquals(GodotDeviceSuiteProbe.RequestState.REJECTED, GodotDeviceSuiteProbe.publishCarrier(false, files).state());
    }
}
