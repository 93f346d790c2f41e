/*
 * Parses the public modules catalog JSON into an immutable map of entries keyed by slug, kept in
 * array order. parse first checks release_sequence against the sequence the caller expects, then
 * parses each array element with ModuleCatalogEntry.parse. Any failure other than
 * ManifestException, such as a missing field or a wrong type, is wrapped into a ManifestException
 * with code VERIFY_FAILED. requireEntry and allEntries read from the parsed map.
 */
package com.dorbedor.mvp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Catálogo público de módulos. */
final class ModuleCatalog {
    static final String ERR_CATALOG_INVALID = "VERIFY_FAILED";

    static final class ManifestException extends Exception {
        final String code = ERR_CATALOG_INVALID;
        ManifestException(String message) { super(message); }
    }

    final long releaseSequence;
    private final Map<String, ModuleCatalogEntry> entries;

    private ModuleCatalog(long releaseSequence,
                          Map<String, ModuleCatalogEntry> entries) {
        this.releaseSequence = releaseSequence;
        this.entries = Collections.unmodifiableMap(entries);
    }

    static ModuleCatalog parse(JSONObject catalog,
                               long expectedSequence) throws ManifestException {
        try {
            // A catalog whose sequence differs from expectedSequence, for example 7 when 8 was
            // expected, is rejected before any module is read.
            if (ManifestFieldParsers.strictLong(catalog, "release_sequence") != expectedSequence) {
                throw new ManifestException("release_sequence inconsistente");
            }
            JSONArray array = catalog.getJSONArray("modules");
            // LinkedHashMap keeps array order, so allEntries returns modules in catalog order.
            Map<String, ModuleCatalogEntry> parsed = new LinkedHashMap<>();
            for (int i = 0; i < array.length(); i++) {
                ModuleCatalogEntry entry =
                        ModuleCatalogEntry.parse(array.getJSONObject(i));
                // put returns the earlier entry for a repeated slug, so a duplicate fails the
                // whole parse instead of silently replacing it.
                if (parsed.put(entry.slug, entry) != null) {
                    throw new ManifestException("slug de modulo duplicado"
                            + " en el catalogo: " + entry.slug);
                }
            }
            return new ModuleCatalog(expectedSequence, parsed);
        } catch (ManifestException e) {
            // Rethrown as is, so the general catch below does not wrap its message a second time.
            throw e;
        } catch (Exception e) {
            throw new ManifestException("esquema de catalogo invalido: "
                    + e.getMessage());
        }
    }

    ModuleCatalogEntry requireEntry(String slug) throws ManifestException {
        ModuleCatalogEntry entry = entries.get(slug);
        if (entry == null) throw new ManifestException("modulo desconocido: " + slug);
        return entry;
    }

    List<ModuleCatalogEntry> allEntries() {
        // Returns a new list each call, so callers can change it without touching the catalog.
        return new ArrayList<>(entries.values());
    }
}
