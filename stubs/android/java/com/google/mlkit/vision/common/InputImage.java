package com.google.mlkit.vision.common;

import android.media.Image;

/**
 * Stand-in for ML Kit's input image: a camera frame. The stand-in's decoder finds QR codes in any
 * orientation, so the frame's rotation is not kept.
 */
public final class InputImage {
    private final Image image;

    private InputImage(Image image) {
        this.image = image;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image);
    }

    public Image getMediaImage() {
        return image;
    }
}
