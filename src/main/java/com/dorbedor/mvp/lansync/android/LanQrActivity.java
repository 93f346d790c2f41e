/*
 * Runs a short-lived camera screen that scans for a QR code and returns its raw text as the
 * activity result. onCreate asks for camera permission if needed. startCamera then shows a
 * preview, and once the camera provider is ready, bind attaches that preview and an analyzer to
 * the back camera. Frames reach scan one at a time on a single background thread, and the first
 * decoded value ends the activity through complete. The completed flag is shared between that
 * thread and the main thread, and it stops frame processing after success or destruction.
 */
package com.dorbedor.mvp.lansync.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.dorbedor.mvp.lansync.core.LanSyncException;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Escaneo de QR con CameraX + ML Kit dentro de un activity efímero.
 *
 * <p>Resultado: {@link #EXTRA_PAYLOAD} con el texto crudo del QR. Cancelar devuelve
 * RESULT_CANCELED (se mapea a CANCELLED_LOCALLY); una cámara inutilizable o un permiso negado
 * devuelven {@link #EXTRA_ERROR} con el código para que el plugin NO etiquete lo que fue un
 * problema del terminal como una cancelación deliberada del usuario.
 */
public class LanQrActivity extends ComponentActivity {

  static final String EXTRA_PAYLOAD = "payload";
  static final String EXTRA_ERROR = "error";
  /**
   * Request code checked in onRequestPermissionsResult; a result carrying any other code is
   * handled as a denial.
   */
  private static final int CAMERA_PERMISSION = 73;

  /**
   * Single thread: frames are analyzed in order, and the scanner.close queued in onDestroy runs
   * after any frame already queued here.
   */
  private final ExecutorService analyzer = Executors.newSingleThreadExecutor();
  private final BarcodeScanner scanner = BarcodeScanning.getClient(
      new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
  /**
   * Set on the main thread and read on the analyzer thread, hence volatile.
   */
  private volatile boolean completed;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The default result is a plain cancel with no error extra, so leaving the screen without
    // scanning reports a user cancellation.
    setResult(RESULT_CANCELED);
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA},
          CAMERA_PERMISSION);
      // The camera starts later, from onRequestPermissionsResult, and only if the permission was
      // granted.
      return;
    }
    startCamera();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // An empty grant array, as returned for an interrupted request, falls into the denial branch.
    if (requestCode == CAMERA_PERMISSION && grantResults.length == 1
        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      startCamera();
    } else {
      fail(LanSyncException.CAMERA_DENIED);
    }
  }

  private void fail(String reason) {
    // El motivo viaja dentro del propio resultado para que el plugin no lo tome por cancelación.
    setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, reason));
    finish();
  }

  private void startCamera() {
    final PreviewView preview = new PreviewView(this);
    setContentView(preview, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
    // The provider future completes asynchronously; bind runs on the main executor because CameraX
    // lifecycle binding must happen on the main thread.
    future.addListener(new Runnable() {
      @Override
      public void run() {
        bind(future, preview);
      }
    }, ContextCompat.getMainExecutor(this));
  }

  private void bind(ListenableFuture<ProcessCameraProvider> provider, PreviewView preview) {
    try {
      // get() does not block here because the listener runs after the future has completed; a
      // failed future throws and becomes CAMERA_UNAVAILABLE.
      ProcessCameraProvider cameraProvider = provider.get();
      Preview view = new Preview.Builder().build();
      view.setSurfaceProvider(preview.getSurfaceProvider());
      // KEEP_ONLY_LATEST drops frames that arrive while one is still being analyzed, so a slow
      // scan never builds a backlog.
      ImageAnalysis analysis = new ImageAnalysis.Builder()
          .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
      analysis.setAnalyzer(analyzer, new ImageAnalysis.Analyzer() {
        @Override
        public void analyze(ImageProxy image) {
          scan(image);
        }
      });
      // Clears any earlier binding before the preview and analysis use cases are attached to this
      // activity's lifecycle.
      cameraProvider.unbindAll();
      cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, view, analysis);
    } catch (Exception e) {
      fail(LanSyncException.CAMERA_UNAVAILABLE);
    }
  }

  private void scan(final ImageProxy image) {
    // Every frame must be closed or CameraX stops delivering new ones; frames arriving after
    // completion, or without an image, are closed at once.
    if (completed || image.getImage() == null) {
      image.close();
      return;
    }
    InputImage input = InputImage.fromMediaImage(image.getImage(),
        image.getImageInfo().getRotationDegrees());
    // Detection is asynchronous, so the frame is closed in the complete listener, which fires on
    // success and failure alike; a failed detection simply waits for the next frame.
    scanner.process(input)
        .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
          @Override
          public void onSuccess(List<Barcode> barcodes) {
            // The first barcode with a non-null raw value wins; the others in the same frame are
            // ignored.
            for (Barcode barcode : barcodes) {
              if (barcode.getRawValue() != null) {
                complete(barcode.getRawValue());
                return;
              }
            }
          }
        })
        .addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
          @Override
          public void onComplete(Task<List<Barcode>> ignored) {
            image.close();
          }
        });
  }

  private void complete(String payload) {
    // Guards against a second success from a frame that was already being processed when the first
    // one finished.
    if (completed) return;
    completed = true;
    Intent result = new Intent();
    result.putExtra(EXTRA_PAYLOAD, payload);
    setResult(RESULT_OK, result);
    finish();
  }

  @Override
  protected void onDestroy() {
    // Set first so frames still arriving are closed without being scanned.
    completed = true;
    // The close is queued behind pending frames on the analyzer thread; shutdown still lets that
    // queued task run before the thread ends.
    analyzer.execute(new Runnable() {
      @Override
      public void run() {
        scanner.close();
      }
    });
    analyzer.shutdown();
    super.onDestroy();
  }
}
