/*
 * Exposes the native route solver and a debug-build check to Godot under the plugin name
 * SpatialRouting. Byte arrays pass straight through to the native call.
 */
package com.dorbedor.spatial.routing;

import android.app.Activity;

import java.nio.charset.StandardCharsets;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public class RoutingPlugin extends GodotPlugin {
    public RoutingPlugin(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "SpatialRouting";
    }

    @UsedByGodot
    public byte[] solve(byte[] routePayload, byte[] requestBytes) {
        try {
            return RoutingNative.solve(routePayload, requestBytes);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError error) {
            return ("ERROR native_library_unavailable " + error.getMessage() + "\n")
                .getBytes(StandardCharsets.UTF_8);
        }
    }

    @UsedByGodot
    public boolean appDebuggable() {
        // This is false when no activity is attached.
        Activity activity = getActivity();
        return activity != null && (activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
