package com.dorbedor.mvp.godot;

import android.content.Intent;
import android.os.Bundle;

import com.dorbedor.mvp.BuildConfig;
import com.dorbedor.mvp.R;

import org.godotengine.godot.GodotActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Hosts the Godot engine for the 3D area. The scene paths that GodotBridgePlugin puts in the
 * intent go to the engine as {@code --<extra>=<value>} arguments; the engine writes its output
 * there and finishes this activity, which returns to the plugin's result callback. Behind the
 * device-suite probe's gate it also publishes the probe's trigger carrier and passes its nonce.
 */
public class GodotHostActivity extends GodotActivity {
    private static final String[] EXTRAS = {
            "sceneJsonInPath", "sceneJsonOutPath", "overviewOutPath", "catalogUrl", "catalogKey"};

    private GodotDeviceSuiteProbe.Publication probe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.godot_app_layout_with_splash);
    }

    @Override
    public List<String> getCommandLine() {
        List<String> args = super.getCommandLine();
        Intent intent = getIntent();
        for (String extra : EXTRAS) {
            String value = intent.getStringExtra(extra);
            if (value != null) args.add("--" + extra + "=" + value);
        }
        String nonceArg = publishDeviceSuiteProbe();
        if (!nonceArg.isEmpty()) args.add(nonceArg);
        return args;
    }

    /** The nonce argument once the carrier reads back as the one published; "" otherwise. */
    private String publishDeviceSuiteProbe() {
        if (!GodotDeviceSuiteProbe.isEnabled(BuildConfig.DEBUG, BuildConfig.DEVICE_SUITE_PROBE_ENABLED)) {
            return "";
        }
        probe = GodotDeviceSuiteProbe.publishCarrier(true, getFilesDir());
        File root;
        try {
            root = getFilesDir().getCanonicalFile();
        } catch (IOException e) {
            root = null;
        }
        if (!probe.matchesPreparedSnapshot(GodotDeviceSuiteTriggerSnapshot.read(root))) {
            probe.cleanupCarrier();
            return "";
        }
        return GodotDeviceSuiteProbe.commandLineNonceArg(probe.nonce());
    }

    @Override
    protected void onDestroy() {
        if (probe != null) probe.cleanupCarrier();
        super.onDestroy();
    }
}
