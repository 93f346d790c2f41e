/*
 * Turns a chosen module slug and channel into a package download spec. resolve looks the channel
 * up in the verified catalog and fetches that channel's signed manifest, falling back to the
 * cached copy for slug:channel when the fetch fails. It verifies the manifest's signature and
 * schema, and requires its semver and release sequence to match what the catalog listed. It then
 * calls accept, caches the envelope and checks host API compatibility before building the spec.
 * Failures are thrown as ResolveException with a code, reusing the verifier's code where it
 * supplies one.
 */
package com.dorbedor.mvp;

import java.io.IOException;

/**
 * Resolves install/update without constructing a package spec from the catalog
 * alone: the selected channel fetches and verifies a real manifest.
 */
final class ModuleInstallResolver {

    /**
     * maxBytes caps the response size; callers in this document pass 2 MiB.
     */
    interface ManifestFetcher {
        String fetchText(String url, int maxBytes) throws IOException;
    }

    static final class ResolveException extends Exception {
        final String code;
        ResolveException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final String ERR_UNKNOWN_MODULE = "UNKNOWN_MODULE";
    static final String ERR_MANIFEST_VERSION_MISMATCH = "MANIFEST_VERSION_MISMATCH";
    static final String ERR_PREFLIGHT_BLOCKED = "PREFLIGHT_BLOCKED";
    static final String ERR_DOWNLOAD_FAILED = "DOWNLOAD_FAILED";

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    private static final int MAX_MANIFEST_BYTES = 2 * 1024 * 1024;

    private final ManifestFetcher fetcher;
    private final ModuleManifestVerifier verifier;
    private final ModuleManifestCache cache;
    private final String currentHostApiVersion;

    ModuleInstallResolver(ManifestFetcher fetcher, ModuleManifestVerifier verifier,
            ModuleManifestCache cache, String currentHostApiVersion) {
        this.fetcher = fetcher;
        this.verifier = verifier;
        this.cache = cache;
        this.currentHostApiVersion = currentHostApiVersion;
    }

    ModulePackageDownloader.Spec resolve(String slug, String channel,
            ModuleCatalog catalog) throws ResolveException {
        ModuleCatalogEntry.Channel selected = selectedChannel(slug, channel, catalog);
        String manifestUrl = selected.manifestUrl;
        // Cache key per module and channel, for example slug "notes" on channel "stable" gives
        // "notes:stable".
        String cacheScope = slug + ":" + channel;

        String envelope;
        try {
            envelope = fetcher.fetchText(manifestUrl, MAX_MANIFEST_BYTES);
        } catch (IOException offline) {
            envelope = cache.cachedEnvelope(cacheScope);
            if (envelope == null) {
                throw new ResolveException(ERR_DOWNLOAD_FAILED,
                        "no se pudo obtener el manifest y no hay cache offline para "
                                + cacheScope);
            }
        }

        ModuleManifestVerifier.PendingManifest pending;
        try {
            // Verification is split in two. The catalog match below sits between the two calls, so
            // a manifest that disagrees with the catalog is rejected before accept is reached.
            pending = verifier.verifySignatureAndSchema(envelope, slug, channel);
        } catch (ModuleManifestVerifier.VerifyException verifyError) {
            throw new ResolveException(verifyError.code, verifyError.getMessage());
        }
        // Both values must match: catalog 1.4.0 with sequence 7 against a manifest of 1.4.0 with
        // sequence 6 is a mismatch.
        if (!selected.moduleSemver.equals(pending.manifest.moduleSemver)
                || selected.manifestReleaseSequence != pending.manifest.releaseSequence) {
            throw new ResolveException(ERR_MANIFEST_VERSION_MISMATCH,
                    "el manifest no coincide con la release elegida en el catalogo");
        }

        ModuleManifestVerifier.VerifiedManifest accepted;
        try {
            accepted = verifier.accept(pending);
        } catch (ModuleManifestVerifier.VerifyException replayError) {
            throw new ResolveException(replayError.code, replayError.getMessage());
        }
        try {
            // A failed save clears the scope and resolution carries on; the cache only matters for
            // later offline fallback.
            cache.save(cacheScope, envelope);
        } catch (RuntimeException cacheError) {
            try { cache.clear(cacheScope); } catch (RuntimeException ignored) {}
        }

        // This check runs after accept and the cache save, so an incompatible manifest has already
        // been accepted and cached when PREFLIGHT_BLOCKED is thrown.
        if (!ModuleCompatibility.checkCompatibility(
                accepted.manifest.hostApiRange, currentHostApiVersion)) {
            throw new ResolveException(ERR_PREFLIGHT_BLOCKED,
                    "host_api_range del modulo no cubre la version actual ("
                            + currentHostApiVersion + ")");
        }

        ModuleManifest manifest = accepted.manifest;
        // The channel is the one the caller asked for; every other field comes from the verified
        // manifest, not from the catalog.
        return new ModulePackageDownloader.Spec(manifest.moduleSlug, channel,
                manifest.entryPoint, manifest.hostApiRange.min, manifest.hostApiRange.max,
                manifest.moduleSemver, manifest.packageUrl, manifest.packageSizeBytes,
                manifest.packageHashSha256);
    }

    /** Reports whether the selected channel is the release actually active. */
    static boolean sameReleaseInstalled(String slug, String channel, ModuleCatalog catalog,
            ModuleStore.InstalledMetadata active) {
        // Compares only semver, not channel or sequence: an active 1.2.0 from any channel matches
        // a catalog channel offering 1.2.0. Null inputs and unknown slugs or channels give false.
        if (active == null || active.moduleSemver == null || catalog == null) return false;
        try {
            ModuleCatalogEntry.Channel selected = selectedChannel(slug, channel, catalog);
            return active.moduleSemver.equals(selected.moduleSemver);
        } catch (ResolveException ignored) {
            return false;
        }
    }

    /**
     * An unknown slug and an unknown channel both become ERR_UNKNOWN_MODULE, told apart only by
     * their message.
     */
    private static ModuleCatalogEntry.Channel selectedChannel(String slug, String channel,
            ModuleCatalog catalog) throws ResolveException {
        try {
            return catalog.requireEntry(slug).requireChannel(channel);
        } catch (ModuleCatalog.ManifestException
                | ModuleCatalogEntry.ManifestException unknown) {
            throw new ResolveException(ERR_UNKNOWN_MODULE, unknown.getMessage());
        }
    }
}
