package androidx.camera.core;

import android.media.Image;

/** Stand-in for CameraX's analysed frame. */
public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
