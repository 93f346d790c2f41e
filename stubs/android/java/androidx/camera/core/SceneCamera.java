/*
 * Unlike a real CameraX camera, it feeds the bound analysis frames made from one still picture.
 * The luma is computed once with 299/587/114 weights, both chroma planes share one array filled
 * with 128, and the rotation is always 0. Image.close does nothing here, so only closing the
 * ImageProxy lets the next frame come.
 */
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

/**
 * Stand-in for the back camera (a device): it films the picture file that the setting
 * {@code dorbedor.camera.scene} names, the scene in front of the lens, and hands each frame to the
 * bound analysis as a YUV_420_888 image, one frame at a time (the latest only) every 100 ms.
 */
public final class SceneCamera {
    public static final String SCENE_PROPERTY = "dorbedor.camera.scene";
    private static final long FRAME_INTERVAL_MS = 100;

    private final ImageAnalysis analysis;
    private final AtomicBoolean running = new AtomicBoolean(true);

    public SceneCamera(ImageAnalysis analysis) throws IOException {
        this.analysis = analysis;
        String scene = System.getProperty(SCENE_PROPERTY);
        if (scene == null) throw new IOException("no camera: " + SCENE_PROPERTY + " is not set");
        BufferedImage picture = ImageIO.read(new File(scene));
        if (picture == null) throw new IOException("unreadable scene: " + scene);
        Thread filming = new Thread(() -> film(picture), "scene-camera");
        filming.setDaemon(true);
        filming.start();
    }

    public void stop() {
        running.set(false);
    }

    private void film(BufferedImage picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = picture.getRGB(x, y);
                int value = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                luminance[y * width + x] = (byte) value;
            }
        }
        byte[] chroma = new byte[((width + 1) / 2) * ((height + 1) / 2)];
        Arrays.fill(chroma, (byte) 128);
        while (running.get()) {
            AtomicBoolean closed = new AtomicBoolean();
            analysis.deliver(frame(width, height, luminance, chroma, closed));
            // Keep only the latest: the next frame waits until this one is closed.
            while (running.get() && !closed.get()) pause(5);
            pause(FRAME_INTERVAL_MS);
        }
    }

    private static ImageProxy frame(int width, int height, byte[] y, byte[] chroma, AtomicBoolean closed) {
        Image image = new Image() {
            private final Plane[] planes = {plane(y, width), plane(chroma, (width + 1) / 2), plane(chroma, (width + 1) / 2)};

            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return System.nanoTime(); }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
        return new ImageProxy() {
            @Override public Image getImage() { return image; }
            @Override public ImageInfo getImageInfo() { return () -> 0; }
            @Override public void close() { closed.set(true); }
        };
    }

    private static Image.Plane plane(byte[] bytes, int rowStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes).asReadOnlyBuffer(); }
        };
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
