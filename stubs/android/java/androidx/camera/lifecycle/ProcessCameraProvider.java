/*
 * Unlike CameraX, getInstance ignores its context and returns a future that is already complete.
 * bindToLifecycle ignores the selector, starts one scene camera for each ImageAnalysis case, skips
 * every other case, and returns nothing instead of a Camera.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.SceneCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for CameraX's process-wide camera provider: binding an analysis starts the scene
 * camera ({@link SceneCamera}), which stops on unbindAll or when the lifecycle is destroyed.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private final List<SceneCamera> cameras = new ArrayList<>();

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }
            @Override public boolean cancel(boolean mayInterrupt) { return false; }
            @Override public boolean isCancelled() { return false; }
            @Override public boolean isDone() { return true; }
            @Override public ProcessCameraProvider get() { return INSTANCE; }
            @Override public ProcessCameraProvider get(long timeout, TimeUnit unit) { return INSTANCE; }
        };
    }

    public synchronized void unbindAll() {
        for (SceneCamera camera : cameras) camera.stop();
        cameras.clear();
    }

    public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (!(useCase instanceof ImageAnalysis)) continue;
            SceneCamera camera;
            try {
                camera = new SceneCamera((ImageAnalysis) useCase);
            } catch (IOException e) {
                throw new IllegalStateException("camera unavailable", e);
            }
            cameras.add(camera);
            owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) camera.stop();
            });
        }
    }
}
