package com.dorbedor.mvp;

import java.io.File;

/**
 * Estado Java del motor: posee el ownership del handle nativo y sincroniza el
 * acceso a su estado.
 */
final class LlamaEngine {

    static final String ERR_NO_MODEL = "NO_MODEL";
    static final String ERR_BUSY = "BUSY";
    static final String ERR_OOM = "OOM";
    static final String ERR_CANCELLED = "CANCELLED";
    static final String ERR_ABI_UNSUPPORTED = "ABI_UNSUPPORTED";
    static final String ERR_UNKNOWN_REQUEST = "UNKNOWN_REQUEST";
    static final String ERR_CONTEXT_INVALID = "CONTEXT_INVALID";
    static final String ERR_CONTEXT_TOO_LARGE = "CONTEXT_TOO_LARGE";
    static final String ERR_GRAMMAR_INVALID = "GRAMMAR_INVALID";

    private static final String LIBRARY = "dorbedor_llama";

    private final String nativeLibraryDir;
    private final LlamaNative bridge;

    /**
     * A handle of 0 means no model is loaded. The fields below describe the loaded model and are
     * reset together by clearState.
     */
    private long handle = 0L;
    private String variant = null;
    private int requestedContextTokens = 0;
    private int configuredContextTokens = 0;
    private long modelBytes = 0L;
    /**
     * Null means load enforced no ceiling.
     */
    private Integer maxSafeContextTokens = null;
    /**
     * Set only after both loadLibrary and init succeed, so a failed attempt is retried on the next
     * load.
     */
    private boolean backendReady = false;
    /**
     * Generations running outside the lock on the current handle. While one runs, unload (and a
     * load that would replace the model) refuses with BUSY, so the handle is never freed under it.
     */
    private int generating = 0;

    LlamaEngine(String nativeLibraryDir, LlamaNative bridge) {
        this.nativeLibraryDir = nativeLibraryDir;
        this.bridge = bridge;
    }

    LlamaEngine(String nativeLibraryDir) {
        this(nativeLibraryDir, LlamaNative.REAL);
    }

    synchronized void load(File file, String requestedVariant, int contextTokens, Integer measuredMax)
        throws EngineException {
        if (contextTokens < 1) {
            throw new EngineException(
                ERR_CONTEXT_INVALID,
                "contextTokens debe ser un entero >= 1, recibido " + contextTokens
            );
        }
        // A value equal to measuredMax is accepted. A null measuredMax skips this check.
        if (measuredMax != null && contextTokens > measuredMax) {
            throw new EngineException(
                ERR_CONTEXT_TOO_LARGE,
                "contextTokens=" + contextTokens + " supera el maximo medido " + measuredMax
            );
        }
        // requestedVariant must not be null, because equals is called on it. The comparison uses
        // the requested count, not the one the native side configured.
        if (
            handle != 0L &&
            requestedVariant.equals(variant) &&
            contextTokens == requestedContextTokens
        ) {
            // The ceiling is refreshed even when the loaded model is reused.
            maxSafeContextTokens = measuredMax;
            return; // Idempotente: recargar la misma variante con el mismo contexto no paga el modelo dos veces.
        }
        // Unloading comes before the file check, so a missing file leaves no model loaded. If the
        // free fails, this throws and the old model stays published.
        unload();
        if (!file.isFile()) {
            throw new EngineException(ERR_NO_MODEL, "no existe el artefacto " + file.getAbsolutePath());
        }
        ensureBackend();
        // Out-parameter: the native side writes the new handle into slot[0].
        long[] slot = new long[1];
        long acquired = 0L;
        try {
            // Estados nativos de carga: 0 = OK, 1 = modelo nulo, 2 = contexto nulo.
            int status = bridge.load(file.getAbsolutePath(), contextTokens, slot);
            if (status == LlamaNative.STATUS_NO_MODEL) {
                throw new EngineException(
                    ERR_NO_MODEL,
                    "llama.cpp no pudo abrir " + file.getAbsolutePath()
                );
            }
            if (status == LlamaNative.STATUS_OOM) {
                throw new EngineException(
                    ERR_OOM,
                    "sin memoria para un contexto de " + contextTokens + " tokens"
                );
            }
            if (status != LlamaNative.STATUS_OK) {
                throw new EngineException(ERR_NO_MODEL, "estado nativo desconocido: " + status);
            }
            if (slot[0] == 0L) {
                throw new EngineException(ERR_NO_MODEL, "el nativo dijo OK sin entregar handle");
            }
            acquired = slot[0];
            // These run before anything is published. If they throw UnsatisfiedLinkError, the
            // handle in acquired is freed.
            int nextContextTokens = bridge.contextTokens(acquired);
            long nextModelBytes = bridge.modelBytes(acquired);
            // El estado se edita recién acá: un fallo parcial no publica nada y el handle se libera.
            handle = acquired;
            variant = requestedVariant;
            requestedContextTokens = contextTokens;
            configuredContextTokens = nextContextTokens;
            modelBytes = nextModelBytes;
            maxSafeContextTokens = measuredMax;
        } catch (UnsatisfiedLinkError missing) {
            if (acquired != 0L) {
                releaseTolerant(acquired);
            }
            throw new EngineException(
                ERR_ABI_UNSUPPORTED,
                "simbolo nativo ausente al cargar el modelo: " + missing.getMessage()
            );
        } catch (EngineException failed) {
            if (acquired != 0L) {
                // Un fallo tras el load no puede filtrar el handle: se libera sin publicarse.
                releaseTolerant(acquired);
            }
            throw failed;
        }
    }

    synchronized void unload() throws EngineException {
        long current = handle;
        if (current == 0L) {
            return;
        }
        if (generating > 0) {
            throw new EngineException(ERR_BUSY, "hay una generacion en curso sobre el modelo");
        }
        try {
            // Freeing happens before clearState. If the symbol is missing, the state still reports
            // the model as loaded.
            bridge.free(current);
        } catch (UnsatisfiedLinkError missing) {
            // El modelo sigue en memoria nativa; ninguna lectura debe mentir diciendo que se descargó.
            throw new EngineException(
                ERR_ABI_UNSUPPORTED,
                "simbolo nativo ausente al liberar: el modelo SIGUE en memoria: " + missing.getMessage()
            );
        }
        clearState();
    }

    /** Libera un handle adquirido que no llegó a publicarse, sin arrastrar un fallo de liberación sobre el error real. */
    private void releaseTolerant(long orphan) {
        try {
            bridge.free(orphan);
        } catch (UnsatisfiedLinkError ignored) {
            // Se prioriza la causa original del load por sobre el fallo secundario del free.
        }
        // The earlier unload already cleared the state. Clearing again keeps the orphan from ever
        // appearing published, even if its free failed.
        clearState();
    }

    private void clearState() {
        handle = 0L;
        variant = null;
        requestedContextTokens = 0;
        configuredContextTokens = 0;
        modelBytes = 0L;
        maxSafeContextTokens = null;
    }

    synchronized boolean isLoaded() {
        return handle != 0L;
    }

    synchronized String loadedVariant() {
        return variant;
    }

    synchronized long modelBytes() {
        return modelBytes;
    }

    synchronized int configuredContextTokens() {
        return configuredContextTokens;
    }

    synchronized Integer maxSafeContextTokens() {
        return maxSafeContextTokens;
    }

    /**
     * Overload that passes a null jsonSchema.
     */
    int generate(String prompt, int maxTokens, int seed, LlamaGenerator.TokenSink sink)
        throws EngineException {
        return generate(prompt, maxTokens, seed, null, sink);
    }

    /**
     * Toma el handle dentro del lock y genera fuera del lock: el monitor NO se
     * retiene mientras el token sink corre.
     */
    int generate(
        String prompt,
        int maxTokens,
        int seed,
        String jsonSchema,
        LlamaGenerator.TokenSink sink
    )
        throws EngineException {
        long current;
        synchronized (this) {
            current = handle;
            if (current == 0L) {
                throw new EngineException(ERR_NO_MODEL, "no hay modelo cargado");
            }
            generating++;
        }
        int status;
        try {
            status = bridge.generate(current, prompt, maxTokens, seed, jsonSchema, sink);
        } catch (UnsatisfiedLinkError missing) {
            throw new EngineException(
                ERR_ABI_UNSUPPORTED,
                "simbolo nativo ausente al generar: " + missing.getMessage()
            );
        } finally {
            synchronized (this) {
                generating--;
            }
        }
        // 0 = OK, 3 = cancelado: ambos se devuelven al llamador.
        if (status == LlamaNative.STATUS_OK || status == LlamaNative.STATUS_CANCELLED) {
            // Callers must tell OK (0) from cancelled (3) by the return value, since neither
            // throws.
            return status;
        }
        if (status == LlamaNative.STATUS_OOM) {
            throw new EngineException(ERR_OOM, "el prompt no entra en el contexto cargado");
        }
        if (status == LlamaNative.STATUS_NO_MODEL) {
            throw new EngineException(ERR_NO_MODEL, "el nativo no reconocio el handle");
        }
        if (status == LlamaNative.STATUS_BAD_GRAMMAR) {
            throw new EngineException(
                ERR_GRAMMAR_INVALID,
                "el jsonSchema no convirtio a una gramatica valida"
            );
        }
        // Any other status, such as 4 or a negative value, maps to UNKNOWN_REQUEST.
        throw new EngineException(ERR_UNKNOWN_REQUEST, "fallo de generacion, estado " + status);
    }

    /**
     * The cancel runs under the lock, so no unload can free the handle between its read and the
     * cancel. generate does not hold the lock, so a cancel can still be issued while it runs. With
     * no model loaded it does nothing.
     */
    synchronized void cancelGeneration() throws EngineException {
        long current = handle;
        if (current == 0L) {
            return;
        }
        try {
            bridge.cancel(current);
        } catch (UnsatisfiedLinkError missing) {
            throw new EngineException(
                ERR_ABI_UNSUPPORTED,
                "simbolo nativo ausente al cancelar: " + missing.getMessage()
            );
        }
    }

    /**
     * Called only from load, so it runs under the engine lock.
     */
    private void ensureBackend() throws EngineException {
        if (backendReady) {
            return;
        }
        try {
            bridge.loadLibrary(LIBRARY);
            bridge.init(nativeLibraryDir);
        } catch (UnsatisfiedLinkError unsupported) {
            throw new EngineException(
                ERR_ABI_UNSUPPORTED,
                "motor nativo no disponible para esta ABI: " + unsupported.getMessage()
            );
        }
        backendReady = true;
    }

    /**
     * code holds one of the ERR_ constants above, and the message carries the detail.
     */
    static final class EngineException extends Exception {

        final String code;

        EngineException(String code, String detail) {
            super(detail);
            this.code = code;
        }
    }
}
