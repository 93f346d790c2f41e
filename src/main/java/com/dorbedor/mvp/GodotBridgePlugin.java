/*
 * Writes the scene JSON from the web layer to a cache file, clears the previous output and
 * launches GodotHostActivity with the input and output paths, an overview export directory and,
 * when both are configured, the catalog URL and key. Before launching, it lays a full-screen cover
 * in the transition color over the content and recolors the system bars, and it starts the
 * activity only once that cover has been drawn. On return, handleGodotClose removes the cover,
 * which also restores the bar colors. It then reads the JSONL output and the overview export on a
 * background thread and resolves the call on the main thread. The cover field and the saved bar
 * colors are state shared by the launch and close paths.
 */
package com.dorbedor.mvp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.dorbedor.mvp.godot.GodotDeviceSuiteProbe;
import com.dorbedor.mvp.godot.GodotHostActivity;
import com.dorbedor.mvp.godot.SpatialArtifactIdentity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "GodotBridge")
public class GodotBridgePlugin extends Plugin {

    private static final String IN_FILE_NAME = "godot_scene_in.json";
    private static final String OUT_FILE_NAME = "godot_scene_out.jsonl";
    private static final String TAG = "R3D";
    /**
     * The cover view and the status and navigation bars all use this color, so the screen is one
     * solid color during the handoff.
     */
    private static final int GODOT_TRANSITION_BACKGROUND = Color.rgb(0x25, 0x26, 0x2b);

    /**
     * Non-null only while a cover is attached. showGodotLaunchCoverOnMainThread reuses it instead
     * of adding a second cover, and removal sets it to null before detaching the view.
     */
    private volatile View godotLaunchCover;
    private int previousStatusBarColor;
    private int previousNavigationBarColor;
    /**
     * Guards the restore so the bar colors are restored only after they were saved, and only once;
     * the restore sets it back to false.
     */
    private boolean previousSystemBarColorsSaved;

    @PluginMethod
    public void open(PluginCall call) {
        String scene = call.getString("scene");
        if (scene == null) {
            call.reject("falta el parametro 'scene'");
            return;
        }

        File inFile = new File(getContext().getCacheDir(), IN_FILE_NAME);
        File outFile = new File(getContext().getCacheDir(), OUT_FILE_NAME);
        // Deleting the previous output means readGodotClose can read ENOENT as "Godot wrote
        // nothing this run" instead of picking up stale transforms.
        if (outFile.exists()) {
            outFile.delete();
        }

        try (FileOutputStream fos = new FileOutputStream(inFile)) {
            fos.write(scene.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            call.reject("no se pudo escribir el area para Godot", e);
            return;
        }

        Intent intent = new Intent(getContext(), GodotHostActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("sceneJsonInPath", inFile.getAbsolutePath());
        intent.putExtra("sceneJsonOutPath", outFile.getAbsolutePath());

        // prepare wipes and recreates the directory; if mkdirs fails it returns null and the extra
        // is left out.
        File overviewOutDir = GodotOverviewExport.prepare(getContext().getCacheDir());
        if (overviewOutDir != null) {
            intent.putExtra("overviewOutPath", overviewOutDir.getAbsolutePath());
        }

        String catalogUrl = getConfig().getString("catalogUrl", "");
        // Se pasa como base64 de DER: sin cabeceras PEM ni espacios.
        String catalogKey = GodotCatalogArgs.keyBase64(getConfig().getString("catalogKey", ""));
        // The URL and the key are sent together or not at all; an empty value for either omits
        // both.
        if (!catalogUrl.isEmpty() && !catalogKey.isEmpty()) {
            intent.putExtra("catalogUrl", catalogUrl);
            intent.putExtra("catalogKey", catalogKey);
        }

        // The probe check may already have rejected the call, so returning here keeps a rejected
        // call from also launching Godot.
        if (!addDeviceSuiteProbeIfReady(call)) {
            return;
        }
        launchGodotOnMainThread(call, intent);
    }

    /**
     * Lets the launch continue when the probe is disabled or no probe request is pending. Only a
     * pending request makes the spatial artifact mandatory; if it fails verification, the call is
     * rejected and false is returned.
     */
    private boolean addDeviceSuiteProbeIfReady(PluginCall call) {
        if (!GodotDeviceSuiteProbe.isEnabled(false, false)) {
            return true;
        }
        if (GodotDeviceSuiteProbe.inspectRequest(
            true,
            getContext().getFilesDir()
        ).state() == GodotDeviceSuiteProbe.RequestState.NONE) {
            return true;
        }
        try {
            SpatialArtifactIdentity.loadAndVerify(getContext().getAssets());
            return true;
        } catch (SpatialArtifactIdentity.VerificationException e) {
            Log.w(TAG, "[R3D] device_suite: PROBE_REJECT stage=artifact");
            call.reject("La sonda de Device Suite requiere un Spatial V3 valido");
            return false;
        }
    }

    /**
     * Capacitor routes the result here by the name passed to startActivityForResult. The cover is
     * removed before the null check, so it never outlives the Godot session even without a saved
     * call.
     */
    @ActivityCallback
    private void handleGodotClose(PluginCall call, ActivityResult result) {
        removeGodotLaunchCover();
        if (call == null) {
            return;
        }

        // Lee + parsea el jsonl en background; resuelve siempre (también con un
        // archivo ilegible/ausente) para no dejar colgar la promesa del cliente.
        // Además recolecta el meta.json + sala.glb del export de Godot
        // (best-effort, aislado del transform): ausente → null.
        getBridge().execute(() -> {
            JSObject data = readGodotClose();
            getBridge().executeOnMainThread(() -> call.resolve(data));
        });
    }

    /** Payload de retorno de Godot: las transformaciones del área y el export de overview. */
    private JSObject readGodotClose() {
        File outFile = new File(getContext().getCacheDir(), OUT_FILE_NAME);
        JSArray transforms = new JSArray();
        int brokenLines = 0;
        boolean outputUnreadable;
        boolean outputExists;
        // Os.stat tells a missing file (ENOENT: no output, not unreadable) apart from any other
        // stat failure, such as a permission error, which is reported as unreadable.
        try {
            Os.stat(outFile.getPath());
            outputExists = true;
            outputUnreadable = false;
        } catch (ErrnoException e) {
            outputExists = false;
            // ausente no es ilegible; cualquier otro error de stat sí
            outputUnreadable = e.errno != OsConstants.ENOENT;
        }
        if (outputExists) {
            // Preset to true so that any exception while opening or reading leaves it true; only
            // finishing the loop clears it. For example, the lines "{...}", "" and "garbage" give
            // one transform, brokenLines=1 and outputUnreadable=false.
            outputUnreadable = true;
            try (BufferedReader reader = new BufferedReader(new FileReader(outFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().isEmpty()) continue;
                    try {
                        transforms.put(new JSObject(line));
                    } catch (Exception lineError) {
                        brokenLines++;
                    }
                }
                outputUnreadable = false;
            } catch (Exception readError) {
                // ya sabemos que hubo salida, pero no pudimos interpretarla
            }
            // The output is deleted whether parsing succeeded or not, so the next close never
            // rereads it.
            outFile.delete();
        }
        JSObject data = new JSObject();
        data.put("transforms", transforms);
        data.put("brokenLines", brokenLines);
        data.put("outputUnreadable", outputUnreadable);
        // null when Godot produced no meta.json.
        data.put("overview", GodotOverviewExport.collect(getContext().getCacheDir()));
        return data;
    }

    private void launchGodotOnMainThread(PluginCall call, Intent intent) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("no se pudo abrir el area 3D: Activity no disponible");
            return;
        }

        // The cover and the system bars can only be touched on the UI thread. If showing the cover
        // throws, the bar colors may already have changed, so they are restored before rejecting.
        activity.runOnUiThread(() -> {
            View cover;
            try {
                cover = showGodotLaunchCoverOnMainThread();
            } catch (Exception coverError) {
                restoreSystemBarColorsOnMainThread();
                call.reject("no se pudo abrir el area 3D", coverError);
                return;
            }
            // null here means the activity went away before a cover could be created.
            if (cover == null) {
                call.reject("no se pudo abrir el area 3D: cover no disponible");
                return;
            }

            // Starts the activity only after the cover is on screen. onDraw calls schedule(true),
            // and a 250 ms fallback calls schedule(false), which polls every 16 ms until the cover
            // is shown, attached to a window and non-zero in size. The scheduled flag makes sure
            // the launch or the rejection happens once, whichever trigger fires first.
            class LaunchAfterCoverDraw implements ViewTreeObserver.OnDrawListener {

                private boolean scheduled;

                private void schedule(boolean requestDraw) {
                    if (scheduled) return;
                    // A detached cover can never draw, so the call is rejected instead of waiting
                    // forever.
                    if (cover.getParent() == null) {
                        scheduled = true;
                        removeGodotLaunchCoverOnMainThread();
                        call.reject("no se pudo abrir el area 3D: cover no visible");
                        return;
                    }
                    if (!requestDraw && (
                        !cover.isShown() ||
                            cover.getWindowToken() == null ||
                            cover.getWidth() == 0 ||
                            cover.getHeight() == 0
                    )) {
                        cover.postDelayed(() -> schedule(false), 16);
                        return;
                    }

                    scheduled = true;
                    // Runs on the next animation frame, after the current draw pass. It checks
                    // attachment again because the cover may have been removed in the meantime.
                    cover.postOnAnimation(() -> {
                        if (cover.getParent() == null) {
                            removeGodotLaunchCoverOnMainThread();
                            call.reject("no se pudo abrir el area 3D: cover no visible");
                            return;
                        }
                        ViewTreeObserver observer = cover.getViewTreeObserver();
                        if (observer.isAlive()) {
                            // Later draws would otherwise keep calling schedule. That is harmless
                            // because of the flag, but it is wasted work.
                            observer.removeOnDrawListener(this);
                        }
                        try {
                            startActivityForResult(call, intent, "handleGodotClose");
                            // Together with FLAG_ACTIVITY_NO_ANIMATION, this suppresses the window
                            // transition so the cover color shows straight through to Godot.
                            activity.overridePendingTransition(0, 0);
                        } catch (Exception launchError) {
                            removeGodotLaunchCoverOnMainThread();
                            call.reject("no se pudo abrir el area 3D", launchError);
                        }
                    });
                }

                @Override
                public void onDraw() {
                    schedule(true);
                }
            }

            LaunchAfterCoverDraw launcher = new LaunchAfterCoverDraw();
            // The listener is registered before invalidate, so the forced redraw reaches onDraw.
            cover.getViewTreeObserver().addOnDrawListener(launcher);
            cover.postDelayed(() -> launcher.schedule(false), 250);
            cover.invalidate();
        });
    }

    private View showGodotLaunchCoverOnMainThread() {
        // Returning the existing cover keeps repeated opens from stacking covers or overwriting
        // the saved bar colors with the transition color.
        if (godotLaunchCover != null || getActivity() == null) {
            return godotLaunchCover;
        }

        View cover = new View(getActivity());
        cover.setBackgroundColor(GODOT_TRANSITION_BACKGROUND);
        // Clickable and focusable so touches and focus don't reach the views underneath while the
        // cover is up.
        cover.setClickable(true);
        cover.setFocusable(true);
        cover.setElevation(10_000f);

        // The current colors must be saved before they are overwritten, since the restore puts
        // back exactly these values.
        previousStatusBarColor = getActivity().getWindow().getStatusBarColor();
        previousNavigationBarColor = getActivity().getWindow().getNavigationBarColor();
        previousSystemBarColorsSaved = true;
        getActivity().getWindow().setStatusBarColor(GODOT_TRANSITION_BACKGROUND);
        getActivity().getWindow().setNavigationBarColor(GODOT_TRANSITION_BACKGROUND);

        getActivity().addContentView(
            cover,
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );
        godotLaunchCover = cover;
        return cover;
    }

    private void removeGodotLaunchCover() {
        Activity activity = getActivity();
        if (activity == null) {
            godotLaunchCover = null;
            return;
        }
        // May be called from a background thread; view removal is moved to the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(this::removeGodotLaunchCoverOnMainThread);
            return;
        }
        removeGodotLaunchCoverOnMainThread();
    }

    private void removeGodotLaunchCoverOnMainThread() {
        // Reading and clearing the field first makes a second removal a no-op, so the colors are
        // restored once.
        View cover = godotLaunchCover;
        godotLaunchCover = null;
        if (cover == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) cover.getParent();
        if (parent != null) {
            parent.removeView(cover);
        }
        restoreSystemBarColorsOnMainThread();
    }

    private void restoreSystemBarColorsOnMainThread() {
        Activity activity = getActivity();
        // With no activity, the state is cleared so saved colors are never applied to a later
        // activity. With an activity but nothing saved, nothing happens.
        if (activity == null || !previousSystemBarColorsSaved) {
            if (activity == null) {
                godotLaunchCover = null;
                previousSystemBarColorsSaved = false;
            }
            return;
        }
        activity.getWindow().setStatusBarColor(previousStatusBarColor);
        activity.getWindow().setNavigationBarColor(previousNavigationBarColor);
        previousSystemBarColorsSaved = false;
    }

}
