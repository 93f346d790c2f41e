/*
 * Exposes the LAN sync controller to JavaScript as the LanSync plugin. load builds the controller
 * over the Android environment, an emptied session folder under the cache directory and a shared
 * thread pool. Each plugin method forwards to the controller with a callback that resolves or
 * rejects its PluginCall through LanJs. Pairing first runs the QR activity, and progress during
 * send is throttled and emitted as 'progress' events. Page reloads, renderer death and plugin
 * destruction all cancel the running session, and nothing waits for the result of those cancels.
 */
package com.dorbedor.mvp.lansync.android;

import android.app.Activity;
import android.content.Intent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.dorbedor.mvp.lansync.core.LanController;
import com.dorbedor.mvp.lansync.core.LanController.Callback;
import com.dorbedor.mvp.lansync.core.LanResponses;
import com.dorbedor.mvp.lansync.core.LanSession;
import com.dorbedor.mvp.lansync.core.LanSyncException;
import com.dorbedor.mvp.lansync.core.SessionFolders;
import com.dorbedor.mvp.lansync.core.ThrottledProgress;

import java.io.File;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plugin Capacitor {@code LanSync}.
 *
 * <p>addListener('progress') con {@code {sent, total}}; todo rechazo lleva {@code reason}
 * cuando existe.
 */
@CapacitorPlugin(name = "LanSync")
public class LanSyncPlugin extends Plugin {

  /**
   * Interval in milliseconds handed to ThrottledProgress for each send.
   */
  private static final long PROGRESS_INTERVAL_MS = 100;

  /**
   * Callback for cancellations with no caller waiting; its success and failure are both dropped.
   */
  private static final Callback<Void> IGNORE = new Callback<Void>() {
    @Override
    public void onSuccess(Void value) {}

    @Override
    public void onFailure(LanSyncException error) {}
  };

  private LanController controller;
  private ExecutorService executor;

  @Override
  public void load() {
    // The pool grows on demand and is shut down in handleOnDestroy.
    this.executor = Executors.newCachedThreadPool();
    SessionFolders folders = new SessionFolders(new File(getContext().getCacheDir(), "lan-sync"));
    // Cada arranque parte limpio: se borran las carpetas de sesiones anteriores.
    folders.removeAll();
    this.controller = new LanController(new AndroidEnvironment(this), folders, executor,
        new SecureRandom(), LanSession.Timing.production());

    // Recarga o muerte del renderer: cancelar la sesión en curso.
    getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public void onPageStarted(WebView webView) {
        controller.cancel(IGNORE);
      }

      @Override
      public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        controller.cancel(IGNORE);
        // Returning false leaves the renderer crash to Android's default handling, which ends the
        // app process.
        return false;
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    // The session is cancelled before the pool stops accepting new work.
    controller.cancel(IGNORE);
    executor.shutdown();
    super.handleOnDestroy();
  }

  // ---------------------------------------------------------------------------
  // Pairing
  // ---------------------------------------------------------------------------

  @PluginMethod
  public void scanAndPair(PluginCall call) {
    // la cámara vive en un activity efímero propio
    startActivityForResult(call, new Intent(getContext(), LanQrActivity.class), "onQrResult");
  }

  @ActivityCallback
  private void onQrResult(PluginCall call, ActivityResult result) {
    // A missing call, or one with callback id "-1", ends here without resolving or rejecting
    // anything.
    if (call == null || "-1".equals(call.getCallbackId())) {
      return;
    }
    Intent data = result.getData();
    if (result.getResultCode() != Activity.RESULT_OK || data == null) {
      // RESULT_CANCELED sin motivo = cancelación deliberada; con extra, fue un problema del
      // terminal (permiso negado, cámara caída) y NO debe etiquetarse como cancelado.
      LanJs.reject(call, new LanSyncException(noQrCode(data), "no se leyó ningún QR"));
      return;
    }
    // Domain parameters are read from the original scanAndPair call; a missing key gives null.
    LanController.Domains domains = new LanController.Domains(
        call.getInt("areasSchema"), call.getString("areasUserId"),
        call.getInt("nodocropSchema"), call.getString("nodocropLib"));
    controller.pair(data.getStringExtra(LanQrActivity.EXTRA_PAYLOAD), domains,
        new Callback<LanController.Started>() {
          @Override
          public void onSuccess(LanController.Started value) {
            call.resolve(LanJs.started(value));
          }

          @Override
          public void onFailure(LanSyncException error) {
            LanJs.reject(call, error);
          }
        });
  }

  /**
   * Only the two camera codes pass through unchanged. A null intent, a missing extra or any other
   * string becomes CANCELLED_LOCALLY: an extra CAMERA_DENIED rejects with CAMERA_DENIED, while a
   * back press with no intent rejects with CANCELLED_LOCALLY.
   */
  private static String noQrCode(Intent data) {
    String code = data == null ? null : data.getStringExtra(LanQrActivity.EXTRA_ERROR);
    return LanSyncException.CAMERA_DENIED.equals(code) || LanSyncException.CAMERA_UNAVAILABLE.equals(code)
        ? code : LanSyncException.CANCELLED_LOCALLY;
  }

  @PluginMethod
  public void awaitAccepted(PluginCall call) {
    // Resolves as {state} with the state string that the controller reports.
    controller.awaitAccepted(new Callback<String>() {
      @Override
      public void onSuccess(String value) {
        call.resolve(LanJs.accepted(value));
      }

      @Override
      public void onFailure(LanSyncException error) {
        LanJs.reject(call, error);
      }
    });
  }

  // ---------------------------------------------------------------------------
  // Envío
  // ---------------------------------------------------------------------------

  @PluginMethod
  public void send(final PluginCall call) {
    // Each send gets a fresh throttle configured with PROGRESS_INTERVAL_MS; reports that pass it
    // are posted to the bridge thread before notifyListeners runs.
    ThrottledProgress throttled = new ThrottledProgress(new ThrottledProgress.Sink() {
      @Override
      public void onProgress(final int sent, final int total) {
        getBridge().execute(new Runnable() {
          @Override
          public void run() {
            notifyListeners("progress", LanJs.progress(sent, total));
          }
        });
      }
    }, ThrottledProgress.SYSTEM, PROGRESS_INTERVAL_MS);

    // The session id is the one that scanAndPair resolved as "session".
    controller.send(call.getString("session"), throttled, new Callback<LanController.Sent>() {
      @Override
      public void onSuccess(final LanController.Sent value) {
        // Resolution is also posted to the bridge thread, so the result and the progress events
        // reach JavaScript from the same thread.
        getBridge().execute(new Runnable() {
          @Override
          public void run() {
            call.resolve(LanJs.sent(value));
          }
        });
      }

      @Override
      public void onFailure(final LanSyncException error) {
        // el rechazo se entrega en el hilo del bridge
        getBridge().execute(new Runnable() {
          @Override
          public void run() {
            LanJs.reject(call, error);
          }
        });
      }
    });
  }

  @PluginMethod
  public void awaitOutcome(PluginCall call) {
    // Resolves with the final state, plus a reason when the core supplies one.
    controller.awaitOutcome(new Callback<LanResponses.Result>() {
      @Override
      public void onSuccess(LanResponses.Result value) {
        call.resolve(LanJs.outcome(value));
      }

      @Override
      public void onFailure(LanSyncException error) {
        LanJs.reject(call, error);
      }
    });
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    // Unlike the internal cancels, this one reports back to JavaScript, resolving with an empty
    // object.
    controller.cancel(new Callback<Void>() {
      @Override
      public void onSuccess(Void value) {
        call.resolve(new JSObject());
      }

      @Override
      public void onFailure(LanSyncException error) {
        LanJs.reject(call, error);
      }
    });
  }
}
