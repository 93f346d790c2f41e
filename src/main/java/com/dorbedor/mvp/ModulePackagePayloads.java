/*
 * Builds the installProgress event payload that the plugin sends for each chunk written.
 */
package com.dorbedor.mvp;

import com.getcapacitor.JSObject;

final class ModulePackagePayloads {
  private ModulePackagePayloads() {
    // Payload assembly helper only.
  }

  static JSObject progress(
      String requestId, String moduleSlug, long downloadedBytes, long totalBytes) {
    JSObject payload = new JSObject();
    payload.put("requestId", requestId);
    payload.put("moduleSlug", moduleSlug);
    // Byte counts are sent as decimal strings, for example 65536 becomes "65536", so a long keeps
    // full precision on the JavaScript side.
    payload.put("downloadedBytes", String.valueOf(downloadedBytes));
    payload.put("totalBytes", String.valueOf(totalBytes));
    return payload;
  }
}
