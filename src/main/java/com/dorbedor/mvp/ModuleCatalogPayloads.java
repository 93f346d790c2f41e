/*
 * Maps a verified catalog and the local install state into the JSON objects the catalog UI reads.
 * catalog builds one object per entry through entry. entry copies the entry metadata, asks
 * ModuleStore whether the module is active and, if so, for its channel and semver. It then lists
 * each offered channel's name, semver and size.
 */
package com.dorbedor.mvp;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.json.JSONObject;

/**
 * Pure mapping between the verified catalog or installed state and the shape
 * consumed by the catalog UI.
 */
final class ModuleCatalogPayloads {

    private ModuleCatalogPayloads() {}

    static JSObject catalog(ModuleCatalog catalog, ModuleStore moduleStore) {
        JSObject result = new JSObject();
        JSArray modules = new JSArray();
        for (ModuleCatalogEntry entry : catalog.allEntries()) {
            modules.put(entry(entry, moduleStore));
        }
        result.put("modules", modules);
        return result;
    }

    private static JSObject entry(ModuleCatalogEntry entry, ModuleStore moduleStore) {
        JSObject result = new JSObject();
        result.put("slug", entry.slug);
        result.put("displayName", entry.displayName);
        result.put("icon", entry.icon);
        result.put("description", entry.description);

        // The installed flag comes only from hasActive; the metadata lookup below can fail without
        // changing it.
        boolean installed = moduleStore.hasActive(entry.slug);
        result.put("installed", installed);
        String installedChannel = null;
        String installedSemver = null;
        if (installed) {
            // A null result or a runtime error from activeMetadata leaves both installed fields
            // null.
            try {
                ModuleStore.InstalledMetadata metadata = moduleStore.activeMetadata(entry.slug);
                if (metadata != null) {
                    installedChannel = metadata.channel;
                    installedSemver = metadata.moduleSemver;
                }
            } catch (RuntimeException ignored) {
                // The capability flag remains truthful even if optional metadata is corrupt.
            }
        }
        // JSONObject.NULL keeps the keys present with an explicit null, so the UI sees
        // "installedChannel": null instead of a missing key.
        result.put("installedChannel", installedChannel == null ? JSONObject.NULL : installedChannel);
        result.put("installedSemver", installedSemver == null ? JSONObject.NULL : installedSemver);

        JSArray channels = new JSArray();
        for (ModuleCatalogEntry.Channel channel : entry.allChannels()) {
            JSObject value = new JSObject();
            value.put("channel", channel.name);
            value.put("moduleSemver", channel.moduleSemver);
            // The size is sent as a decimal string, for example 5000000 becomes "5000000", which
            // keeps long values above 2^53 exact for a JavaScript reader.
            value.put("estimatedSizeBytes", String.valueOf(channel.estimatedSizeBytes));
            channels.put(value);
        }
        result.put("channels", channels);
        return result;
    }
}
