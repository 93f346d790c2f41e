package org.godotengine.godot.plugin;

import android.app.Activity;

import org.godotengine.godot.Godot;

/** Stand-in for the engine's Android plugin base: a named plugin bound to its engine. */
public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    public abstract String getPluginName();

    protected Activity getActivity() {
        return godot.getActivity();
    }
}
