/*
 * Samples the device's available RAM for the web side of a Capacitor app. Each sample reads the
 * ActivityManager figure, then the MemAvailable line of /proc/meminfo, then the ActivityManager
 * figure again, and times the whole window with System.nanoTime. load builds one Sampler over an
 * Android-backed Source, and sample delegates to it, logs the result, then resolves the call with
 * every number as a string. Sampler sees only the Source interface, so it can run over any other
 * Source. Parsing and I/O failures travel as ProbeException, whose code becomes the reject code of
 * the call.
 */
package com.dorbedor.mvp;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Plugin Capacitor que muestrea la RAM disponible del dispositivo con DOS
 * lecturas:
 *   - 'ActivityManager#getMemoryInfo().availMem', leida dos veces;
 *   - 'MemAvailable' de '/proc/meminfo', leida entre ambas como
 *     contraste.
 *
 * Cada muestra se registra en logcat y se devuelve al lado web.
 */
@CapacitorPlugin(name = "MemoryProbe")
public class MemoryProbe extends Plugin {

  /**
   * Log tag, also used as the prefix of the logcat line written for each sample.
   */
  static final String TAG = "MemoryProbe";
  /**
   * Reject code used when load could not obtain an ActivityManager.
   */
  static final String ERR_PROBE_UNAVAILABLE = "MEMPROBE_UNAVAILABLE";
  /**
   * Reject code for a meminfo with no MemAvailable line, or one that is not a non-negative number
   * followed by kB.
   */
  static final String ERR_MEMINFO_MALFORMED = "MEMINFO_MALFORMED";
  /**
   * Reject code for a meminfo that cannot be opened or fails partway through reading.
   */
  static final String ERR_MEMINFO_UNREADABLE = "MEMINFO_UNREADABLE";

  private static final String MEMINFO_PATH = "/proc/meminfo";
  private static final String MEM_AVAILABLE = "MemAvailable:";
  /**
   * Turns the kB figure into bytes, for example 2931632 kB times 1024 gives 3001991168 bytes.
   */
  private static final long KB = 1024L; // kB de /proc/meminfo == KiB

  /**
   * Stays null when no ActivityManager was available, and sample checks this before every use.
   */
  private Sampler sampler;

  @Override
  public void load() {
    ActivityManager activityManager =
      (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
    // getSystemService can return null; keeping the sampler null makes every later sample call
    // reject with ERR_PROBE_UNAVAILABLE instead of failing on a null reference.
    this.sampler = (activityManager == null) ? null : new Sampler(androidSource(activityManager));
  }

  @PluginMethod
  public void sample(PluginCall call) {
    if (sampler == null) {
      call.reject("ActivityManager no disponible", ERR_PROBE_UNAVAILABLE);
      return;
    }
    try {
      // Any failure from the Sampler arrives as ProbeException, and its code becomes the reject
      // code, so the log line is written only for complete samples.
      Sample s = sampler.sample();
      // La muestra queda registrada en logcat.
      Log.i(TAG, s.toLogLine());
      call.resolve(toJs(s));
    } catch (ProbeException e) {
      call.reject(e.getMessage(), e.code);
    }
  }

  /**
   * deltaBytes and availMemDriftBytes can be negative, so these strings may start with a minus
   * sign.
   */
  static JSObject toJs(Sample s) {
    JSObject out = new JSObject();
    // Los bytes viajan como String.
    out.put("availMemBytes", Long.toString(s.availMemBytes));
    out.put("memAvailableBytes", Long.toString(s.memAvailableBytes));
    out.put("deltaBytes", Long.toString(s.deltaBytes));
    out.put("availMemDriftBytes", Long.toString(s.availMemDriftBytes));
    out.put("windowNanos", Long.toString(s.windowNanos));
    return out;
  }

  /** Fuente de lecturas: ActivityManager + /proc/meminfo. */
  interface Source {
    /**
     * Called twice per sample, before and after the meminfo read.
     */
    long availMemBytes();
    /**
     * A fresh reader is opened for each sample, and readMemAvailableBytes closes it.
     */
    Reader openMeminfo() throws IOException;
  }

  /**
   * Each availMemBytes call fills a new MemoryInfo, so the two reads in one sample are separate
   * snapshots.
   */
  private static Source androidSource(ActivityManager activityManager) {
    return new Source() {
      @Override
      public long availMemBytes() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
      }

      @Override
      public Reader openMeminfo() throws IOException {
        return new FileReader(MEMINFO_PATH);
      }
    };
  }

  /** Una muestra dual de RAM disponible. */
  static final class Sample {
    final long availMemBytes;
    final long memAvailableBytes;
    /**
     * ActivityManager figure minus the meminfo figure; for example, 3100000000 minus 3001991168
     * gives 98008832.
     */
    final long deltaBytes;
    /**
     * Second ActivityManager read minus the first.
     */
    final long availMemDriftBytes;
    /**
     * Covers both ActivityManager reads and the whole meminfo read.
     */
    final long windowNanos;

    Sample(long availMemBytes, long memAvailableBytes, long availMemDriftBytes, long windowNanos) {
      this.availMemBytes = availMemBytes;
      this.memAvailableBytes = memAvailableBytes;
      this.deltaBytes = availMemBytes - memAvailableBytes;
      this.availMemDriftBytes = availMemDriftBytes;
      this.windowNanos = windowNanos;
    }

    /**
     * Single key=value line, so each sample is one grep-able logcat entry.
     */
    String toLogLine() {
      return "MEMPROBE availMemBytes=" + availMemBytes
        + " memAvailableBytes=" + memAvailableBytes
        + " deltaBytes=" + deltaBytes
        + " availMemDriftBytes=" + availMemDriftBytes
        + " windowNanos=" + windowNanos;
    }
  }

  static final class ProbeException extends Exception {
    /**
     * Error code passed through to call.reject.
     */
    final String code;
    ProbeException(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  /** Logica pura: dos lecturas de 'availMem' con 'MemAvailable' en medio. */
  static final class Sampler {
    private final Source src;

    Sampler(Source src) {
      this.src = src;
    }

    /**
     * The order of the calls matters: the meminfo read falls between the two availMem reads, so
     * drift shows how much the system figure moved while the contrast value was taken. Any
     * exception from the meminfo read aborts the whole sample.
     */
    Sample sample() throws ProbeException {
      long t0 = System.nanoTime();
      long availBefore = src.availMemBytes();
      long memAvailable = readMemAvailableBytes();
      long availAfter = src.availMemBytes();
      long windowNanos = System.nanoTime() - t0;
      // Drift de availMem atravesado por la lectura de /proc/meminfo:
      // positivo = la RAM libre crecio mientras se leia el contraste.
      return new Sample(availBefore, memAvailable, availAfter - availBefore, windowNanos);
    }

    /**
     * Failures while opening and while reading both map to UNREADABLE. A file read to its end
     * without the line maps to MALFORMED. The first line starting with MemAvailable: wins.
     */
    private long readMemAvailableBytes() throws ProbeException {
      Reader reader;
      try {
        reader = src.openMeminfo();
      } catch (IOException e) {
        throw new ProbeException(ERR_MEMINFO_UNREADABLE,
          MEMINFO_PATH + " ilegible: " + e);
      }
      // try-with-resources: el close no enmascara el error real.
      try (BufferedReader r = new BufferedReader(reader)) {
        String line;
        while ((line = r.readLine()) != null) {
          if (line.startsWith(MEM_AVAILABLE)) {
            return parseKbLine(line);
          }
        }
      } catch (IOException e) {
        throw new ProbeException(ERR_MEMINFO_UNREADABLE,
          MEMINFO_PATH + " se cortó al leer: " + e);
      }
      throw new ProbeException(ERR_MEMINFO_MALFORMED,
        "sin campo MemAvailable en " + MEMINFO_PATH);
    }

    /**
     * The trimmed line splits on whitespace into tokens such as MemAvailable:, 2931632 and kB. The
     * third token must be kB in any letter case, and further tokens are ignored.
     */
    private static long parseKbLine(String line) throws ProbeException {
      // Formato: "MemAvailable:  2931632 kB".
      String[] tok = line.trim().split("\\s+");
      if (tok.length < 3 || !"kB".equalsIgnoreCase(tok[2])) {
        throw new ProbeException(ERR_MEMINFO_MALFORMED,
          "MemAvailable sin unidad kB: " + line);
      }
      long kb;
      try {
        // parseLong rejects anything but an optional sign followed by digits, so a value like
        // 2,931,632 is reported as non-numeric.
        kb = Long.parseLong(tok[1]);
      } catch (NumberFormatException e) {
        throw new ProbeException(ERR_MEMINFO_MALFORMED,
          "MemAvailable no numérico: " + line);
      }
      // A leading minus is accepted by parseLong, so negative values are rejected here.
      if (kb < 0) {
        throw new ProbeException(ERR_MEMINFO_MALFORMED,
          "MemAvailable negativo: " + line);
      }
      return kb * KB;
    }
  }
}
