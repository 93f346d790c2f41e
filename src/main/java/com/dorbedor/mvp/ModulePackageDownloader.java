package com.dorbedor.mvp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Descarga el Package de un modulo y lo instala. Todo I/O y trafico entran por interfaces
 * delgadas ({@link Http}, {@link Storage}) que el plugin conecta a su stack.
 *
 * <p>El orden es estricto:
 * <ol>
 *   <li>Stream al archivo de descarga con tope de bytes DURO: un Package que sirva mas bytes
 *       que el `sizeBytes` del manifiesto se corta en el tope y se descarta.</li>
 *   <li>Size exacto + sha256 (ModuleCrypto) contra el manifiesto.</li>
 *   <li>Install via {@link Storage} con limites derivados del tamano.</li>
 * </ol>
 * Cualquier fallo descarta la pieza parcial. Una instalacion por modulo a la vez.
 */
final class ModulePackageDownloader {
  /**
   * Read buffer size. Cancellation and progress happen once for each chunk of up to this many
   * bytes.
   */
  private static final int CHUNK = 64 * 1024;

  /**
   * These codes reach the plugin unchanged. The plugin remaps only CANCELLED.
   */
  static final String ERR_DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
  static final String ERR_VERIFY_FAILED = "VERIFY_FAILED";
  static final String ERR_INSTALL_FAILED = "INSTALL_FAILED";
  static final String ERR_CANCELLED = "CANCELLED";
  static final String ERR_BUSY = "BUSY";

  /** Transporte hostil. status != 200 cuenta como fallo de descarga. */
  interface Http {
    Response open(String url) throws IOException;
  }

  interface Storage {
    File downloadFile(String moduleSlug);

    File install(
        ModuleStore.InstallDescriptor descriptor,
        File packageFile,
        ModulePackageArchive.Limits limits)
        throws IOException;

    void discardPartial(String moduleSlug);
  }

  interface ProgressListener {
    void onProgress(String moduleSlug, long downloadedBytes, long totalBytes);
  }

  enum ControlAction {
    CONTINUE,
    CANCEL
  }

  /** Permite al plugin cancelar la descarga en fronteras de chunk. */
  interface Control {
    ControlAction action();
  }

  static final class Response {
    final int status;
    final InputStream body;

    Response(int status, InputStream body) {
      this.status = status;
      this.body = body;
    }
  }

  /** Lo que el Host declara instalar y contra lo que verifica la descarga. */
  static final class Spec {
    final String moduleSlug;
    final String channel;
    final String entryPoint;
    final String hostApiMin;
    final String hostApiMax;
    final String moduleSemver;
    final String url;
    final long sizeBytes;
    final String sha256;

    Spec(String moduleSlug, String url, long sizeBytes, String sha256) {
      this(moduleSlug, null, null, null, null, null, url, sizeBytes, sha256);
    }

    Spec(
        String moduleSlug,
        String channel,
        String entryPoint,
        String url,
        long sizeBytes,
        String sha256) {
      this(moduleSlug, channel, entryPoint, null, null, null, url, sizeBytes, sha256);
    }

    Spec(
        String moduleSlug,
        String channel,
        String entryPoint,
        String hostApiMin,
        String hostApiMax,
        String url,
        long sizeBytes,
        String sha256) {
      this(
          moduleSlug,
          channel,
          entryPoint,
          hostApiMin,
          hostApiMax,
          null,
          url,
          sizeBytes,
          sha256);
    }

    Spec(
        String moduleSlug,
        String channel,
        String entryPoint,
        String hostApiMin,
        String hostApiMax,
        String moduleSemver,
        String url,
        long sizeBytes,
        String sha256) {
      this.moduleSlug = moduleSlug;
      this.channel = channel;
      this.entryPoint = entryPoint;
      this.hostApiMin = hostApiMin;
      this.hostApiMax = hostApiMax;
      this.moduleSemver = moduleSemver;
      this.url = url;
      this.sizeBytes = sizeBytes;
      this.sha256 = sha256;
    }
  }

  static final class DownloadException extends Exception {
    final String code;

    DownloadException(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  // Guarda a nivel de proceso: la exclusion por modulo vale entre instancias, no por instancia.
  private static final Set<String> IN_FLIGHT =
      Collections.newSetFromMap(new ConcurrentHashMap<>());

  private static final Control ALWAYS_CONTINUE = () -> ControlAction.CONTINUE;

  private final Http http;
  private final Storage storage;
  private final ProgressListener progress;
  private final Control control;

  ModulePackageDownloader(Http http, Storage storage, ProgressListener progress) {
    this(http, storage, progress, ALWAYS_CONTINUE);
  }

  ModulePackageDownloader(
      Http http, Storage storage, ProgressListener progress, Control control) {
    this.http = http;
    this.storage = storage;
    this.progress = progress;
    this.control = control;
  }

  /**
   * Descarga, verifica e instala el Package del spec. Devuelve lo que devuelve el install del
   * Storage. Lanza DownloadException con el codigo que el plugin propaga.
   */
  File downloadAndInstall(Spec spec) throws DownloadException {
    // The BUSY throw sits outside the try. A rejected call therefore never frees the slot held by
    // the call already running, while every accepted call frees its slot in the finally, whatever
    // the outcome.
    if (!IN_FLIGHT.add(spec.moduleSlug)) {
      throw new DownloadException(ERR_BUSY,
          "ya hay una instalacion en curso para " + spec.moduleSlug);
    }
    try {
      // A cancel that comes in before any byte is fetched still discards leftovers and ends as
      // CANCELLED.
      checkControl(spec.moduleSlug);
      File packageFile = download(spec);
      return install(spec, packageFile);
    } finally {
      IN_FLIGHT.remove(spec.moduleSlug);
    }
  }

  private File download(Spec spec) throws DownloadException {
    File partial = storage.downloadFile(spec.moduleSlug);
    long copied;
    Response response;
    try {
      response = http.open(spec.url);
    } catch (IOException e) {
      throw new DownloadException(ERR_DOWNLOAD_FAILED, "no se pudo abrir el Package");
    }
    // Any status other than 200, other 2xx codes included, is a download failure. The body is
    // closed before throwing.
    if (response.status != 200) {
      close(response);
      throw new DownloadException(
          ERR_DOWNLOAD_FAILED, "HTTP " + response.status);
    }
    copied = writeBody(spec, response, partial);
    verify(spec, partial, copied);
    return partial;
  }

  private long writeBody(Spec spec, Response response, File partial) throws DownloadException {
    long copied = 0;
    try (InputStream in = response.body;
        FileOutputStream out = new FileOutputStream(partial, false)) {
      byte[] buffer = new byte[CHUNK];
      int read;
      while ((read = in.read(buffer)) > 0) {
        // Control is polled after each read and before that chunk is written. A cancel drops the
        // chunk just read and discards the file.
        checkControl(spec.moduleSlug);
        long next = copied + read;
        // Hard cap example: sizeBytes=100000 with 64 KiB chunks. The first read brings copied to
        // 65536. The second gives next=131072, so only 34464 bytes are written and the file is
        // discarded.
        if (next > spec.sizeBytes) {
          // The cast fits in an int because sizeBytes - copied < read <= CHUNK.
          out.write(buffer, 0, (int) (spec.sizeBytes - copied));
          out.close();
          discard(spec.moduleSlug);
          throw new DownloadException(ERR_VERIFY_FAILED, "el servidor mando mas de los "
                  + spec.sizeBytes + " bytes del manifiesto");
        }
        out.write(buffer, 0, read);
        copied = next;
        if (progress != null) {
          progress.onProgress(spec.moduleSlug, copied, spec.sizeBytes);
        }
      }
    } catch (IOException e) {
      discard(spec.moduleSlug);
      throw new DownloadException(ERR_DOWNLOAD_FAILED,
          "descarga interrumpida: " + e.getMessage());
    }
    return copied;
  }

  private void verify(Spec spec, File partial, long copied)
      throws DownloadException {
    // The file on disk and the byte count must both equal the manifest size.
    long actualSize = partial.length();
    // A short file counts as a download failure. Any other size mismatch counts as a verification
    // failure.
    if (actualSize < spec.sizeBytes) {
      discard(spec.moduleSlug);
      throw new DownloadException(ERR_DOWNLOAD_FAILED,
          "incompleto: " + actualSize + " de " + spec.sizeBytes + " bytes");
    }
    if (actualSize != spec.sizeBytes || copied != spec.sizeBytes) {
      discard(spec.moduleSlug);
      throw new DownloadException(ERR_VERIFY_FAILED,
          "tamano " + actualSize + " distinto del declarado " + spec.sizeBytes);
    }
    String actualHash;
    try {
      actualHash = ModuleCrypto.sha256File(partial);
    } catch (IOException e) {
      discard(spec.moduleSlug);
      throw new DownloadException(ERR_VERIFY_FAILED,
          "no se pudo hashear el Package");
    }
    // Hex case is ignored. A null manifest hash never matches.
    if (!actualHash.equalsIgnoreCase(spec.sha256)) {
      discard(spec.moduleSlug);
      throw new DownloadException(ERR_VERIFY_FAILED, "sha256 " + actualHash
              + " no coincide con " + spec.sha256);
    }
  }

  private File install(Spec spec, File packageFile) throws DownloadException {
    ModuleStore.InstallDescriptor descriptor = new ModuleStore.InstallDescriptor(
        spec.moduleSlug, spec.channel, spec.entryPoint, spec.hostApiMin,
        spec.hostApiMax, spec.moduleSemver, spec.sha256, spec.sizeBytes);
    // The extraction limits come from the declared size, which the downloaded file has just been
    // checked against.
    ModulePackageArchive.Limits limits =
        ModulePackageArchive.Limits.derivedFrom(spec.sizeBytes);
    File moduleDir;
    try {
      moduleDir = storage.install(descriptor, packageFile, limits);
    } catch (ModuleStore.StoreException e) {
      discard(spec.moduleSlug);
      throw new DownloadException(e.code, e.getMessage());
    } catch (IOException e) {
      discard(spec.moduleSlug);
      throw new DownloadException(ERR_INSTALL_FAILED,
          "no se pudo instalar el Package");
    }
    // The download file is removed only after install returns. A failed cleanup here cannot turn
    // the success into an error.
    discardBestEffort(spec.moduleSlug);
    return moduleDir;
  }

  private void checkControl(String moduleSlug) throws DownloadException {
    if (control.action() == ControlAction.CANCEL) {
      discard(moduleSlug);
      throw new DownloadException(ERR_CANCELLED, "instalacion cancelada");
    }
  }

  /**
   * A RuntimeException from Storage becomes INSTALL_FAILED and replaces the error that led to the
   * discard.
   */
  private void discard(String moduleSlug) throws DownloadException {
    try {
      storage.discardPartial(moduleSlug);
    } catch (RuntimeException e) {
      // Un descarte fallido no puede quedar silenciado en un camino de error.
      throw new DownloadException(ERR_INSTALL_FAILED,
          "no se pudo descartar el Package parcial");
    }
  }

  /**
   * Solo para el camino exitoso: una limpieza fallida no puede reportar error si la
   * instalacion ya quedo comprometida.
   */
  private void discardBestEffort(String moduleSlug) {
    try {
      storage.discardPartial(moduleSlug);
    } catch (RuntimeException ignored) {
      // El install ya quedo comprometido.
    }
  }

  /**
   * Close errors are swallowed because the caller is about to throw a download failure anyway.
   */
  private static void close(Response response) {
    try {
      if (response.body != null) {
        response.body.close();
      }
    } catch (IOException ignored) {
      // best effort
    }
  }
}
