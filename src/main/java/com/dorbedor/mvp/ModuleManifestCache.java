package com.dorbedor.mvp;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

/**
 * El ultimo sobre firmado guardado por scope, persistido en un documento JSON aparte.
 */
final class ModuleManifestCache {
    private static final String FILE_NAME = "manifest-cache.json";

    private final AtomicJsonFile file;

    ModuleManifestCache(File dataDir) {
        // The document lives in dataDir/module-manager-state/manifest-cache.json.
        file = new AtomicJsonFile(new File(dataDir, "module-manager-state"), FILE_NAME);
    }

    static ModuleManifestCache forContext(Context context) {
        // The no-backup directory keeps the cached envelope out of Android backups.
        return new ModuleManifestCache(context.getNoBackupFilesDir());
    }

    /**
     * One document holds every scope. Saving replaces only this scope's envelope and rewrites the
     * whole file. The envelope is stored as the raw string, not as parsed JSON.
     */
    synchronized void save(String scope, String envelope) {
        try {
            // el sobre tiene que traer payload y signature como strings antes de persistirlo
            JSONObject envelopeJson = new JSONObject(envelope);
            // get throws if either key is missing, so a missing key and a non-string value both
            // end as IllegalStateException.
            if (!(envelopeJson.get("payload") instanceof String)
                || !(envelopeJson.get("signature") instanceof String)) {
                throw new IllegalArgumentException("sobre incompleto");
            }
            JSONObject document = readDocumentOrEmpty();
            document.put(scope, envelope);
            file.write(document);
        } catch (Exception cause) {
            throw new IllegalStateException("no se pudo persistir el sobre en cache: scope=" + scope, cause);
        }
    }

    /**
     * El sobre guardado para este scope, o null si no hay ninguno.
     */
    synchronized String cachedEnvelope(String scope) {
        // A missing or unreadable document counts as empty, so this returns null rather than
        // throwing.
        JSONObject document = readDocumentOrEmpty();
        Object envelope = document.opt(scope);
        return envelope instanceof String ? (String) envelope : null;
    }

    /**
     * Borra el sobre guardado para este scope.
     */
    synchronized void clear(String scope) {
        // The file is rewritten even when the scope was not present.
        JSONObject document = readDocumentOrEmpty();
        document.remove(scope);
        file.write(document);
    }

    private JSONObject readDocumentOrEmpty() {
        JSONObject document = file.readObject();
        return document == null ? new JSONObject() : document;
    }
}
