package androidx.camera.core;

/** Stand-in for CameraX's use case base: what a camera binding feeds. */
public abstract class UseCase {
}
