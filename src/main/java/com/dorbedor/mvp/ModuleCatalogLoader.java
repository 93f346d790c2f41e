/*
 * Fetches the signed catalog envelope, verifies it, and keeps the raw text in a cache so that a
 * later load without network can fall back to it. A fresh download is first saved under a pending
 * scope, then verified, then copied to the main scope, and only then is the pending copy removed.
 * At the start of each load, recoverPending finishes or discards a pending copy left by an earlier
 * run that stopped partway. Outcomes come back as a Result instead of an exception: either a
 * catalog, or a reason with a code. stateCorrupted marks failures caused by unchecked exceptions
 * from verification or cache reads.
 */
package com.dorbedor.mvp;

import java.io.IOException;

/**
 * Loads, verifies, cache-persists and anti-replay-records ONE signed catalog.
 */
final class ModuleCatalogLoader {

    static final String ERR_CONFIG = "CONFIG_UNAVAILABLE";

    /**
     * Cache key for the last envelope that passed verification, read by the offline fallback.
     */
    private static final String SCOPE = "__catalog__";
    /**
     * Holds a downloaded envelope between download and its copy to SCOPE.
     */
    private static final String PENDING_SCOPE = SCOPE + ":pending";

    /**
     * The factories set either catalog or a reason and code, never both, so ok() only needs to
     * test catalog.
     */
    static final class Result {
        final ModuleCatalog catalog;
        final String failureReason;
        final String failureCode;
        final boolean stateCorrupted;

        private Result(ModuleCatalog catalog, String failureReason, String failureCode,
                boolean stateCorrupted) {
            this.catalog = catalog;
            this.failureReason = failureReason;
            this.failureCode = failureCode;
            this.stateCorrupted = stateCorrupted;
        }

        static Result success(ModuleCatalog catalog) {
            return new Result(catalog, null, null, false);
        }

        static Result failure(String reason, String code) {
            return new Result(null, reason, code, false);
        }

        /**
         * Always paired with ERR_CONFIG, and it is the only factory that sets stateCorrupted.
         */
        static Result stateCorruptedFailure(String reason) {
            return new Result(null, reason, ERR_CONFIG, true);
        }

        boolean ok() {
            return catalog != null;
        }
    }

    private final ModuleInstallResolver.ManifestFetcher http;
    private final ModuleCatalogVerifier verifier;
    private final ModuleManifestCache cache;

    ModuleCatalogLoader(ModuleInstallResolver.ManifestFetcher http,
            ModuleCatalogVerifier verifier, ModuleManifestCache cache) {
        this.http = http;
        this.verifier = verifier;
        this.cache = cache;
    }

    Result load(String url) {
        // Runs before the new download so a leftover pending envelope is promoted or dropped
        // before the pending slot is overwritten.
        recoverPending();

        String envelope;
        try {
            // The response is capped at 2 * 1024 * 1024 = 2,097,152 bytes.
            envelope = http.fetchText(url, 2 * 1024 * 1024);
        } catch (IOException fetchError) {
            // Only IOException leads to the cache; other exceptions from the fetcher are not
            // caught here.
            return loadFromCacheAfterFetchFailure(fetchError);
        }

        // The pending save comes before verify. If the process stops after verify but before the
        // main save, recoverPending can still find this envelope; a failed save is ignored and
        // verification goes ahead.
        try {
            cache.save(PENDING_SCOPE, envelope);
        } catch (RuntimeException ignored) {}

        ModuleCatalog catalog;
        try {
            catalog = verifier.verify(envelope);
        } catch (ModuleCatalogVerifier.VerifyException verifyError) {
            // A fresh envelope that fails is not replaced by the cached one; the verifier's code
            // is passed on unchanged.
            return Result.failure("catalogo recien descargado no verifica: "
                    + verifyError.getMessage(), verifyError.code);
        } catch (RuntimeException stateError) {
            return Result.stateCorruptedFailure("estado interno del anti-replay corrupto: "
                    + stateError.getMessage());
        }

        try {
            cache.save(SCOPE, envelope);
        } catch (RuntimeException cacheError) {
            try { cache.clear(SCOPE); } catch (RuntimeException ignored) {}
            return Result.success(catalog);
        }
        clearPendingBestEffort();
        return Result.success(catalog);
    }

    /**
     * Every failure here is swallowed. If the pending copy can't be read, the method returns; if
     * it doesn't verify, it is dropped; if copying it fails, it stays for a later attempt.
     */
    private void recoverPending() {
        String pending;
        try {
            pending = cache.cachedEnvelope(PENDING_SCOPE);
        } catch (RuntimeException ignored) {
            return;
        }
        if (pending == null) return;
        try {
            verifier.verify(pending);
        } catch (Exception notVerifiable) {
            clearPendingBestEffort();
            return;
        }
        try {
            cache.save(SCOPE, pending);
        } catch (RuntimeException copyFailed) {
            return;
        }
        clearPendingBestEffort();
    }

    private void clearPendingBestEffort() {
        try { cache.clear(PENDING_SCOPE); } catch (RuntimeException ignored) {}
    }

    /**
     * The cached envelope is verified again on every offline load, so a cached copy that the
     * verifier now rejects yields a failure instead of a catalog.
     */
    private Result loadFromCacheAfterFetchFailure(IOException fetchError) {
        String cached;
        try {
            cached = cache.cachedEnvelope(SCOPE);
        } catch (RuntimeException stateError) {
            return Result.stateCorruptedFailure("estado interno de la cache offline corrupto: "
                    + stateError.getMessage());
        }
        // A null read means nothing is cached, which is reported with ERR_CONFIG and does not
        // count as corruption.
        if (cached == null) {
            return Result.failure("sin red y sin catalogo cacheado: "
                    + fetchError.getMessage(), ERR_CONFIG);
        }
        try {
            return Result.success(verifier.verify(cached));
        } catch (ModuleCatalogVerifier.VerifyException verifyError) {
            return Result.failure("catalogo cacheado ya no verifica: "
                    + verifyError.getMessage(), verifyError.code);
        } catch (RuntimeException stateError) {
            return Result.stateCorruptedFailure("estado interno del anti-replay corrupto: "
                    + stateError.getMessage());
        }
    }
}
