package com.dorbedor.mvp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.WebViewListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The web page's part, for tests and the start command: starts MainActivity, posts plugin calls
 * to the bridge's {@code androidBridge} interface as the page does, and reads back every script
 * the bridge evaluates ({@code window.Capacitor.fromNative(...)} answers and events).
 */
public final class AppHost {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    /** Every script the bridge evaluated, in order. */
    public final List<String> scripts = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private String lastScript;
    private int nextCallbackId = 1;

    private AppHost() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        setUpDevice();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        pump();
    }

    /** The device the app runs on: its keystore, free memory, and a validated unmetered Wi-Fi network. */
    private static void setUpDevice() {
        DeviceKeystore.install();
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 4L << 30;
        memory.totalMem = 8L << 30;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // The phone's address on its home Wi-Fi, where the desktop of LAN sync is too.
        LinkProperties home = new LinkProperties();
        home.addLinkAddress(new LinkAddress("192.168.1.37/24"));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), home);
    }

    public static AppHost start() {
        return new AppHost();
    }

    /** Posts a call as the page does; returns its callback id. */
    public String post(String plugin, String method, JSONObject options) {
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject();
        try {
            message.put("type", "message").put("callbackId", callbackId).put("pluginId", plugin)
                    .put("methodName", method).put("options", options == null ? new JSONObject() : options);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        pump();
        return callbackId;
    }

    /** Posts a call and waits for its answer ({@code success}, {@code data} or {@code error}). */
    public JSONObject call(String plugin, String method, JSONObject options) {
        return await(post(plugin, method, options), 30_000);
    }

    /** Registers a listener as the page's addListener does; events arrive under the returned id. */
    public String listen(String plugin, String eventName) {
        try {
            return post(plugin, "addListener", new JSONObject().put("eventName", eventName));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the first not yet taken message under the callback id. */
    public JSONObject await(String callbackId, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            for (int i = 0; i < messages.size(); i++) {
                if (callbackId.equals(messages.get(i).optString("callbackId"))) {
                    return messages.remove(i);
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no answer for callback " + callbackId);
            }
            sleep(5);
        }
    }

    /** Events received so far under a listener's id, taken from the queue. */
    public List<JSONObject> events(String callbackId) {
        pump();
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < messages.size(); ) {
            if (callbackId.equals(messages.get(i).optString("callbackId"))) {
                found.add(messages.remove(i));
            } else {
                i++;
            }
        }
        return found;
    }

    /** The page finished loading: the bridge's WebView listeners hear it (Robolectric's WebView
     * runs no page, so its load progress never reaches 100 by itself). */
    @SuppressWarnings("unchecked")
    public void pageLoaded() {
        try {
            java.lang.reflect.Method listeners = Bridge.class.getDeclaredMethod("getWebViewListeners");
            listeners.setAccessible(true);
            for (WebViewListener listener : (List<WebViewListener>) listeners.invoke(activity.getBridge())) {
                listener.onPageLoaded(webView);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        pump();
    }

    /** A GET the WebView sends for a path on the bridge's own origin, answered by the bridge's WebViewClient. */
    public WebResourceResponse load(String path) {
        Bridge bridge = activity.getBridge();
        Uri url = Uri.parse(bridge.getScheme() + "://" + bridge.getHost() + path);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    /** A Wi-Fi network with the SSID appears: each pending network request hears it as the system
     * tells it, available and then its capabilities. */
    public Network wifiAppears(int id, String ssid) {
        Network network = WifiBindV3PluginTest.accessPoint(this, id, ssid);
        ConnectivityManager connectivity = WifiBindV3PluginTest.connectivity(this);
        for (ConnectivityManager.NetworkCallback request : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            request.onAvailable(network);
            request.onCapabilitiesChanged(network, connectivity.getNetworkCapabilities(network));
        }
        pump();
        return network;
    }

    /** The person at the dialog the app shows: types the texts into its fields in order, then
     * presses OK or Cancel. */
    public void answerDialog(List<String> texts, boolean ok) {
        AlertDialog dialog = shownDialog();
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < texts.size(); i++) ((EditText) fields.getChildAt(i)).setText(texts.get(i));
        dialog.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        pump();
    }

    /** Waits for the dialog that the app shows. */
    public AlertDialog shownDialog() {
        AlertDialog dialog = null;
        for (int i = 0; i < 1000 && (dialog == null || !dialog.isShowing()); i++) {
            pumpFor(5);
            dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        }
        if (dialog == null || !dialog.isShowing()) throw new AssertionError("no dialog");
        return dialog;
    }

    /** Waits until the app starts an activity for a result (frames drawn meanwhile); takes it. */
    private ShadowActivity.IntentForResult startedActivityForResult() {
        for (int i = 0; i < 2000; i++) {
            pumpFor(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) return started;
        }
        throw new AssertionError("the app started no activity");
    }

    /** The outside world's part on a screen that the app opened. */
    public interface ScreenPart {
        void play(Activity screen) throws Exception;
    }

    /** Runs the screen the app opened for a result (system screens skipped) with the part given
     * until it finishes, or closes it, and hands its result back to the app; returns it. */
    public Activity runStartedActivity(ScreenPart part) throws Exception {
        Intent intent = startedActivityForResult().intent;
        while (intent.getComponent() == null) intent = startedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        if (part != null) part.play(screen);
        for (int i = 0; i < 2000 && !screen.isFinishing(); i++) pumpFor(5);
        if (!screen.isFinishing()) screen.finish();
        shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        pump();
        return screen;
    }

    /** Runs the main looper's due tasks, recording each script evaluated on the way. */
    public void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        record();
        while (!looper.isIdle()) {
            looper.runOneTask();
            record();
        }
    }

    /** Keeps the main looper turning for a while (background work posts to it). */
    public void pumpFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            sleep(5);
        }
    }

    private void record() {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Each evaluation hands a new string: identity tells a new script from the last one.
        if (script == null || script == lastScript) return;
        lastScript = script;
        scripts.add(script);
        if (script.startsWith(FROM_NATIVE)) {
            try {
                messages.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            } catch (JSONException e) {
                throw new IllegalStateException(script, e);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
