/*
 * Downloads one model variant into a per-variant part file, resuming from the bytes already on
 * disk when the server allows it, then checks size and SHA-256 before asking Storage to install
 * it. download takes a process-wide flag, checks Control and the PreflightGate, then attempt works
 * out the offset from the part file and its stored validator and sends Range with If-Range.
 * decideAppend interprets the status, writeBody streams the body, and verifyAndInstall finishes
 * the job. Network, storage, preflight, progress and pause or cancel control are all injected
 * interfaces. Every failure surfaces as DownloadException with one of the ERR_ codes, and many of
 * them discard the partial through Storage first.
 */
package com.dorbedor.mvp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Descarga reanudable de un artefacto: el `part` existente da el offset, que
 * se pide con `Range` + `If-Range` (ETag o Last-Modified). Antes de instalar
 * se comprueban el tamaño y el SHA-256 del archivo completo.
 */
final class ModelDownloader {
  /**
   * Matches text such as bytes 1000-4999/5000, where the total may be * for unknown; only the
   * first position and the total are used.
   */
  private static final Pattern CONTENT_RANGE =
    Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)", Pattern.CASE_INSENSITIVE);
  private static final int CHUNK = 65536;

  // Cerradura global: una sola descarga a la vez; la re-entrancia falla con `BUSY`.
  private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean(false);

  private final Storage storage;
  private final Http http;
  private final PreflightGate gate;
  private final ProgressListener progress;
  private final Control control;

  /**
   * Supplies a Control that always answers CONTINUE.
   */
  ModelDownloader(Http http, Storage storage, PreflightGate gate, ProgressListener progress) {
    this(http, storage, gate, progress, () -> ControlAction.CONTINUE);
  }

  ModelDownloader(
    Http http,
    Storage storage,
    PreflightGate gate,
    ProgressListener progress,
    Control control
  ) {
    this.http = http;
    this.storage = storage;
    this.gate = gate;
    this.progress = progress;
    this.control = control;
  }

  File download(Spec spec) throws DownloadException {
    // A concurrent call fails at once with BUSY instead of waiting. The finally below clears the
    // flag on every exit, including exceptions.
    if (!IN_FLIGHT.compareAndSet(false, true))
      throw new DownloadException(ERR_BUSY, "ya hay una descarga en vuelo");
    try {
      // A pending CANCEL discards the partial before preflight or any network work; a PAUSE stops
      // with the partial kept.
      checkControl(spec.variantId);
      requirePreflight(spec.variantId);
      return attempt(spec);
    } finally {
      IN_FLIGHT.set(false);
    }
  }

  private void requirePreflight(String variantId) throws DownloadException {
    String failing;
    try {
      // A null result means the download may go ahead; a RuntimeException from the gate is also
      // treated as blocked.
      failing = gate.blockingRequirement(variantId);
    } catch (RuntimeException error) {
      throw new DownloadException(ERR_PREFLIGHT_BLOCKED, "preflight no evaluable: " + error.getMessage());
    }
    if (failing != null)
      throw new DownloadException(ERR_PREFLIGHT_BLOCKED, "requisito incumplido: " + failing);
  }

  private File attempt(Spec spec) throws DownloadException {
    File part = storage.partFile(spec.variantId);
    // The length of the existing part file is the resume offset.
    long offset = part.isFile() ? part.length() : 0;
    // A part longer than the manifest size cannot be a prefix of the artifact, so it is dropped
    // and the download restarts at zero.
    if (offset > spec.sizeBytes) {
      discard(spec.variantId);
      offset = 0;
    } else if (offset == spec.sizeBytes && offset > 0) {
      return verifyAndInstall(spec, part, offset);
    }

    // Without a stored validator If-Range cannot be sent, so the partial is thrown away and the
    // download restarts.
    String validator = offset > 0 ? storage.readValidator(spec.variantId) : null;
    if (offset > 0 && validator == null) {
      discard(spec.variantId);
      offset = 0;
    }

    Map<String, String> headers = new LinkedHashMap<>();
    // For example, a part of 10485760 bytes sends Range bytes=10485760- together with the stored
    // ETag or Last-Modified.
    if (offset > 0) {
      headers.put("Range", "bytes=" + offset + "-");
      headers.put("If-Range", validator);
    }

    Response response;
    try {
      response = http.open(spec.url, headers);
    } catch (IOException error) {
      // The partial and its validator are kept, so a later call can still resume.
      throw new DownloadException(ERR_DOWNLOAD_FAILED, "no se pudo abrir el artefacto");
    }
    boolean append;
    // Until writeBody takes the body, any failure closes the response here.
    try {
      append = decideAppend(spec, response, offset, validator);
      // ETag is preferred over Last-Modified and is stored before the body is written, so the
      // validator always describes the response now being saved.
      String tag = response.header("ETag") != null ? response.header("ETag") : response.header("Last-Modified");
      if (tag != null) storage.writeValidator(spec.variantId, tag);
    } catch (DownloadException | RuntimeException error) {
      close(response);
      throw error;
    }
    // A 200 rewrites the file from the start: the stream below opens with append false, which
    // truncates.
    long start = append ? offset : 0;

    long written = writeBody(spec, response, part, append, start);
    return verifyAndInstall(spec, part, written);
  }

  /**
   * A 206 is accepted only if Content-Range parses, starts at the requested offset, has a total
   * matching the manifest size or *, and carries no changed validator. For example, offset 1000
   * with bytes 1000-4999/5000 and sizeBytes 5000 appends. A 200 discards and restarts, a 416
   * discards and fails, and any other status fails with the partial kept.
   */
  private boolean decideAppend(Spec spec, Response response, long offset, String validator)
    throws DownloadException {
    if (response.status == 206) {
      String header = response.header("Content-Range");
      if (header == null) {
        discard(spec.variantId);
        throw new DownloadException(ERR_DOWNLOAD_FAILED, "206 sin Content-Range");
      }
      Matcher m = CONTENT_RANGE.matcher(header.trim());
      if (!m.matches()) {
        discard(spec.variantId);
        throw new DownloadException(ERR_DOWNLOAD_FAILED, "Content-Range ilegible: " + header);
      }
      long first = Long.parseLong(m.group(1));
      String total = m.group(3);
      if (first != offset) {
        discard(spec.variantId);
        throw new DownloadException(
          ERR_DOWNLOAD_FAILED,
          "Content-Range empieza en " + first + " y se pidió desde " + offset
        );
      }
      if (!"*".equals(total) && Long.parseLong(total) != spec.sizeBytes) {
        discard(spec.variantId);
        throw new DownloadException(
          ERR_DOWNLOAD_FAILED,
          "el total del Content-Range (" + total + ") no es el del manifiesto " + spec.sizeBytes
        );
      }
      // Reads ETag if present, otherwise Last-Modified; the comparison is skipped when either side
      // is missing.
      String now = response.header(response.header("ETag") != null ? "ETag" : "Last-Modified");
      if (validator != null && now != null && !validator.equals(now)) {
        discard(spec.variantId);
        throw new DownloadException(ERR_DOWNLOAD_FAILED, "el validador cambio durante la respuesta parcial");
      }
      return true;
    }
    if (response.status == 200) {
      // El servidor ignoró el Range: se descarga el artefacto completo y el
      // parcial previo se descarta.
      discard(spec.variantId);
      return false;
    }
    if (response.status == 416) {
      discard(spec.variantId);
      throw new DownloadException(ERR_DOWNLOAD_FAILED, "416: el rango pedido no es satisfacible");
    }
    throw new DownloadException(ERR_DOWNLOAD_FAILED, "HTTP " + response.status);
  }

  private long writeBody(Spec spec, Response response, File part, boolean append, long start)
    throws DownloadException {
    // The count starts at the resume offset, so progress and the size limit both refer to bytes in
    // the whole file.
    long written = start;
    byte[] buffer = new byte[CHUNK];
    try (InputStream in = response.body; FileOutputStream out = new FileOutputStream(part, append)) {
      int read;
      while ((read = in.read(buffer)) > 0) {
        // Checked before each chunk is written: PAUSE keeps the bytes already on disk for a later
        // resume, and CANCEL discards them.
        checkControl(spec.variantId);
        // For example, with sizeBytes 5000, written 4096 and read 8192, this writes 904 bytes,
        // then discards the part and fails with VERIFY_FAILED.
        if (written + read > spec.sizeBytes) {
          out.write(buffer, 0, (int) (spec.sizeBytes - written));
          out.close();
          discard(spec.variantId);
          throw new DownloadException(
            ERR_VERIFY_FAILED,
            "el servidor mandó más de los " + spec.sizeBytes + " bytes del manifiesto"
          );
        }
        out.write(buffer, 0, read);
        written += read;
        if (progress != null) progress.onProgress(spec.variantId, written, spec.sizeBytes);
      }
    } catch (IOException error) {
      throw new DownloadException(ERR_DOWNLOAD_FAILED, "descarga interrumpida: " + error.getMessage());
    }
    return written;
  }

  /**
   * A short file fails as DOWNLOAD_FAILED without a discard, so it stays resumable. Any other size
   * mismatch, or a wrong hash, discards it.
   */
  private File verifyAndInstall(Spec spec, File part, long expected) throws DownloadException {
    if (part.length() < spec.sizeBytes)
      throw new DownloadException(
        ERR_DOWNLOAD_FAILED,
        "incompleto: " + part.length() + " de " + spec.sizeBytes + " bytes"
      );
    if (part.length() != spec.sizeBytes || expected != spec.sizeBytes) {
      discard(spec.variantId);
      throw new DownloadException(
        ERR_VERIFY_FAILED,
        "tamaño " + part.length() + " distinto del declarado " + spec.sizeBytes
      );
    }
    if (progress != null) progress.onVerifying(spec.variantId, spec.sizeBytes);
    String digest = sha256Hex(part);
    // Case-insensitive, so a manifest hash in uppercase still matches the lowercase digest.
    if (!digest.equalsIgnoreCase(spec.sha256)) {
      discard(spec.variantId);
      throw new DownloadException(ERR_VERIFY_FAILED, "sha256 " + digest + " ≠ " + spec.sha256);
    }
    // A last check after hashing, so a cancel or pause that arrives during verification stops the
    // install.
    checkControl(spec.variantId);
    try {
      return storage.install(spec.variantId);
    } catch (RuntimeException error) {
      throw new DownloadException(ERR_INSTALL_FAILED, "no se pudo promover el artefacto");
    }
  }

  private void checkControl(String variantId) throws DownloadException {
    // A null control counts as CONTINUE.
    ControlAction action = control == null ? ControlAction.CONTINUE : control.action();
    if (action == ControlAction.PAUSE)
      throw new DownloadException(ERR_PAUSED, "descarga pausada");
    if (action == ControlAction.CANCEL) {
      discard(variantId);
      throw new DownloadException(ERR_CANCELLED, "descarga cancelada");
    }
  }

  /**
   * A failure here raises INSTALL_FAILED in place of whatever error was about to be thrown.
   */
  private void discard(String variantId) throws DownloadException {
    try {
      storage.discardPartial(variantId);
    } catch (RuntimeException error) {
      throw new DownloadException(ERR_INSTALL_FAILED, "no se pudo descartar el artefacto parcial");
    }
  }

  /**
   * Produces the same lowercase hex as ModelCrypto. Any failure, including a missing file, becomes
   * VERIFY_FAILED.
   */
  private static String sha256Hex(File file) throws DownloadException {
    try (FileInputStream in = new FileInputStream(file)) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[CHUNK];
      int read;
      while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
      StringBuilder out = new StringBuilder(64);
      for (byte b : digest.digest()) out.append(String.format(Locale.US, "%02x", b));
      return out.toString();
    } catch (Exception error) {
      throw new DownloadException(ERR_VERIFY_FAILED, "no se pudo hashear el artefacto: " + error.getMessage());
    }
  }

  private static void close(Response response) {
    try {
      if (response.body != null) response.body.close();
    } catch (IOException ignored) {
      // el error al cerrar el cuerpo se ignora
    }
  }

  static final String ERR_BUSY = "BUSY";
  static final String ERR_PREFLIGHT_BLOCKED = "PREFLIGHT_BLOCKED";
  static final String ERR_DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
  static final String ERR_VERIFY_FAILED = "VERIFY_FAILED";
  static final String ERR_INSTALL_FAILED = "INSTALL_FAILED";
  /**
   * The partial is kept.
   */
  static final String ERR_PAUSED = "PAUSED";
  /**
   * The partial is discarded.
   */
  static final String ERR_CANCELLED = "CANCELLED";

  interface ProgressListener {
    void onProgress(String variantId, long downloadedBytes, long totalBytes);

    /**
     * A no-op default, so a listener needs only onProgress.
     */
    default void onVerifying(String variantId, long totalBytes) {}
  }

  enum ControlAction {
    CONTINUE,
    PAUSE,
    CANCEL
  }

  interface Control {
    ControlAction action();
  }

  /** Datos del manifiesto para descargar una variante. */
  static final class Spec {
    final String variantId;
    final String url;
    /**
     * The exact length expected; both larger and smaller files are rejected.
     */
    final long sizeBytes;
    final String sha256;

    Spec(String variantId, String url, long sizeBytes, String sha256) {
      this.variantId = variantId;
      this.url = url;
      this.sizeBytes = sizeBytes;
      this.sha256 = sha256;
    }
  }

  interface PreflightGate {
    /** null si la descarga puede proceder; si no, el requisito fallido. */
    String blockingRequirement(String variantId);
  }

  /** Superficie HTTP mínima. */
  interface Http {
    /**
     * Receives an empty header map on a fresh download.
     */
    Response open(String url, Map<String, String> headers) throws IOException;
  }

  static final class Response {
    final int status;
    private final Map<String, String> headers;
    final InputStream body;

    Response(int status, Map<String, String> headers, InputStream body) {
      this.status = status;
      this.headers = headers;
      this.body = body;
    }

    /**
     * A linear, case-insensitive scan that returns the first match, or null if the header is
     * absent.
     */
    String header(String name) {
      for (Map.Entry<String, String> e : headers.entrySet())
        if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
      return null;
    }
  }

  interface Storage {
    /**
     * The file that collects bytes for the variant; its length on disk is the resume offset.
     */
    File partFile(String variantId);

    /**
     * Paired with readValidator to send If-Range on the next attempt.
     */
    void writeValidator(String variantId, String value);

    String readValidator(String variantId);

    void discardPartial(String variantId);

    /** Promueve el artefacto verificado. */
    File install(String variantId);
  }

  static final class DownloadException extends Exception {
    final String code;

    DownloadException(String code, String message) {
      super(message);
      this.code = code;
    }
  }
}
