package com.dorbedor.mvp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.webkit.WebResourceResponse;

import com.dorbedor.stubs.CloudServer;
import com.dorbedor.stubs.DesktopServer;
import com.dorbedor.stubs.DeviceServer;
import com.dorbedor.stubs.DistributionServer;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command (README): starts MainActivity and plays the web page's part with the steps
 * in the file named by {@code -Dcalls=...}, one JSON object a line:
 * <ul>
 *   <li>{@code {"plugin":..,"method":..,"options":{..}}} posts a call and prints its answer
 *   ({@code "async":true}: whenever it arrives); an option {@code "$name"} takes that field of the
 *   latest answer that had it;</li>
 *   <li>{@code {"plugin":..,"listen":"<event>"}} subscribes to an event;
 *   {@code {"wait":<ms>}} keeps the app running that long;</li>
 *   <li>{@code {"camera":"<text>"}} puts a QR code of the text in front of the camera;</li>
 *   <li>{@code {"wifi":"<ssid>"}}: a Wi-Fi network with that SSID appears to the pending network
 *   requests (available, then its capabilities);</li>
 *   <li>{@code {"load":"/nodox-modules/<slug>/<path>"}}: the WebView asks for that path on the
 *   bridge's origin; prints the status, MIME type and body (length, and text for text types);</li>
 *   <li>{@code {"dialog":{"fields":["<text>",..],"press":"ok"|"cancel"}}}: the person types into
 *   the shown dialog's fields in order and presses the button;</li>
 *   <li>{@code {"write":{"files/<path>":"<text>","cache/lan-sync/$session/draft.json":"<text>"}}}
 *   writes files as the page does ({@code $session}: the latest answer's session);</li>
 *   <li>{@code {"desktop":"accept"}}: the desktop operator accepts the pairing;</li>
 *   <li>{@code {"activity":{..}}} runs the screen the app started for a result and hands its result
 *   back. For the Godot host it plays the scene script: prints the engine's command line, writes
 *   each text of {@code "write":{"<arg>":"<text>","<arg>/<file>":"<text>"}} to the file (or into
 *   the folder) that {@code --<arg>=} names, and calls the engine's plugins,
 *   {@code "engine":[{"plugin":..,"method":..,"args":["<text>",..]}]} (a text goes to a byte[] as
 *   UTF-8), printing each result (byte arrays as text).</li>
 * </ul>
 * Every event is printed as it arrives. The stand-ins of stubs/ start first: the distribution
 * server, the claim service (token {@code token-ana} is account {@code ana}), the NODO V3 device
 * {@code 0123456789ab} (setup code {@code ABCDEFGHIJKLMNOPQRSTUVWXYZ}; it sees the Wi-Fi
 * {@code CASA}, password {@code secreto123}) and the LAN sync desktop (QR secret
 * {@code 0123456789abcdef}).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        // The stand-in servers the plugins are configured for (capacitor.config.json).
        DistributionServer.start();
        DeviceServer device = DeviceServer.start("0123456789ab", "ABCDEFGHIJKLMNOPQRSTUVWXYZ", Map.of("CASA", "secreto123"));
        device.cloud = CloudServer.start(Map.of("token-ana", "ana"));
        DesktopServer desktop = DesktopServer.start("0123456789abcdef".getBytes(StandardCharsets.US_ASCII));
        // The user has granted the app's permissions, and location is on.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        AppHost host = AppHost.start();
        Map<String, String> listeners = new LinkedHashMap<>();
        Map<String, String> pending = new LinkedHashMap<>();
        Map<String, Object> remembered = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            JSONObject step = new JSONObject(line);
            if (step.has("listen")) {
                String name = step.getString("plugin") + "." + step.getString("listen");
                listeners.put(host.listen(step.getString("plugin"), step.getString("listen")), name);
            } else if (step.has("wait")) {
                host.pumpFor(step.getLong("wait"));
            } else if (step.has("camera")) {
                QrCaptureActivitiesTest.cameraSees(step.getString("camera"));
            } else if (step.has("wifi")) {
                host.pumpFor(200);
                host.wifiAppears(42, step.getString("wifi"));
            } else if (step.has("write")) {
                JSONObject files = step.getJSONObject("write");
                for (Iterator<String> names = files.keys(); names.hasNext(); ) {
                    String name = names.next();
                    String[] parts = name.split("/", 2);
                    File root = parts[0].equals("cache") ? host.activity.getCacheDir() : host.activity.getFilesDir();
                    File target = new File(root, parts[1].replaceAll("\\$session", String.valueOf(remembered.get("session"))));
                    target.getParentFile().mkdirs();
                    Files.writeString(target.toPath(), files.getString(name));
                }
            } else if (step.has("load")) {
                WebResourceResponse response = host.load(step.getString("load"));
                String answer = "not intercepted";
                if (response != null) {
                    String type = response.getMimeType();
                    byte[] body = response.getData() == null ? null : response.getData().readAllBytes();
                    answer = (response.getStatusCode() == 0 ? "" : response.getStatusCode() + " ") + type + " "
                            + (body == null ? "no body" : body.length + " bytes" + (type.matches("text/.*|.*(javascript|json|xml)")
                            ? " " + new String(body, StandardCharsets.UTF_8) : ""));
                }
                System.out.println("load " + step.getString("load") + " " + answer);
            } else if (step.has("dialog")) {
                JSONObject dialog = step.getJSONObject("dialog");
                JSONArray fields = dialog.optJSONArray("fields");
                List<String> texts = new ArrayList<>();
                for (int i = 0; fields != null && i < fields.length(); i++) texts.add(fields.getString(i));
                host.answerDialog(texts, "ok".equals(dialog.getString("press")));
            } else if (step.has("desktop")) {
                desktop.accept();
            } else if (step.has("activity")) {
                JSONObject spec = step.getJSONObject("activity");
                host.runStartedActivity(screen -> {
                    if (screen instanceof GodotActivity) playTheScene(((GodotActivity) screen).getGodot(), spec);
                });
            } else {
                String name = step.getString("plugin") + "." + step.getString("method");
                JSONObject options = step.optJSONObject("options");
                for (Iterator<String> keys = options == null ? null : options.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    String value = options.optString(key);
                    if (value.startsWith("$")) options.put(key, remembered.get(value.substring(1)));
                }
                String id = host.post(step.getString("plugin"), step.getString("method"), options);
                if (step.optBoolean("async")) pending.put(id, name); else print(name, host.await(id, 30_000), remembered);
            }
            for (Iterator<Map.Entry<String, String>> it = pending.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> call = it.next();
                for (JSONObject answer : host.events(call.getKey())) {
                    print(call.getValue(), answer, remembered);
                    it.remove();
                }
            }
            for (Map.Entry<String, String> listener : listeners.entrySet()) {
                for (JSONObject event : host.events(listener.getKey())) {
                    System.out.println("event " + listener.getValue() + " " + event.optJSONObject("data"));
                }
            }
        }
    }

    private static void print(String call, JSONObject answer, Map<String, Object> remembered) throws Exception {
        JSONObject data = answer.optJSONObject("data");
        for (Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            remembered.put(key, data.get(key));
        }
        System.out.println("answer " + call + " "
                + (answer.getBoolean("success") ? answer.optJSONObject("data") : "error " + answer.get("error")));
    }

    /** The engine's part: its command line, the files the scene script writes, its plugin calls. */
    private static void playTheScene(Godot engine, JSONObject spec) throws Exception {
        System.out.println("engine command line " + engine.getCommandLine());
        JSONObject write = spec.optJSONObject("write");
        for (Iterator<String> names = write == null ? null : write.keys(); names != null && names.hasNext(); ) {
            String name = names.next();
            String[] parts = name.split("/", 2);
            File target = GodotBridgePluginTest.engineOutput(engine, parts[0]);
            Files.writeString((parts.length > 1 ? new File(target, parts[1]) : target).toPath(), write.getString(name));
        }
        JSONArray calls = spec.optJSONArray("engine");
        for (int i = 0; calls != null && i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            GodotPlugin plugin = engine.getPlugin(call.getString("plugin"));
            JSONArray args = call.optJSONArray("args");
            for (Method method : plugin.getClass().getMethods()) {
                if (!method.getName().equals(call.getString("method")) || !method.isAnnotationPresent(UsedByGodot.class)) continue;
                Object[] values = new Object[method.getParameterCount()];
                for (int a = 0; a < values.length; a++) {
                    values[a] = method.getParameterTypes()[a] == byte[].class
                            ? args.getString(a).getBytes(StandardCharsets.UTF_8) : args.get(a);
                }
                Object result = method.invoke(plugin, values);
                System.out.println("engine " + call.getString("plugin") + "." + method.getName() + " "
                        + (result instanceof byte[] ? new String((byte[]) result, StandardCharsets.UTF_8) : result));
            }
        }
    }
}
