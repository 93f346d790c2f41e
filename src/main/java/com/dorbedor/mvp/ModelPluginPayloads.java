/*
 * Converts the manifest catalog, a deletion report and state changes into JSObject payloads for
 * the JavaScript side, with fixed key names and explicit JSON nulls.
 */
package com.dorbedor.mvp;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.json.JSONObject;

/** Mapeo minimo y determinista hacia el contrato JS. */
final class ModelPluginPayloads {
    private ModelPluginPayloads() {
    }

    static JSObject catalog(ModelManifest manifest) {
        JSArray items = new JSArray();
        for (ModelManifest.Variant variant : manifest.allVariants()) {
            JSObject item = new JSObject();
            item.put("variant", variant.id);
            item.put("modelVersion", variant.modelVersion);
            // The manifest version is repeated in every item as well as at the top level.
            item.put("manifestVersion", manifest.version);
            // Long values are sent as decimal strings, since JavaScript numbers lose precision
            // above 2^53.
            item.put("sizeBytes", Long.toString(variant.sizeBytes));
            item.put("sha256", variant.sha256);
            item.put("minSdk", variant.minSdk);
            item.put("minAvailMemBytes", Long.toString(variant.minAvailMemBytes));
            item.put("runtimeAbis", strings(variant.runtimeAbis));
            items.put(item);
        }
        JSObject result = new JSObject();
        result.put("manifestVersion", manifest.version);
        result.put("variants", items);
        return result;
    }

    static JSObject deletion(ModelStore.DeletionReport report) {
        JSObject result = new JSObject();
        result.put("absent", report.absent);
        result.put("deleteReturnedTrue", report.deleteReturnedTrue);
        // -1 marks an unknown amount and becomes JSON null; any other value is sent as a decimal
        // string.
        result.put("freedBytes", report.freedBytes == -1 ? JSONObject.NULL : Long.toString(report.freedBytes));
        result.put("withinTolerance", report.withinTolerance);
        result.put("leftovers", strings(report.leftovers));
        return result;
    }

    static JSObject stateEvent(String state, String requestId, String variant, String errorCode) {
        JSObject payload = new JSObject();
        payload.put("state", state);
        // Nulls are replaced with JSONObject.NULL so every key is present in the event, holding
        // null rather than being left out.
        payload.put("requestId", requestId == null ? JSONObject.NULL : requestId);
        payload.put("variant", variant == null ? JSONObject.NULL : variant);
        payload.put("errorCode", errorCode == null ? JSONObject.NULL : errorCode);
        return payload;
    }

    private static JSArray strings(Iterable<String> values) {
        JSArray result = new JSArray();
        for (String value : values) {
            // Keeps iteration order, so ABI and leftover lists arrive in the order of their
            // source.
            result.put(value);
        }
        return result;
    }
}
