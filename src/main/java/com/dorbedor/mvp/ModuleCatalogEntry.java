/*
 * Parses one catalog entry from JSON into fixed module metadata plus a set of offered channels
 * keyed by name. Each channel holds a manifest URL, a module semver, a size estimate and a release
 * sequence. parse reads the top-level strings and sends each element of the channels array through
 * parseChannel. It rejects an empty array and repeated channel names, and keeps the channels in
 * array order. Callers then fetch one channel with requireChannel, which throws instead of
 * returning null, or copy them all with allChannels.
 */
package com.dorbedor.mvp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Entrada por modulo: metadata estable y canales ofrecidos. */
final class ModuleCatalogEntry {

    /**
     * One release offered on one channel; parseChannel validates every value before constructing
     * it, so an instance never carries a non-positive size or a negative sequence.
     */
    static final class Channel {
        final String name;
        final String manifestUrl;
        final String moduleSemver;
        final long estimatedSizeBytes;
        final long manifestReleaseSequence;

        Channel(String name, String manifestUrl, String moduleSemver,
                long estimatedSizeBytes, long manifestReleaseSequence) {
            this.name = name;
            this.manifestUrl = manifestUrl;
            this.moduleSemver = moduleSemver;
            this.estimatedSizeBytes = estimatedSizeBytes;
            this.manifestReleaseSequence = manifestReleaseSequence;
        }
    }

    static final class ManifestException extends Exception {
        ManifestException(String message) { super(message); }
    }

    final String slug;
    final String displayName;
    final String icon;
    final String description;
    /**
     * Keyed by channel name in the order the JSON array listed them, and read-only once the
     * constructor wraps it.
     */
    private final Map<String, Channel> channels;

    private ModuleCatalogEntry(String slug, String displayName, String icon,
            String description, Map<String, Channel> channels) {
        this.slug = slug;
        this.displayName = displayName;
        this.icon = icon;
        this.description = description;
        this.channels = Collections.unmodifiableMap(channels);
    }

    /**
     * Turns a missing name into ManifestException, so callers never have to handle a null channel.
     */
    Channel requireChannel(String name) throws ManifestException {
        Channel channel = channels.get(name);
        if (channel == null) throw new ManifestException("canal desconocido: " + name);
        return channel;
    }

    /**
     * Returns a new list each call, so changes made by the caller do not reach this entry.
     */
    List<Channel> allChannels() {
        return new ArrayList<>(channels.values());
    }

    static ModuleCatalogEntry parse(JSONObject object) throws Exception {
        String slug = ManifestFieldParsers.strictPattern(object, "slug", ManifestFieldParsers.SLUG);
        String displayName = ManifestFieldParsers.strictString(object, "display_name");
        String icon = ManifestFieldParsers.strictString(object, "icon");
        String description = ManifestFieldParsers.strictString(object, "description");

        // getJSONArray throws if channels is absent or not an array, so a missing list fails
        // parsing instead of reading as empty.
        JSONArray rawChannels = object.getJSONArray("channels");
        if (rawChannels.length() == 0) {
            throw new ManifestException("una entrada de catalogo debe ofrecer al menos un canal");
        }
        Map<String, Channel> parsed = new LinkedHashMap<>();
        for (int i = 0; i < rawChannels.length(); i++) {
            Channel channel = parseChannel(rawChannels.getJSONObject(i));
            // put returns the earlier mapping for the same name: two channels both named "stable"
            // fail here instead of the last one silently winning.
            if (parsed.put(channel.name, channel) != null) {
                throw new ManifestException("canal duplicado: " + channel.name);
            }
        }
        return new ModuleCatalogEntry(slug, displayName, icon, description, parsed);
    }

    private static Channel parseChannel(JSONObject object) throws Exception {
        String name = ManifestFieldParsers.strictChannel(object, "channel");
        // The raw string is read first and then checked by strictHttpsUrl, so a missing field and
        // a bad URL fail at different steps.
        String manifestUrl = ManifestFieldParsers.strictHttpsUrl(
                ManifestFieldParsers.strictString(object, "manifest_url"));
        String moduleSemver = ManifestFieldParsers.strictPattern(object, "module_semver",
                ManifestFieldParsers.SEMVER);
        long estimatedSizeBytes = ManifestFieldParsers.strictLong(object, "estimated_size_bytes");
        // Zero is rejected along with negatives; only sizes of 1 byte or more pass.
        if (estimatedSizeBytes <= 0) {
            throw new ManifestException("estimated_size_bytes debe ser positivo");
        }
        long manifestReleaseSequence = ManifestFieldParsers.strictLong(
                object, "manifest_release_sequence");
        // Zero is a valid sequence; only negatives are out of range.
        if (manifestReleaseSequence < 0) {
            throw new ManifestException(
                    "manifest_release_sequence fuera de dominio: " + manifestReleaseSequence);
        }
        return new Channel(name, manifestUrl, moduleSemver, estimatedSizeBytes,
                manifestReleaseSequence);
    }
}
