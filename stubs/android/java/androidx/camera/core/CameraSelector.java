package androidx.camera.core;

/** Stand-in for CameraX's camera choice (the camera is a device: see ProcessCameraProvider). */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {}
}
