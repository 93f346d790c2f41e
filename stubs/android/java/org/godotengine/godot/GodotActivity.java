package org.godotengine.godot;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's host activity base: creates the {@link Godot} stand-in with the
 * command line that {@link #getCommandLine()} gives.
 */
public class GodotActivity extends FragmentActivity {
    private Godot godot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        godot = new Godot(this, getCommandLine());
    }

    /** Arguments handed to the engine at start. */
    public List<String> getCommandLine() {
        return new ArrayList<>();
    }

    public Godot getGodot() {
        return godot;
    }
}
