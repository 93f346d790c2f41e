package com.dorbedor.mvp;

/**
 * Frontera JNI contra la librería nativa. Es la ÚNICA clase con {@code native} de este paquete y
 * carga la lib con {@link System#loadLibrary(String)}.
 *
 * <p>Lo nativo se aísla detrás de {@link #REAL}, de modo que otra implementación puede sustituirla.
 */
abstract class LlamaNative {
    /**
     * These must match the integers the native side returns. LlamaGenerator reports
     * STATUS_CANCELLED as done with cancelled=true, and any other returned status as a plain done.
     */
    static final int STATUS_OK = 0;
    /** no hay modelo cargado */
    static final int STATUS_NO_MODEL = 1;
    /** sin memoria */
    static final int STATUS_OOM = 2;
    /** generación cancelada */
    static final int STATUS_CANCELLED = 3;
    static final int STATUS_FAILED = 4;
    static final int STATUS_BAD_GRAMMAR = 5;

    /** Carga la librería nativa. */
    abstract void loadLibrary(String name);

    /** Inicializa el backend de llama. */
    abstract void init(String nativeLibDir);

    /** Carga un .gguf con el contexto pedido; {@code result} recibe los valores de salida. */
    abstract int load(String path, int contextTokens, long[] result);

    /** Libera el modelo. */
    abstract void free(long handle);

    /** Bytes del modelo. */
    abstract long modelBytes(long handle);

    /** Ventana de contexto del modelo cargado. */
    abstract int contextTokens(long handle);

    /**
     * Genera hasta {@code maxTokens} tokens y emite cada pieza por {@code sink.onToken}.
     *
     * @return uno de los STATUS_*.
     */
    abstract int generate(long handle, String prompt, int maxTokens, int seed,
                          LlamaGenerator.TokenSink sink);

    /**
     * Igual que {@link #generate(long, String, int, int, LlamaGenerator.TokenSink)} pero con un
     * {@code jsonSchema}. Por defecto ignora el schema y delega en esa sobrecarga.
     */
    int generate(long handle, String prompt, int maxTokens, int seed, String jsonSchema,
                 LlamaGenerator.TokenSink sink) {
        // The default drops jsonSchema, so a substitute that doesn't override this generates
        // unconstrained output without any error.
        return generate(handle, prompt, maxTokens, seed, sink);
    }

    /** Solicita la cancelación de la generación en curso. */
    abstract void cancel(long handle);

    /** Implementación real sobre la librería nativa. */
    static final LlamaNative REAL = new LlamaNative() {
        @Override
        void loadLibrary(String name) {
            System.loadLibrary(name);
        }

        @Override
        void init(String nativeLibDir) {
            nativeInit(nativeLibDir);
        }

        @Override
        int load(String path, int contextTokens, long[] result) {
            // result is an output array that the native side fills in.
            return nativeLoad(path, contextTokens, result);
        }

        @Override
        void free(long handle) {
            nativeFree(handle);
        }

        @Override
        long modelBytes(long handle) {
            return nativeModelBytes(handle);
        }

        @Override
        int contextTokens(long handle) {
            return nativeContextTokens(handle);
        }

        @Override
        int generate(long handle, String prompt, int maxTokens, int seed,
                     LlamaGenerator.TokenSink sink) {
            // A null schema selects the unconstrained native path.
            return nativeGenerate(handle, prompt, maxTokens, seed, null, sink);
        }

        @Override
        int generate(long handle, String prompt, int maxTokens, int seed, String jsonSchema,
                     LlamaGenerator.TokenSink sink) {
            // The schema is forwarded unchanged, including null.
            return nativeGenerate(handle, prompt, maxTokens, seed, jsonSchema, sink);
        }

        @Override
        void cancel(long handle) {
            nativeCancel(handle);
        }
    };

    private static native void nativeInit(String nativeLibDir);

    private static native int nativeLoad(String path, int contextTokens, long[] result);

    private static native void nativeFree(long handle);

    private static native long nativeModelBytes(long handle);

    private static native int nativeContextTokens(long handle);

    private static native int nativeGenerate(long handle, String prompt, int maxTokens, int seed,
                                             String jsonSchema, LlamaGenerator.TokenSink sink);

    private static native void nativeCancel(long handle);
}
