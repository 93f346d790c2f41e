/*
 * Checks that both QR capture activities, when the camera permission is denied, finish as canceled
 * and say so in their result. It also provides the camera helpers that ProvisioningV3PluginTest
 * uses. cameraSees renders text as a QR image in a temporary PNG and publishes its path in the
 * system property dorbedor.camera.scene. camera grants or denies CAMERA for the application, and
 * deny answers an activity's last permission request with a denial.
 */
package com.dorbedor.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dorbedor.mvp.lansync.android.LanQrActivity;
import com.dorbedor.mvp.provisioningv3.V3QrCaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class QrCaptureActivitiesTest {

    /** Puts a picture of a QR code with the text in front of the camera stand-in. */
    static void cameraSees(String text) throws Exception {
        // Set modules become black pixels and unset ones white, in plain RGB with no alpha.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 320);
        BufferedImage picture = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) picture.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
        }
        // Each call writes a new temporary file and overwrites the property, so the last call
        // decides what the next capture sees.
        File scene = File.createTempFile("scene", ".png");
        ImageIO.write(picture, "png", scene);
        System.setProperty("dorbedor.camera.scene", scene.getPath());
    }

    static void camera(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        }
    }

    static void deny(Activity activity) {
        // The activity must already have asked for a permission, as it has after setup() in these
        // tests, or asked is null; one denial is sent, which fits a request for a single
        // permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void lanQrActivityReportsADeniedCamera() {
        camera(false);
        Activity activity = Robolectric.buildActivity(LanQrActivity.class).setup().get();
        deny(activity);
        // LanQrActivity finishes with RESULT_CANCELED and an "error" extra of CAMERA_DENIED.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("CAMERA_DENIED", shadowOf(activity).getResultIntent().getStringExtra("error"));
    }

    @Test
    public void v3QrCaptureActivityReturnsItsCaptureIdWhenTheCameraIsDenied() {
        camera(false);
        // The capture id 8 goes in with the starting intent and must come back unchanged in the
        // canceled result, so the caller can match the result to its capture; -1 only marks a
        // missing extra.
        Activity denied = Robolectric.buildActivity(V3QrCaptureActivity.class, new Intent().putExtra("captureId", 8L)).setup().get();
        deny(denied);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
        assertEquals(8L, shadowOf(denied).getResultIntent().getLongExtra("captureId", -1));
    }
}
