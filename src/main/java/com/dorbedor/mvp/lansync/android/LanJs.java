/*
 * Converts the core's result objects into JSObjects that resolve JavaScript calls, and turns a
 * LanSyncException into a rejection. Optional fields (reason, areas, nodocrop) are added only when
 * non-null, so JavaScript sees them as absent rather than null.
 */
package com.dorbedor.mvp.lansync.android;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.dorbedor.mvp.lansync.core.LanController;
import com.dorbedor.mvp.lansync.core.LanResponses;
import com.dorbedor.mvp.lansync.core.LanSyncException;

/** Traducción pura entre los resultados cerrados del núcleo y los objetos que cruzan al JS. */
final class LanJs {

  private LanJs() {}

  static JSObject started(LanController.Started started) {
    JSObject out = new JSObject();
    out.put("session", started.session);
    out.put("sas", started.paired.sas);
    // The desktop goes in as its own nested object, built by desktop().
    out.put("desktop", desktop(started.paired.desktop));
    return out;
  }

  static JSObject accepted(String state) {
    JSObject out = new JSObject();
    out.put("state", state);
    return out;
  }

  static JSObject sent(LanController.Sent sent) {
    JSObject out = new JSObject();
    out.put("files", sent.files);
    out.put("missing", sent.missing);
    return out;
  }

  static JSObject progress(int sent, int total) {
    JSObject out = new JSObject();
    out.put("sent", sent);
    out.put("total", total);
    return out;
  }

  static JSObject outcome(LanResponses.Result result) {
    JSObject out = new JSObject();
    out.put("state", result.state);
    if (result.reason != null) out.put("reason", result.reason);
    return out;
  }

  static void reject(PluginCall call, LanSyncException error) {
    JSObject data = new JSObject();
    if (error.reason() != null) data.put("reason", error.reason());
    // The error code is passed as both message and code, so JavaScript can branch on either; the
    // reason, when present, travels in the data object.
    call.reject(error.code(), error.code(), data);
  }

  private static JSObject desktop(LanResponses.Desktop desktop) {
    JSObject out = new JSObject();
    out.put("name", desktop.name);
    if (desktop.areas != null) out.put("areas", desktop.areas);
    if (desktop.nodocrop != null) out.put("nodocrop", desktop.nodocrop);
    JSArray warnings = new JSArray();
    // An empty list still gives an empty array, so the warnings key is present whenever this
    // method returns.
    for (String warning : desktop.warnings) warnings.put(warning);
    out.put("warnings", warnings);
    return out;
  }
}
