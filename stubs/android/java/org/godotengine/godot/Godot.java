package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.godotengine.godot.plugin.GodotPlugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Godot engine (a whole engine is not rebuilt here). It keeps the command line its
 * host activity hands it and loads the Android plugins the way the engine finds them: manifest
 * meta-data named {@code org.godotengine.plugin.v2.<plugin name>} whose value is the plugin class.
 * It renders nothing and runs no scene.
 */
public class Godot {
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    private final Activity activity;
    private final List<String> commandLine;
    private final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();

    public Godot(Activity activity, List<String> commandLine) {
        this.activity = activity;
        this.commandLine = commandLine;
        loadPlugins();
    }

    public Activity getActivity() {
        return activity;
    }

    public List<String> getCommandLine() {
        return commandLine;
    }

    public GodotPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    private void loadPlugins() {
        Bundle metaData;
        try {
            ApplicationInfo info = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (metaData == null) return;
        for (String key : metaData.keySet()) {
            if (!key.startsWith(PLUGIN_PREFIX)) continue;
            try {
                GodotPlugin plugin = (GodotPlugin) Class.forName(metaData.getString(key))
                        .getConstructor(Godot.class).newInstance(this);
                if (plugin.getPluginName().equals(key.substring(PLUGIN_PREFIX.length()))) {
                    plugins.put(plugin.getPluginName(), plugin);
                }
            } catch (ReflectiveOperationException | ClassCastException e) {
                // A plugin that cannot be created is left out, as the engine does.
            }
        }
    }
}
