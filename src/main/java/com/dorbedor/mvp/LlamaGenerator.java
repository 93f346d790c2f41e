package com.dorbedor.mvp;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Orquesta las generaciones sobre {@link LlamaEngine}: exactamente UNA a la vez, cada una en un
 * hilo propio para no bloquear el del plugin, streaming de tokens al llamador, y totales para el
 * done (ttft, tokens, tok/s).
 */
final class LlamaGenerator {
    /** Receptor de los tokens según se producen (en el hilo de generación). */
    interface TokenSink {
        void onToken(String text);
    }

    /** Receptor de la salida; done y error con su requestId. */
    interface Listener extends TokenSink {
        void onDone(String requestId, long ttftMs, int tokens, double tokensPerSecond, boolean cancelled);

        void onError(String requestId, String code, String message);
    }

    private final LlamaEngine engine;
    /** requestId de la generación en curso; null = idle. */
    private final AtomicReference<String> active = new AtomicReference<>(null);
    private volatile Thread worker = null;

    LlamaGenerator(LlamaEngine engine) {
        this.engine = engine;
    }

    boolean isGenerating() {
        return active.get() != null;
    }

    /**
     * Arranca una generación y devuelve su requestId. Rechaza con BUSY si ya hay una en curso.
     */
    String start(String requestId, String prompt, int maxTokens, int seed, Listener listener)
            throws LlamaEngine.EngineException {
        return start(requestId, prompt, maxTokens, seed, null, listener);
    }

    /**
     * Arranca una generación y devuelve su requestId. Rechaza con BUSY si ya hay una en curso. El
     * {@code jsonSchema} se pasa tal cual al engine.
     */
    String start(String requestId, String prompt, int maxTokens, int seed, String jsonSchema,
                 Listener listener) throws LlamaEngine.EngineException {
        // This is checked before claiming the slot, so a NO_MODEL rejection leaves the generator
        // idle.
        if (!engine.isLoaded()) {
            throw new LlamaEngine.EngineException(LlamaEngine.ERR_NO_MODEL, "no hay modelo cargado");
        }
        // The compare-and-set claims the single slot atomically, so of two concurrent starts only
        // one passes and the other gets BUSY.
        if (!active.compareAndSet(null, requestId)) {
            throw new LlamaEngine.EngineException(LlamaEngine.ERR_BUSY,
                    "ya hay una generacion en curso: " + active.get());
        }
        // The thread is started before start returns, so token events can reach the listener
        // before the caller sees the returned requestId.
        worker = new Thread(() -> run(requestId, prompt, maxTokens, seed, jsonSchema, listener),
                "dorbedor-llama-gen");
        worker.start();
        return requestId;
    }

    private void run(String requestId, String prompt, int maxTokens, int seed, String jsonSchema,
                     Listener listener) {
        long started = System.nanoTime();
        Counter counter = new Counter(listener, started);
        // This is read only after generate has returned normally; the initial value just satisfies
        // definite assignment.
        int status = LlamaNative.STATUS_FAILED;
        LlamaEngine.EngineException error = null;
        try {
            status = engine.generate(prompt, maxTokens, seed, jsonSchema, counter);
        } catch (LlamaEngine.EngineException e) {
            error = e;
        } finally {
            // The slot is released in finally, before any callback, so a listener may start the
            // next generation from onDone or onError.
            worker = null;
            active.set(null);
        }
        // Elapsed time covers the whole run, thread start-up included. For example, 40 tokens in
        // 2.0 s gives 20.0 tok/s.
        double seconds = (System.nanoTime() - started) / 1e9;
        if (error != null) {
            listener.onError(requestId, error.code, error.getMessage());
            return;
        }
        // The seconds > 0 guard avoids dividing by zero and reports 0.0 instead.
        double tokensPerSecond = seconds > 0 ? counter.tokens / seconds : 0.0;
        listener.onDone(requestId, counter.ttftMs, counter.tokens, tokensPerSecond,
                status == LlamaNative.STATUS_CANCELLED);
    }

    /** Cancela la generación indicada; desconocida (o ya terminada) es un error tipado. */
    void cancel(String requestId) throws LlamaEngine.EngineException {
        String current = active.get();
        // Only the id of the running generation is accepted. A null id, or one that already
        // finished, gets UNKNOWN_REQUEST.
        if (current == null || !current.equals(requestId)) {
            throw new LlamaEngine.EngineException(LlamaEngine.ERR_UNKNOWN_REQUEST,
                    "requestId desconocido: " + requestId);
        }
        engine.cancelGeneration();
    }

    /**
     * Cancela cualquier generación en curso y espera a que su hilo termine. Lo usa {@code unload}
     * para no liberar el contexto bajo los pies de la generación.
     */
    void awaitIdle() throws InterruptedException {
        // worker is read once into a local because run sets it to null concurrently when it
        // finishes.
        Thread t = worker;
        if (t == null) {
            return;
        }
        try {
            engine.cancelGeneration();
        } catch (LlamaEngine.EngineException ignored) {
            // se ignora: igualmente se espera al hilo
        }
        // The join sits outside the try, so it still waits for the thread even if the cancel
        // request failed.
        t.join();
    }

    /** Reenvía los tokens contando cuántos y cuándo llegó el primero (ttft). */
    private static final class Counter implements TokenSink {
        private final TokenSink delegate;
        private final long startedNanos;
        int tokens = 0;
        /**
         * This stays -1 when no token is ever emitted.
         */
        long ttftMs = -1;

        Counter(TokenSink delegate, long startedNanos) {
            this.delegate = delegate;
            this.startedNanos = startedNanos;
        }

        @Override
        public void onToken(String text) {
            // Only the first token sets ttft. Integer division truncates, so 1,500,000 ns gives 1
            // ms.
            if (tokens == 0) {
                ttftMs = (System.nanoTime() - startedNanos) / 1_000_000;
            }
            tokens++;
            delegate.onToken(text);
        }
    }
}
