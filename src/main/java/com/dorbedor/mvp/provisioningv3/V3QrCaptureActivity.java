/*
 * A full-screen camera activity that scans for a QR code and returns its raw text to the caller.
 * onCreate presets a cancelled result that carries the caller's capture id, asks for camera
 * permission if needed, and startCamera binds a preview and a frame analyzer to this activity's
 * lifecycle once the camera provider is ready. Frames go through ML Kit on one background thread;
 * the first QR code with raw text becomes the OK result, along with the capture id, and the
 * activity finishes. A denial or a bind failure just finishes, leaving the preset cancelled
 * result.
 */
package com.dorbedor.mvp.provisioningv3;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class V3QrCaptureActivity extends ComponentActivity {
    /**
     * Result extra that holds the scanned text.
     */
    static final String EXTRA_PAYLOAD = "payload";
    static final String EXTRA_SESSION_ID = "sessionId";
    /**
     * The caller's capture id is copied back unchanged into both cancelled and OK results, so the
     * caller can match each result to its launch.
     */
    static final String EXTRA_CAPTURE_ID = "captureId";
    /**
     * Request code matched in onRequestPermissionsResult to recognise this permission request.
     */
    private static final int CAMERA_PERMISSION = 72;
    /**
     * A single thread, so frames are analysed one at a time.
     */
    private final ExecutorService analyzer = Executors.newSingleThreadExecutor();
    /**
     * Set once in complete; scan then skips and closes every later frame.
     */
    private boolean completed;
    /**
     * Null until bind succeeds, which is why onDestroy checks for null.
     */
    private BarcodeScanner scanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent cancelled = new Intent();
        // A caller that passes no capture id gets -1 back.
        cancelled.putExtra(EXTRA_CAPTURE_ID, getIntent().getLongExtra(EXTRA_CAPTURE_ID, -1L));
        // Preset so that every finish before a successful scan, including the back button, reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED, cancelled);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION);
        } else startCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grant array, which happens when the permission request is interrupted, counts
        // as a denial, as does any other request code.
        if (requestCode != CAMERA_PERMISSION || grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }
        startCamera();
    }

    private void startCamera() {
        PreviewView preview = new PreviewView(this);
        setContentView(preview, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main thread because CameraX requires bindToLifecycle to be
        // called there.
        future.addListener(() -> bind(future, preview), ContextCompat.getMainExecutor(this));
    }

    private void bind(ListenableFuture<ProcessCameraProvider> future, PreviewView preview) {
        try {
            ProcessCameraProvider provider = future.get();
            Preview previewUseCase = new Preview.Builder().build();
            previewUseCase.setSurfaceProvider(preview.getSurfaceProvider());
            ImageAnalysis analysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();
            scanner = BarcodeScanning.getClient();
            analysis.setAnalyzer(analyzer, image -> scan(scanner, image));
            // Removes any earlier bindings so that a repeated bind does not conflict with use
            // cases already bound.
            provider.unbindAll();
            // Binding to this activity's lifecycle stops the camera when the activity is
            // destroyed.
            provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, previewUseCase, analysis);
        } catch (Exception exception) {
            // A provider or bind failure finishes with the preset cancelled result.
            finish();
        }
    }

    private void scan(BarcodeScanner scanner, ImageProxy image) {
        if (completed || image.getImage() == null) {
            // Every ImageProxy must be closed, or CameraX stops delivering frames to the analyzer.
            image.close();
            return;
        }
        // Passing the rotation lets ML Kit read codes whatever the device orientation.
        scanner.process(InputImage.fromMediaImage(image.getImage(), image.getImageInfo().getRotationDegrees()))
            .addOnSuccessListener(barcodes -> {
                // Only the first QR code in a frame that has non-null raw text is used; other
                // barcode formats are skipped.
                for (Barcode barcode : barcodes) {
                    if (barcode.getFormat() == Barcode.FORMAT_QR_CODE && barcode.getRawValue() != null) {
                        complete(barcode.getRawValue());
                        break;
                    }
                }
            })
            .addOnCompleteListener(task -> image.close());
    }

    /**
     * Runs from the ML Kit success listener, on the main thread by default; the guard keeps a
     * second frame that finishes later from overwriting the result.
     */
    private void complete(String payload) {
        if (completed) return;
        completed = true;
        Intent result = new Intent();
        result.putExtra(EXTRA_PAYLOAD, payload);
        result.putExtra(EXTRA_CAPTURE_ID, getIntent().getLongExtra(EXTRA_CAPTURE_ID, -1L));
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the analysis thread and releases the scanner, so no frame work outlives the
        // activity.
        analyzer.shutdownNow();
        if (scanner != null) scanner.close();
        super.onDestroy();
    }
}
