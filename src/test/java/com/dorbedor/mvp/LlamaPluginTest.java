/*
 * Robolectric tests of the Llama plugin's load, status, generate, cancel and unload calls.
 * withModel places a model file of known size where the plugin looks for variants, so that load
 * finds it. Each test listens for token and done events before generating, then awaits them and
 * checks that they carry the request id returned by generate. code() turns a failed answer into
 * its error code and is shared with the other plugin tests.
 */
package com.dorbedor.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LlamaPluginTest {

    /**
     * Writes 1234 zero bytes as models/ligera.gguf under the no-backup files folder; status later
     * reports that size as modelBytes. No equilibrada file exists unless a test adds one, so
     * loading it gives NO_MODEL.
     */
    private static AppHost withModel() throws Exception {
        AppHost host = AppHost.start();
        File models = new File(host.activity.getNoBackupFilesDir(), "models");
        models.mkdirs();
        Files.write(new File(models, "ligera.gguf").toPath(), new byte[1234]);
        return host;
    }

    @Test
    public void loadsGeneratesWithEventsAndUnloads() throws Exception {
        AppHost host = withModel();
        // contextTokens is given as a number; 1024 is accepted and echoed back as
        // configuredContextTokens.
        JSONObject loaded = host.call("Llama", "load", new JSONObject().put("variant", "ligera").put("contextTokens", 1024));
        assertTrue(loaded.toString(), loaded.getBoolean("success"));
        JSONObject status = host.call("Llama", "status", null).getJSONObject("data");
        assertTrue(status.getBoolean("loaded"));
        assertEquals("ligera", status.getString("variant"));
        assertEquals(1234, status.getLong("modelBytes"));
        assertEquals(1024, status.getInt("configuredContextTokens"));

        // Both listeners are registered before generate, so no event can slip past them.
        String tokens = host.listen("Llama", "token");
        String done = host.listen("Llama", "done");
        String requestId = host.call("Llama", "generate", new JSONObject().put("prompt", "hola mundo").put("maxTokens", 5))
                .getJSONObject("data").getString("requestId");
        // done arrives once the five-token limit is reached, with cancelled false and tokens 5.
        // Exactly one token event was sent per token.
        JSONObject finished = host.await(done, 10_000).getJSONObject("data");
        assertEquals(requestId, finished.getString("requestId"));
        assertFalse(finished.getBoolean("cancelled"));
        assertEquals(5, finished.getInt("tokens"));
        List<JSONObject> events = host.events(tokens);
        assertEquals(5, events.size());
        assertEquals(requestId, events.get(0).getJSONObject("data").getString("requestId"));

        // After unload, status reports loaded false.
        assertTrue(host.call("Llama", "unload", null).getBoolean("success"));
        assertFalse(host.call("Llama", "status", null).getJSONObject("data").getBoolean("loaded"));
    }

    @Test
    public void cancelEndsTheGenerationAsCancelled() throws Exception {
        AppHost host = withModel();
        // equilibrada exists here, so the BUSY answer below comes from the running generation and
        // not from a missing file.
        Files.write(new File(host.activity.getNoBackupFilesDir(), "models/equilibrada.gguf").toPath(), new byte[99]);
        // The load answer is not checked; a context of 2048 is accepted, unlike the 4096 below.
        host.call("Llama", "load", new JSONObject().put("variant", "ligera").put("contextTokens", 2048));
        String done = host.listen("Llama", "done");
        String tokens = host.listen("Llama", "token");
        // A long prompt with no maxTokens keeps generation running long enough to cancel it.
        String requestId = host.call("Llama", "generate", new JSONObject().put("prompt", "una pregunta larga ".repeat(100)))
                .getJSONObject("data").getString("requestId");
        // Waits for the first token so that the second load and the cancel meet a generation
        // already under way.
        host.await(tokens, 10_000);
        // The running generation keeps its model: another variant waits until it has ended.
        assertEquals("BUSY", code(host.call("Llama", "load", new JSONObject().put("variant", "equilibrada").put("contextTokens", 1024))));
        // Cancel is matched by request id; the done event then reports cancelled true.
        assertTrue(host.call("Llama", "cancel", new JSONObject().put("requestId", requestId)).getBoolean("success"));
        assertTrue(host.await(done, 10_000).getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void rejectsAMissingModelABadContextAndAnEmptyPrompt() throws Exception {
        AppHost host = withModel();
        assertEquals("NO_MODEL", code(host.call("Llama", "load", new JSONObject().put("variant", "equilibrada").put("contextTokens", 1024))));
        // The same number sent as a string is refused, so the value's JSON type is checked.
        assertEquals("CONTEXT_INVALID", code(host.call("Llama", "load", new JSONObject().put("variant", "ligera").put("contextTokens", "1024"))));
        // 4096 is above the accepted context, while 1024 and 2048 pass in the tests above.
        assertEquals("CONTEXT_TOO_LARGE", code(host.call("Llama", "load", new JSONObject().put("variant", "ligera").put("contextTokens", 4096))));
        // No load has succeeded in this test, and an empty prompt is refused with UNKNOWN_REQUEST.
        assertEquals("UNKNOWN_REQUEST", code(host.call("Llama", "generate", new JSONObject().put("prompt", ""))));
    }

    /** The rejection's code; plugins that reject with a bare code send it as the message. */
    static String code(JSONObject answer) throws Exception {
        // Fails the test, printing the whole answer, if the call succeeded.
        assertFalse(answer.toString(), answer.getBoolean("success"));
        JSONObject error = answer.getJSONObject("error");
        // For example, an error of {"message":"NO_MODEL"} with no code field gives NO_MODEL.
        return error.has("code") ? error.getString("code") : error.getString("message");
    }
}
