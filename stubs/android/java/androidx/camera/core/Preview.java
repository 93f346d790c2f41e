package androidx.camera.core;

/** Stand-in for CameraX's preview use case; drawing the preview is the host's part. */
public final class Preview extends UseCase {
    public interface SurfaceProvider {
    }

    private Preview() {}

    /** The host draws no preview, so the surface is not used. */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
