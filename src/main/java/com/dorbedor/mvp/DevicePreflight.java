/*
 * Reads memory, storage, ABI and SDK facts about the device and compares them with minimum
 * requirements. readFacts builds a Facts snapshot from ActivityManager, Build and the volume of
 * getNoBackupFilesDir, and Check.failures compares it with Requirements and returns Failure
 * entries in the fixed order sdk, abi, free_space, avail_mem, low_memory. The snapshot and check
 * plugin methods answer JavaScript calls, with check parsing the requirements from string
 * arguments, while blockingRequirement gives native callers the first failing code for a
 * ModelManifest.Variant. load sets the ActivityManager that the plugin methods need; without it
 * they reject with PREFLIGHT_UNAVAILABLE.
 */
package com.dorbedor.mvp;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plugin Capacitor DevicePreflight: snapshot y verificación de las
 * precondiciones del dispositivo (memoria, espacio, ABI y SDK).
 *
 * `check(requirements)` devuelve failures con los códigos estables
 * (sdk|abi|free_space|avail_mem|low_memory) + el snapshot.
 */
@CapacitorPlugin(name = "DevicePreflight")
public class DevicePreflight extends Plugin {
  /**
   * Set in load; while it is null, both plugin methods reject instead of reading facts.
   */
  private ActivityManager activityManager;

  /**
   * usableSpaceBytes is 0 when getNoBackupFilesDir returns null, so any positive free-space
   * requirement fails on such a device.
   */
  static final class Facts {
    final long availMemBytes;
    final boolean lowMemory;
    final int memoryClassMb;
    final int largeMemoryClassMb;
    final String[] supportedAbis;
    final int sdkInt;
    final long usableSpaceBytes;
    final String deviceModel;
    final String manufacturer;

    Facts(
        long availMemBytes,
        boolean lowMemory,
        int memoryClassMb,
        int largeMemoryClassMb,
        String[] supportedAbis,
        int sdkInt,
        long usableSpaceBytes,
        String deviceModel,
        String manufacturer) {
      this.availMemBytes = availMemBytes;
      this.lowMemory = lowMemory;
      this.memoryClassMb = memoryClassMb;
      this.largeMemoryClassMb = largeMemoryClassMb;
      this.supportedAbis = supportedAbis;
      this.sdkInt = sdkInt;
      this.usableSpaceBytes = usableSpaceBytes;
      this.deviceModel = deviceModel;
      this.manufacturer = manufacturer;
    }
  }

  /**
   * Memory and space thresholds are in bytes; runtimeAbis lists acceptable ABIs, any one of which
   * is enough.
   */
  static final class Requirements {
    final int minSdk;
    final String[] runtimeAbis;
    final long minAvailMemBytes;
    final long minFreeSpaceBytes;

    Requirements(int minSdk, String[] runtimeAbis, long minAvailMemBytes, long minFreeSpaceBytes) {
      this.minSdk = minSdk;
      this.runtimeAbis = runtimeAbis;
      this.minAvailMemBytes = minAvailMemBytes;
      this.minFreeSpaceBytes = minFreeSpaceBytes;
    }
  }

  /**
   * required and actual are kept as strings so numbers, ABI lists and flags share one shape.
   */
  static final class Failure {
    final String requirement;
    final String required;
    final String actual;

    Failure(String requirement, String required, String actual) {
      this.requirement = requirement;
      this.required = required;
      this.actual = actual;
    }
  }

  /** Evaluación pura: testeable sin ActivityManager. */
  static final class Check {
    static final String REQ_SDK = "sdk";
    static final String REQ_ABI = "abi";
    static final String REQ_FREE_SPACE = "free_space";
    static final String REQ_AVAIL_MEM = "avail_mem";
    static final String REQ_LOW_MEMORY = "low_memory";

    private Check() {}

    /**
     * Each check runs independently, so one call can report several failures, and an empty list
     * means the device passes. Example: sdkInt 28 with minSdk 30 adds ("sdk", "30", "28").
     */
    static List<Failure> failures(Facts facts, Requirements requirements) {
      List<Failure> failures = new ArrayList<>();
      if (facts.sdkInt < requirements.minSdk) {
        failures.add(
            new Failure(REQ_SDK, Integer.toString(requirements.minSdk), Integer.toString(facts.sdkInt)));
      }
      if (!hasSupportedAbi(facts.supportedAbis, requirements.runtimeAbis)) {
        failures.add(new Failure(REQ_ABI, join(requirements.runtimeAbis), join(facts.supportedAbis)));
      }
      // Equal values pass: usable space exactly equal to the minimum adds no failure.
      if (facts.usableSpaceBytes < requirements.minFreeSpaceBytes) {
        failures.add(
            new Failure(
                REQ_FREE_SPACE,
                Long.toString(requirements.minFreeSpaceBytes),
                Long.toString(facts.usableSpaceBytes)));
      }
      if (facts.availMemBytes < requirements.minAvailMemBytes) {
        failures.add(
            new Failure(
                REQ_AVAIL_MEM,
                Long.toString(requirements.minAvailMemBytes),
                Long.toString(facts.availMemBytes)));
      }
      // No threshold applies here; the system's lowMemory flag fails the check on its own.
      if (facts.lowMemory) {
        failures.add(new Failure(REQ_LOW_MEMORY, "false", "true"));
      }
      return failures;
    }

    /**
     * A single shared ABI is enough. A null array on either side, or an empty required list,
     * counts as no match and produces an abi failure.
     */
    private static boolean hasSupportedAbi(String[] supported, String[] required) {
      if (supported == null || required == null) {
        return false;
      }
      for (String abi : required) {
        for (String candidate : supported) {
          if (abi != null && abi.equals(candidate)) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Null or empty input gives ""; null elements become empty, so {"arm64-v8a", null} gives
     * "arm64-v8a,".
     */
    static String join(String[] values) {
      if (values == null || values.length == 0) {
        return "";
      }
      StringBuilder out = new StringBuilder();
      for (int index = 0; index < values.length; index++) {
        if (index > 0) {
          out.append(',');
        }
        out.append(values[index] == null ? "" : values[index]);
      }
      return out.toString();
    }
  }

  @Override
  public void load() {
    // getSystemService may return null; the plugin methods check for that instead of failing here.
    activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
  }

  @PluginMethod
  public void snapshot(PluginCall call) {
    if (activityManager == null) {
      call.reject("PREFLIGHT_UNAVAILABLE: ActivityManager no disponible");
      return;
    }
    call.resolve(toJs(readFacts(getContext(), activityManager)));
  }

  @PluginMethod
  public void check(PluginCall call) {
    if (activityManager == null) {
      call.reject("PREFLIGHT_UNAVAILABLE: ActivityManager no disponible");
      return;
    }
    final Requirements requirements;
    try {
      // Any missing or non-integer argument ends the call with REQUIREMENTS_INVALID and the
      // parser's message, before device facts are read.
      requirements = parseRequirements(call);
    } catch (IllegalArgumentException invalid) {
      call.reject("REQUIREMENTS_INVALID: " + invalid.getMessage());
      return;
    }
    Facts facts = readFacts(getContext(), activityManager);
    JSArray failures = new JSArray();
    // Failures are copied in the order Check.failures produced them.
    for (Failure failure : Check.failures(facts, requirements)) {
      JSObject item = new JSObject();
      item.put("requirement", failure.requirement);
      item.put("required", failure.required);
      item.put("actual", failure.actual);
      failures.put(item);
    }
    JSObject result = new JSObject();
    result.put("snapshot", toJs(facts));
    result.put("failures", failures);
    call.resolve(result);
  }

  /**
   * Primera precondición no satisfecha de la variante, o {@code null} si el
   * preflight pasa. Devuelve "preflight_unavailable" si no hay ActivityManager.
   */
  static String blockingRequirement(Context context, ModelManifest.Variant variant)
      throws ModelManifest.ManifestException {
    ActivityManager activityManager =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager == null) {
      return "preflight_unavailable";
    }
    // The variant's ABI list is copied into an array so the same Check.failures code serves both
    // native and JavaScript callers.
    Requirements requirements =
        new Requirements(
            variant.minSdk,
            variant.runtimeAbis.toArray(new String[0]),
            variant.minAvailMemBytes,
            variant.minFreeSpaceBytes());
    List<Failure> failures = Check.failures(readFacts(context, activityManager), requirements);
    // Only the first failure code is returned, so the order inside Check.failures decides which
    // one wins; a device failing both sdk and abi reports "sdk".
    return failures.isEmpty() ? null : failures.get(0).requirement;
  }

  private static Facts readFacts(Context context, ActivityManager activityManager) {
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memoryInfo);
    File modelsHost = context.getNoBackupFilesDir();
    return new Facts(
        memoryInfo.availMem,
        memoryInfo.lowMemory,
        activityManager.getMemoryClass(),
        activityManager.getLargeMemoryClass(),
        processAbis(),
        Build.VERSION.SDK_INT,
        modelsHost == null ? 0 : modelsHost.getUsableSpace(),
        Build.MODEL,
        Build.MANUFACTURER);
  }

  /** ABIs que el proceso de la app puede ejecutar según su bitness. */
  private static String[] processAbis() {
    // A 32-bit process on a 64-bit device reports only 32-bit ABIs, so a requirement listing only
    // 64-bit ABIs fails there.
    return android.os.Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
  }

  private static Requirements parseRequirements(PluginCall call) {
    return new Requirements(
        (int) parseLongArg(call, "minSdk"),
        splitAbis(call.getString("runtimeAbis")),
        parseLongArg(call, "minAvailMemBytes"),
        parseLongArg(call, "minFreeSpaceBytes"));
  }

  /**
   * The value is trimmed before parsing; blank counts as missing, and text such as "12.5" is
   * rejected as not a decimal integer.
   */
  private static long parseLongArg(PluginCall call, String name) {
    String value = call.getString(name);
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException("falta " + name);
    }
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException error) {
      throw new IllegalArgumentException(name + " no es un entero decimal: " + value);
    }
  }

  /**
   * Example: "arm64-v8a, x86_64" gives {"arm64-v8a", "x86_64"}; "a,,b" keeps an empty middle
   * entry, which matches no supported ABI.
   */
  private static String[] splitAbis(String raw) {
    if (raw == null || raw.trim().isEmpty()) {
      throw new IllegalArgumentException("falta runtimeAbis");
    }
    String[] values = raw.split(",");
    for (int index = 0; index < values.length; index++) {
      values[index] = values[index].trim();
    }
    return values;
  }

  private static JSObject toJs(Facts facts) {
    JSObject snapshot = new JSObject();
    snapshot.put("availMemBytes", Long.toString(facts.availMemBytes)); // long > 2^53 pierde precisión en JS
    snapshot.put("lowMemory", facts.lowMemory);
    snapshot.put("memoryClassMb", facts.memoryClassMb);
    snapshot.put("largeMemoryClassMb", facts.largeMemoryClassMb);
    // ABIs are sent as one comma-joined string, the same format check reports in abi failures.
    snapshot.put("supportedAbis", Check.join(facts.supportedAbis));
    snapshot.put("sdkInt", facts.sdkInt);
    snapshot.put("usableSpaceBytes", Long.toString(facts.usableSpaceBytes));
    snapshot.put("deviceModel", facts.deviceModel == null ? "" : facts.deviceModel);
    snapshot.put("manufacturer", facts.manufacturer == null ? "" : facts.manufacturer);
    return snapshot;
  }
}
