package com.dorbedor.mvp;

import com.dorbedor.stubs.DistributionServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start command (README): starts MainActivity and plays the web page's part with the calls
 * in the file named by {@code -Dcalls=...}, one JSON object a line:
 * {@code {"plugin":..,"method":..,"options":{..}}} posts a call and prints its answer,
 * {@code {"plugin":..,"listen":"<event>"}} subscribes to an event, {@code {"wait":<ms>}} keeps
 * the app running that long. Every event received is printed as it arrives. The stand-in servers
 * of stubs/ are started first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        // The stand-in servers the plugins are configured for (capacitor.config.json).
        DistributionServer.start();
        AppHost host = AppHost.start();
        Map<String, String> listeners = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            JSONObject step = new JSONObject(line);
            if (step.has("listen")) {
                String name = step.getString("plugin") + "." + step.getString("listen");
                listeners.put(host.listen(step.getString("plugin"), step.getString("listen")), name);
            } else if (step.has("wait")) {
                host.pumpFor(step.getLong("wait"));
            } else {
                JSONObject answer = host.call(step.getString("plugin"), step.getString("method"),
                        step.optJSONObject("options"));
                System.out.println("answer " + step.getString("plugin") + "." + step.getString("method")
                        + " " + (answer.getBoolean("success")
                                ? answer.optJSONObject("data") : "error " + answer.get("error")));
            }
            for (Map.Entry<String, String> listener : listeners.entrySet()) {
                for (JSONObject event : host.events(listener.getKey())) {
                    System.out.println("event " + listener.getValue() + " " + event.optJSONObject("data"));
                }
            }
        }
    }
}
