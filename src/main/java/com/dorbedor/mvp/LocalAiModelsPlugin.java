/*
 * Exposes a Capacitor plugin that lets the JavaScript side read the signed model catalog, start,
 * pause, resume and cancel one model download at a time, and delete the installed model. load()
 * builds the stores, HTTP client, verifier and network policy, restores a cached manifest that
 * passes verification, turns a persisted transfer with a partial file back into a paused slot, and
 * schedules a hash check of the installed model. Refreshes, transfers, deletions and hash checks
 * all run on one single-thread worker, so they run one after another. The transfer slot `active`
 * and `lastError` are shared between call threads and that worker, and `lock` guards their
 * check-and-replace steps.
 */
package com.dorbedor.mvp;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Backend nativo de modelos IA: catálogo firmado, descarga con pausa/reanudación,
 * verificación y borrado del modelo instalado.
 */
@CapacitorPlugin(name = "LocalAiModels")
public final class LocalAiModelsPlugin extends Plugin {
    /**
     * Error codes passed as the second argument of call.reject and reported as errorCode in
     * status; other codes appear inline as literals.
     */
    private static final String ERR_CONFIG = "CONFIG_UNAVAILABLE";
    private static final String ERR_MANIFEST = "MANIFEST_UNAVAILABLE";
    private static final String ERR_UNKNOWN_REQUEST = "UNKNOWN_REQUEST";
    private static final String ERR_DELETE = "DELETE_FAILED";

    /**
     * A single thread means a manifest refresh, a download, a deletion and the installed-model
     * hash check never overlap; a task queued behind a running download waits until that download
     * ends or pauses.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Guards reading and replacing `active`, `manifest` and `lastError` between Capacitor call
     * threads and the worker.
     */
    private final Object lock = new Object();

    private ModelStateStore stateStore;
    private ModelStore modelStore;
    private ModelHttpClient http;
    /**
     * These stay null if load() stops early; configured() rejects refresh and transfer calls while
     * verifier or manifestUrl is null.
     */
    private ModelVerifier verifier;
    private ModelNetworkPolicy networkPolicy;
    /**
     * Last verified catalog; null until a cached or fetched envelope passes the verifier.
     */
    private ModelManifest manifest;
    private String manifestUrl;
    /**
     * The one transfer slot, holding a download that is downloading, verifying or paused; start,
     * resume and delete answer BUSY while it is set, and it is cleared when the transfer ends,
     * fails or is cancelled.
     */
    private Active active;
    /**
     * Set while the installed model's hash is being recomputed so status reports verifying;
     * volatile because the worker clears it while call threads read it.
     */
    private volatile boolean checkingInstalled;
    /**
     * Any non-null value makes statusPayload report state error until a later success sets it back
     * to null.
     */
    private String lastError;

    @Override
    public void load() {
        // Blank or missing config values become null through trim, which later makes configured()
        // reject calls.
        manifestUrl = trim(getConfig().getString("manifestUrl"));
        String publicKey = trim(getConfig().getString("publicKey"));
        try {
            File noBackupRoot = getContext().getNoBackupFilesDir();
            stateStore = new ModelStateStore(noBackupRoot);
            modelStore = ModelStore.forContext(
                    getContext(),
                    LlamaPlugin::unloadForModelMaintenance,
                    stateStore
            );
            http = new ModelHttpClient();
            networkPolicy = new ModelNetworkPolicy(getContext());
        } catch (RuntimeException e) {
            lastError = "INSTALL_FAILED";
            return;
        }
        // Without both manifest URL and public key the stores exist but no verifier is built,
        // leaving the plugin in CONFIG_UNAVAILABLE.
        if (manifestUrl == null || publicKey == null) {
            lastError = ERR_CONFIG;
            return;
        }
        try {
            verifier = ModelVerifier.strictModels(
                    publicKey,
                    stateStore,
                    ModelCrypto.androidPlatform()
            );
            // The cached envelope goes through the verifier again on every load; only when it
            // passes is manifest set and a persisted transfer recovered.
            String cached = stateStore.cachedEnvelope();
            if (cached != null) {
                manifest = ModelManifest.parse(verifier.verify(cached));
                recoverPartial();
            }
            // Runs even without a cached manifest, because the installed model is checked against
            // stateStore and the file on disk, not against the catalog.
            reconcileInstalled();
        } catch (Exception e) {
            // Verification failures keep their own code; any other failure, such as a parse error,
            // is reported as MANIFEST_UNAVAILABLE.
            lastError = e instanceof ModelVerifier.VerifyException
                    ? ((ModelVerifier.VerifyException) e).code : ERR_MANIFEST;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Stops the worker, interrupting the running task and discarding queued ones.
        worker.shutdownNow();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(statusPayload());
    }

    @PluginMethod
    public void catalog(PluginCall call) {
        ModelManifest loaded;
        // Only the reference is copied under the lock; the payload is built outside it.
        synchronized (lock) {
            loaded = manifest;
        }
        if (loaded == null) {
            call.reject("catalogo autenticado no disponible", ERR_MANIFEST);
            return;
        }
        call.resolve(ModelPluginPayloads.catalog(loaded));
    }

    @PluginMethod
    public void refreshManifest(PluginCall call) {
        if (!configured(call)) return;
        // Fetching, verification and persistence run on the worker, so a refresh waits behind any
        // download already running there.
        worker.execute(() -> {
            try {
                String envelope = http.fetchManifest(manifestUrl);
                ModelManifest verified = ModelManifest.parse(verifier.verify(envelope));
                // Only an envelope that has just passed verification is written here, which is
                // what load() later reads back as the cache.
                stateStore.saveVerifiedEnvelope(envelope);
                synchronized (lock) {
                    manifest = verified;
                    lastError = null;
                    // A new catalog can make an earlier persisted transfer recoverable as a paused
                    // slot; recoverPartial does nothing while a slot is set.
                    recoverPartial();
                }
                // The call resolves with the verified catalog before the state event, which then
                // reports the cleared error.
                call.resolve(ModelPluginPayloads.catalog(verified));
                emitState();
            } catch (ModelVerifier.VerifyException e) {
                failCall(call, e.code, "manifiesto rechazado");
            } catch (Exception e) {
                failCall(call, ERR_MANIFEST, "manifiesto no disponible");
            }
        });
    }

    @PluginMethod
    public void startDownload(PluginCall call) {
        beginTransfer(call, false);
    }

    @PluginMethod
    public void resume(PluginCall call) {
        beginTransfer(call, true);
    }

    @PluginMethod
    public void pause(PluginCall call) {
        synchronized (lock) {
            // Only the current request id in downloading state can pause; a verifying or already
            // paused transfer is refused.
            if (
                active == null
                || !active.requestId.equals(call.getString("requestId"))
                || !"downloading".equals(active.state)
            ) {
                call.reject("requestId no es una descarga pausable", ERR_UNKNOWN_REQUEST);
                return;
            }
            // La transferencia conserva su slot para poder reanudarla.
            active.control = ModelDownloader.ControlAction.PAUSE;
        }
        // Resolves as soon as the flag is set; the actual pause appears later as a modelState
        // event with state paused, emitted by runTransfer.
        call.resolve();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        synchronized (lock) {
            if (
                active == null
                || !active.requestId.equals(call.getString("requestId"))
            ) {
                call.reject(
                    "requestId no pertenece a la transferencia activa",
                    ERR_UNKNOWN_REQUEST
                );
                return;
            }
            if ("paused".equals(active.state)) {
                Active cancelled;
                // The persisted record is cleared only after the partial file is discarded; if
                // discarding throws, the slot and record both stay, so the cancel can be tried
                // again.
                try {
                    // Una descarga pausada no tiene worker vivo: se descarta aquí.
                    modelStore.discardPartial(active.variant.id);
                    stateStore.clearTransfer();
                    cancelled = active;
                    active = null;
                    lastError = null;
                } catch (RuntimeException e) {
                    call.reject("no se pudo descartar la descarga", "INSTALL_FAILED");
                    return;
                }
                call.resolve();
                // The event names the cancelled request explicitly because active is already null.
                emitState(cancelled);
                return;
            }
            // La descarga en curso publicará el evento al terminar.
            active.control = ModelDownloader.ControlAction.CANCEL;
        }
        // For a running or verifying transfer the call resolves before the download stops;
        // runTransfer frees the slot and emits the final state.
        call.resolve();
    }

    @PluginMethod
    public void delete(PluginCall call) {
        // Trimmed and lowercased the same way as in beginTransfer; a missing variant becomes the
        // empty string.
        String requestedVariant = normalizeVariant(call.getString("variant"));
        synchronized (lock) {
            // Refused while any slot is set, a paused one included.
            if (active != null) {
                call.reject("hay una transferencia activa", "BUSY");
                return;
            }
        }
        worker.execute(() -> {
            try {
                ModelStateStore.Installed installed = stateStore.installed();
                // Only the variant recorded as installed can be deleted; any other id, or no
                // record at all, is refused without touching files.
                if (installed == null || !installed.variant.equals(requestedVariant)) {
                    call.reject("la variante no es la instalada", ERR_DELETE);
                    return;
                }
                ModelStore.DeletionReport report = modelStore.delete(
                        requestedVariant,
                        installed.sizeBytes
                );
                // The installed record is cleared whenever the file is gone, even if the size gate
                // then fails and the call is rejected; a null withinTolerance counts as a failed
                // gate through Boolean.TRUE.equals.
                if (report.absent) stateStore.clearInstalled();
                if (!report.absent || !Boolean.TRUE.equals(report.withinTolerance)) {
                    call.reject("el borrado no supero sus gates", ERR_DELETE);
                    return;
                }
                lastError = null;
                call.resolve(ModelPluginPayloads.deletion(report));
                emitState();
            } catch (Exception e) {
                call.reject("no se pudo borrar el modelo", ERR_DELETE);
            }
        });
    }

    /**
     * Shared by start and resume: checks catalog and slot under lock, evaluates network policy
     * outside it, then reclaims the slot under lock, persists the transfer, returns the new
     * requestId and queues runTransfer.
     */
    private void beginTransfer(PluginCall call, boolean resume) {
        if (!configured(call)) return;
        String variantId = normalizeVariant(call.getString("variant"));
        final ModelManifest.Variant variant;
        final int manifestVersion;
        final Active replacement;
        try {
            synchronized (lock) {
                ModelManifest loaded = manifest;
                // A missing manifest and any exception from requireVariant both land in the catch
                // below as MANIFEST_UNAVAILABLE.
                if (loaded == null) throw new ModelManifest.ManifestException("sin manifiesto");
                variant = loaded.requireVariant(variantId);
                manifestVersion = manifest.version;
                // The variant id grande is refused before any slot check.
                if ("grande".equals(variant.id)) {
                    call.reject("variante bloqueada hasta benchmark compatible", "PREFLIGHT_BLOCKED");
                    return;
                }
                if (active != null) {
                    // Solo se reanuda la transferencia pausada de la misma variante.
                    if (
                        !resume
                        || !"paused".equals(active.state)
                        || !active.variant.id.equals(variant.id)
                    ) {
                        call.reject("hay una transferencia activa", "BUSY");
                        return;
                    }
                    // Resume keeps a reference to the paused slot so the second locked section can
                    // confirm it was not replaced meanwhile.
                    replacement = active;
                } else if (
                    resume
                    && !ModelRetryPolicy.hasRecoverablePartial(modelStore, variant)
                ) {
                    // Resume with no slot, as after a restart where recovery found nothing, goes
                    // ahead only if ModelRetryPolicy reports a recoverable partial.
                    call.reject("no hay descarga pausada para reanudar", ERR_UNKNOWN_REQUEST);
                    return;
                } else {
                    // A fresh start with an empty slot proceeds; any existing partial file is
                    // counted by its length below.
                    replacement = null;
                }
            }
        } catch (Exception e) {
            call.reject("catalogo autenticado no disponible", ERR_MANIFEST);
            return;
        }
        // Evaluated outside the lock; allowMobileData defaults to false, and a non-null code
        // becomes the rejection code sent to JS.
        String networkBlock = networkPolicy.blockingCode(
                call.getBoolean("allowMobileData", false)
        );
        if (networkBlock != null) {
            call.reject("la politica de red bloquea la descarga", networkBlock);
            return;
        }
        // Every attempt, resume included, gets a new random requestId that later pause and cancel
        // calls must use; the starting byte count is the partial file's current length, e.g. 0 for
        // a fresh start.
        Active next = new Active(
            UUID.randomUUID().toString(),
            variant,
            manifestVersion,
            "downloading",
            modelStore.partFile(variant.id).length()
        );
        synchronized (lock) {
            // El slot pudo cambiar mientras se evaluaba la política de red.
            if (resume ? active != replacement : active != null) {
                call.reject("hay una transferencia activa", "BUSY");
                return;
            }
            try {
                // Se persiste antes de devolver requestId para recuperarla tras un reinicio.
                stateStore.recordTransfer(next.requestId, next.variant.id, next.manifestVersion);
            } catch (RuntimeException e) {
                call.reject("no se pudo persistir la transferencia", "INSTALL_FAILED");
                return;
            }
            // Replacing the paused object also drops its control value, since the new one starts
            // at CONTINUE.
            active = next;
            lastError = null;
        }
        JSObject response = new JSObject();
        response.put("requestId", next.requestId);
        // The requestId is returned before the worker runs the download, so JS can pause or cancel
        // at once.
        call.resolve(response);
        emitState();
        // Queued behind any worker task, so the download may begin only after a pending refresh or
        // hash check.
        worker.execute(() -> runTransfer(next));
    }

    /**
     * Runs on the worker: builds a downloader around transactional storage bound to this variant
     * and manifest version, a device preflight check, progress callbacks and the slot's control
     * flag, then maps the outcome back onto the shared slot and the persisted record.
     */
    private void runTransfer(Active selected) {
        ModelDownloader downloader = new ModelDownloader(
            http,
            new ModelTransactionalStorage(
                    modelStore,
                    stateStore,
                    selected.variant,
                    selected.manifestVersion
            ),
            ignored -> {
                try {
                    // Evaluated when the downloader asks; the ManifestException is rethrown
                    // unchecked because this callback cannot throw a checked exception.
                    return DevicePreflight.blockingRequirement(getContext(), selected.variant);
                } catch (ModelManifest.ManifestException e) {
                    throw new IllegalStateException("preflight no evaluable", e);
                }
            },
            new ModelDownloader.ProgressListener() {
                @Override
                public void onProgress(String requestId, long downloaded, long total) {
                    // Progress is written to volatile fields without the lock so status reads see
                    // recent counts.
                    selected.downloaded = downloaded;
                    emitProgress(selected);
                }

                @Override
                public void onVerifying(String requestId, long bytesHashed) {
                    // From this point the slot reports verifying, so pause refuses it.
                    selected.state = "verifying";
                    emitState();
                }
            },
            () -> selected.control
        );
        try {
            // Blocks the worker until the download finishes, pauses, is cancelled or fails.
            downloader.download(selected.variant.downloadSpec());
            // Success clears the persisted transfer before the slot is freed.
            stateStore.clearTransfer();
            synchronized (lock) {
                // The identity check leaves the slot alone if it already holds a different
                // transfer.
                if (active == selected) active = null;
                lastError = null;
            }
        } catch (ModelDownloader.DownloadException e) {
            synchronized (lock) {
                // A pause keeps both the slot and the persisted record; only state and control
                // change.
                if ("PAUSED".equals(e.code)) {
                    // Se conserva el slot; JS debe invocar resume explícitamente.
                    selected.state = "paused";
                    selected.control = ModelDownloader.ControlAction.CONTINUE;
                } else {
                    if (active == selected) active = null;
                    // Cancellation is not an error, so it clears lastError; any other code is
                    // shown in status.
                    lastError = "CANCELLED".equals(e.code) ? null : e.code;
                    // The persisted record survives only while a recoverable partial exists, so a
                    // later resume can still find it.
                    if (
                        !ModelRetryPolicy.hasRecoverablePartial(
                            modelStore,
                            selected.variant
                        )
                    ) {
                        stateStore.clearTransfer();
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception frees the slot as INSTALL_FAILED under the same partial-file
            // rule.
            synchronized (lock) {
                if (active == selected) active = null;
                lastError = "INSTALL_FAILED";
                if (
                    !ModelRetryPolicy.hasRecoverablePartial(
                        modelStore,
                        selected.variant
                    )
                ) {
                    stateStore.clearTransfer();
                }
            }
        }
        // The event names the finished request even though the slot may already be empty.
        emitState(selected);
    }

    /**
     * Rebuilds a paused slot from a persisted transfer after a restart or manifest refresh;
     * returns early when a slot exists or no catalog is loaded, and otherwise clears a record
     * whose variant is unknown or whose partial file is missing.
     */
    private void recoverPartial() {
        if (active != null || manifest == null) return;
        ModelStateStore.Transfer pending = stateStore.transfer();
        if (pending == null) return;
        try {
            ModelManifest.Variant variant = manifest.requireVariant(pending.variant);
            File part = modelStore.partFile(variant.id);
            if (part.isFile()) {
                // Queda pausada; la reanudación sigue siendo explícita.
                active = new Active(
                        pending.requestId,
                        variant,
                        pending.manifestVersion,
                        "paused",
                        part.length()
                );
                return;
            }
        } catch (Exception ignored) {
            // Una transferencia no recuperable se descarta abajo.
        }
        stateStore.clearTransfer();
    }

    /**
     * Compares the installed record with the file on disk: a mismatch in presence, variant or
     * exact size, e.g. a record of 1000 bytes against a 999-byte file, deletes the file found and
     * clears the record; only an exact match moves on to the hash check.
     */
    private void reconcileInstalled() {
        ModelStateStore.Installed expected = stateStore.installed();
        String actual = modelStore.installedVariant();
        if (expected == null || actual == null || !actual.equals(expected.variant)
                || modelStore.installedFile(actual).length() != expected.sizeBytes) {
            // A failed delete still clears the record but leaves INSTALL_FAILED.
            if (actual != null && !modelStore.installedFile(actual).delete()) {
                lastError = "INSTALL_FAILED";
            }
            stateStore.clearInstalled();
            return;
        }
        // El hash del modelo se calcula en el worker para no bloquear load().
        checkingInstalled = true;
        worker.execute(() -> verifyInstalled(expected));
    }

    /**
     * Hashes the file with SHA-256 on the worker; a mismatch unloads the model, deletes file and
     * record and reports VERIFY_FAILED, while a match changes nothing.
     */
    private void verifyInstalled(ModelStateStore.Installed expected) {
        File file = modelStore.installedFile(expected.variant);
        try {
            String actual = ModelCrypto.sha256File(file);
            if (!actual.equals(expected.sha256)) {
                // Se descarga el modelo de memoria antes de borrar el artefacto.
                LlamaPlugin.unloadForModelMaintenance();
                if (file.exists() && !file.delete()) {
                    // If the file cannot be deleted the record is kept and the catch still reports
                    // VERIFY_FAILED.
                    throw new IllegalStateException("artefacto invalido no borrable");
                }
                stateStore.clearInstalled();
                lastError = "VERIFY_FAILED";
            }
        } catch (Exception e) {
            lastError = "VERIFY_FAILED";
        } finally {
            // Cleared in finally so status leaves verifying even when hashing throws.
            checkingInstalled = false;
            emitState();
        }
    }

    /**
     * Derives one state by priority: error, then verifying, then the slot's own state, then
     * installed, then not_installed when a verifier and catalog exist, else unavailable. Example:
     * a paused download with lastError set reports error, while the paused slot still appears
     * under active.
     */
    private JSObject statusPayload() {
        final Active current;
        final String error;
        synchronized (lock) {
            current = active;
            error = lastError;
        }
        ModelStateStore.Installed installed = stateStore == null ? null : stateStore.installed();
        String state;
        if (error != null) state = "error";
        else if (checkingInstalled) state = "verifying";
        else if (current != null) state = current.state;
        else if (installed != null) state = "installed";
        else if (verifier != null && manifest != null) state = "not_installed";
        else state = "unavailable";
        JSObject value = new JSObject();
        value.put("state", state);
        value.put("manifestVersion", manifest == null ? null : manifest.version);
        value.put("installed", installed == null ? null : installedPayload(installed));
        value.put("active", current == null ? null : activePayload(current));
        value.put("errorCode", error);
        return value;
    }

    private static JSObject installedPayload(ModelStateStore.Installed installed) {
        JSObject value = new JSObject();
        value.put("variant", installed.variant);
        value.put("modelVersion", installed.modelVersion);
        value.put("manifestVersion", installed.manifestVersion);
        // Size as a decimal string, as in activePayload.
        value.put("sizeBytes", Long.toString(installed.sizeBytes));
        value.put("sha256", installed.sha256);
        return value;
    }

    private static JSObject activePayload(Active current) {
        JSObject value = new JSObject();
        value.put("requestId", current.requestId);
        value.put("variant", current.variant.id);
        value.put("state", current.state);
        // Bytes como strings decimales: un Number de JS no representa todo long con exactitud.
        value.put("downloadedBytes", Long.toString(current.downloaded));
        value.put("totalBytes", Long.toString(current.variant.sizeBytes));
        return value;
    }

    /**
     * Called from the worker on each progress callback; unlike emitState it does not recompute
     * status.
     */
    private void emitProgress(Active current) {
        JSObject value = new JSObject();
        value.put("requestId", current.requestId);
        value.put("variant", current.variant.id);
        value.put("downloadedBytes", Long.toString(current.downloaded));
        value.put("totalBytes", Long.toString(current.variant.sizeBytes));
        notifyListeners("modelProgress", value);
    }

    private void emitState() {
        emitState(null);
    }

    /**
     * completed names a request that just ended; without it the event refers to the current slot,
     * or carries null ids when there is none.
     */
    private void emitState(Active completed) {
        JSObject status = statusPayload();
        final Active current;
        synchronized (lock) {
            current = active;
        }
        Active subject = completed != null ? completed : current;
        notifyListeners(
                "modelState",
                ModelPluginPayloads.stateEvent(
                        status.optString("state", "unavailable"),
                        subject == null ? null : subject.requestId,
                        subject == null ? null : subject.variant.id,
                        status.optString("errorCode", null)
                )
        );
    }

    /**
     * Gates manifest refresh and transfers; a verifier exists only if load() built the stores and
     * found both config values.
     */
    private boolean configured(PluginCall call) {
        if (verifier == null || manifestUrl == null) {
            call.reject("distribucion de modelos no configurada", ERR_CONFIG);
            return false;
        }
        return true;
    }

    /**
     * Stores the code as lastError so status reports error until a later success clears it.
     */
    private void failCall(PluginCall call, String code, String message) {
        synchronized (lock) {
            lastError = code;
        }
        call.reject(message, code);
        emitState();
    }

    /**
     * Null becomes the empty string so later comparisons need no null check; Locale.US keeps
     * lowercasing independent of the device locale.
     */
    private static String normalizeVariant(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    /**
     * Returns null for null, empty or whitespace-only input, otherwise the trimmed value.
     */
    private static String trim(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * One transfer: identity, variant and manifest version are fixed, while state, byte count and
     * control change across threads, hence volatile.
     */
    private static final class Active {
        final String requestId;
        final ModelManifest.Variant variant;
        final int manifestVersion;
        /**
         * One of downloading, verifying or paused.
         */
        volatile String state;
        volatile long downloaded;
        /**
         * Read by the downloader through runTransfer's supplier; pause and cancel set it.
         */
        volatile ModelDownloader.ControlAction control =
                ModelDownloader.ControlAction.CONTINUE;

        Active(
            String requestId,
            ModelManifest.Variant variant,
            int manifestVersion,
            String state,
            long downloaded
        ) {
            this.requestId = requestId;
            this.variant = variant;
            this.manifestVersion = manifestVersion;
            this.state = state;
            this.downloaded = downloaded;
        }
    }
}
