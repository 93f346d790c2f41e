/*
 * Hosts the Capacitor web app: registers the native plugins, feeds WebView page events and
 * activity resume and pause into one BridgeLifecycleGate, and installs a custom WebView client.
 * When the gate refuses a pause, onPause runs the activity's own pause with the bridge field set
 * to null so the bridge itself is not paused, then restores it. When the gate returns true for a
 * loaded page, the bridge is paused at that point instead.
 */
package com.dorbedor.mvp;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;
import com.dorbedor.mvp.lansync.android.LanSyncPlugin;
import com.dorbedor.mvp.provisioningv3.ProvisioningV3Plugin;
import com.dorbedor.mvp.provisioningv3.WifiBindV3Plugin;

public class MainActivity extends BridgeActivity {
    /**
     * Shared by the WebView listener and the lifecycle overrides, so page and activity events
     * update the same gate.
     */
    private final BridgeLifecycleGate lifecycleGate = new BridgeLifecycleGate();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Los plugins se registran antes de super.onCreate.
        registerPlugin(WifiBindPlugin.class);
        registerPlugin(WifiBindV3Plugin.class);
        registerPlugin(ProvisioningV3Plugin.class);
        registerPlugin(NotificationChannelSettingsPlugin.class);
        registerPlugin(LlamaPlugin.class);
        registerPlugin(DevicePreflight.class);
        registerPlugin(LocalAiModelsPlugin.class);
        registerPlugin(MemoryProbe.class);
        registerPlugin(ModulePackageInstallerPlugin.class);
        registerPlugin(GodotBridgePlugin.class);
        registerPlugin(LanSyncPlugin.class);
        // Coordina la carga de páginas con la puerta de ciclo de vida del bridge.
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                lifecycleGate.onPageStarted();
            }

            @Override
            public void onPageLoaded(WebView view) {
                if (lifecycleGate.onPageLoaded() && bridge != null) {
                    bridge.onPause();
                }
            }
        });
        // super.onCreate builds the bridge, so the WebView settings and client can only be applied
        // after it.
        super.onCreate(savedInstanceState);
        if (getBridge() != null && getBridge().getWebView() != null) {
            // Permite reproducir audio sin un gesto adicional del usuario.
            getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        if (getBridge() != null) {
            getBridge().setWebViewClient(new NodoxModuleWebViewClient(getBridge()));
        }
    }

    @Override
    public void onResume() {
        // The gate is updated before the base class resumes the bridge.
        lifecycleGate.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (bridge == null || lifecycleGate.onPause()) {
            super.onPause();
            return;
        }
        // Con el campo bridge anulado, la base no propaga la pausa al bridge.
        Bridge bridge = this.bridge;
        // The finally block restores the field even if super.onPause throws.
        this.bridge = null;
        try {
            super.onPause();
        } finally {
            this.bridge = bridge;
        }
    }
}
