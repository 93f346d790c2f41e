package com.dorbedor.mvp;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plugin Capacitor con el runtime local de modelos GGUF:
 * <ul>
 *   <li>métodos {@code load(variant)}, {@code generate(prompt, maxTokens?, seed?, jsonSchema?)},
 *       {@code cancel(requestId)}, {@code unload()}, {@code status()};</li>
 *   <li>errores tipados: reject con el mensaje y el {@code code} de
 *       {@link LlamaEngine.EngineException};</li>
 *   <li>eventos {@code token {requestId,text}}, {@code done {requestId,ttftMs,tokens,tokensPerSecond,cancelled}}
 *       y {@code error {requestId,code,message}}.</li>
 * </ul>
 *
 * Los tokens salen por {@link LlamaGenerator} en un hilo propio y se notifican desde ese hilo.
 */
@CapacitorPlugin(name = "Llama")
public class LlamaPlugin extends Plugin {
    /** Subdirectorio de noBackupFilesDir con los modelos descargados ({@code models/<variant>.gguf}). */
    private static final String MODELS_DIR = "models";

    /** Prompt de sistema de la sesión. */
    private static final String SYSTEM_PROMPT = "Eres el asistente de Dorbedor. Responde en el idioma "
            + "del usuario, breve y util.";
    /** Valores por defecto cuando la llamada no los manda. */
    private static final int DEFAULT_MAX_TOKENS = 512;
    private static final int DEFAULT_SEED = 0;

    /**
     * La instancia viva del plugin, expuesta a la capa de mantenimiento de modelos, que corre fuera
     * de la llamada JS.
     */
    private static final AtomicReference<LlamaPlugin> ACTIVE = new AtomicReference<>();

    private LlamaEngine engine;
    private LlamaGenerator generator;
    private LlamaContextPolicy contextPolicy;

    @Override
    public void load() {
        engine = new LlamaEngine(getContext().getApplicationInfo().nativeLibraryDir);
        generator = new LlamaGenerator(engine);
        contextPolicy = new LlamaContextPolicy(
                getContext().getResources().getInteger(R.integer.local_ai_context_ligera),
                getContext().getResources().getInteger(R.integer.local_ai_context_equilibrada));
        // The latest instance to load wins. handleOnDestroy clears the reference only if it still
        // points to this instance, so an older instance can't wipe a newer one.
        ACTIVE.set(this);
    }

    @Override
    protected void handleOnDestroy() {
        ACTIVE.compareAndSet(this, null);
        super.handleOnDestroy();
    }

    /**
     * Descarga el modelo de RAM para el mantenimiento de modelos. Espera primero a que termine una
     * generación en curso.
     *
     * @throws IllegalStateException si el runtime no está disponible o no se pudo descargar.
     */
    static void unloadForModelMaintenance() {
        LlamaPlugin plugin = ACTIVE.get();
        // These fields stay null until load() has run on the plugin.
        if (plugin == null || plugin.generator == null || plugin.engine == null) {
            throw new IllegalStateException("runtime local no disponible para mantenimiento");
        }
        try {
            // The generation must finish before unload so the context isn't freed under it. This
            // blocks the calling thread until the worker ends.
            plugin.generator.awaitIdle();
            plugin.engine.unload();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("mantenimiento interrumpido", e);
        } catch (LlamaEngine.EngineException e) {
            throw new IllegalStateException("no se pudo descargar el modelo de RAM", e);
        }
    }

    /**
     * load({variant, contextTokens?}) => estado del runtime. Resuelve la variant a su .gguf local y
     * carga el modelo con el contexto que decide {@link LlamaContextPolicy}.
     */
    @PluginMethod
    public void load(PluginCall call) {
        String variant = call.getString("variant");
        // A whitespace-only variant is rejected too, with the NO_MODEL code.
        if (variant == null || variant.trim().isEmpty()) {
            call.reject("falta variant", LlamaEngine.ERR_NO_MODEL);
            return;
        }
        try {
            // contextTokens is passed raw and is null when the call omits it. The policy decides
            // both the requested and the safe maximum values.
            LlamaContextPolicy.Decision context = contextPolicy.resolve(variant,
                    call.getData().opt("contextTokens"));
            engine.load(modelFile(variant), variant, context.requested, context.maxSafe);
            call.resolve(statusPayload());
        } catch (LlamaEngine.EngineException e) {
            call.reject(e.getMessage(), e.code);
        }
    }

    /**
     * generate({prompt, maxTokens?, seed?, jsonSchema?}) => {@code {requestId}}. Asíncrono: la salida
     * llega por los eventos {@code token}/{@code done}/{@code error}.
     */
    @PluginMethod
    public void generate(PluginCall call) {
        String prompt = call.getString("prompt");
        // An empty prompt is rejected with the UNKNOWN_REQUEST code.
        if (prompt == null || prompt.isEmpty()) {
            call.reject("falta prompt", LlamaEngine.ERR_UNKNOWN_REQUEST);
            return;
        }
        String templatedPrompt = QwenChatTemplate.build(SYSTEM_PROMPT,
                Collections.singletonList(new QwenChatTemplate.Message("user", prompt)));

        // The id is always generated here and never taken from the caller.
        String requestId = UUID.randomUUID().toString();
        // When omitted, maxTokens defaults to 512 and seed to 0.
        int maxTokens = call.getInt("maxTokens", DEFAULT_MAX_TOKENS);
        int seed = call.getInt("seed", DEFAULT_SEED);
        String jsonSchema = call.getString("jsonSchema");
        try {
            // start returns right after spawning the worker, so token events may arrive before
            // this call resolves with the requestId.
            generator.start(requestId, templatedPrompt, maxTokens, seed, jsonSchema,
                    new BridgeListener(requestId));
        } catch (LlamaEngine.EngineException e) {
            call.reject(e.getMessage(), e.code);
            return;
        }
        JSObject result = new JSObject();
        result.put("requestId", requestId);
        call.resolve(result);
    }

    /**
     * cancel({requestId}). La salida cortada se cierra con su done ({@code cancelled:true}); el
     * resolve solo confirma que se solicitó.
     */
    @PluginMethod
    public void cancel(PluginCall call) {
        try {
            // A missing requestId arrives as null and is rejected as UNKNOWN_REQUEST.
            generator.cancel(call.getString("requestId"));
            call.resolve();
        } catch (LlamaEngine.EngineException e) {
            call.reject(e.getMessage(), e.code);
        }
    }

    /**
     * unload(). Espera a que cualquier generación termine antes de liberar el modelo.
     */
    @PluginMethod
    public void unload(PluginCall call) {
        try {
            // This blocks the plugin call until any running generation has ended.
            generator.awaitIdle();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The model stays loaded when the wait is interrupted.
            call.reject("interrumpido esperando a que termine la generacion", LlamaEngine.ERR_CANCELLED);
            return;
        }
        try {
            engine.unload();
        } catch (LlamaEngine.EngineException e) {
            call.reject(e.getMessage(), e.code);
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(statusPayload());
    }

    private JSObject statusPayload() {
        JSObject result = new JSObject();
        result.put("loaded", engine.isLoaded());
        result.put("variant", engine.loadedVariant());
        result.put("modelBytes", engine.modelBytes());
        result.put("generating", generator.isGenerating());
        // contexto que aplicó la carga vs. tope seguro
        result.put("configuredContextTokens", engine.configuredContextTokens());
        result.put("maxSafeContextTokens", engine.maxSafeContextTokens());
        return result;
    }

    /** Archivo GGUF de una variant: {@code <noBackupFilesDir>/models/<variant>.gguf}. */
    private File modelFile(String variant) {
        return new File(new File(getContext().getNoBackupFilesDir(), MODELS_DIR), variant + ".gguf");
    }

    /** Puente generador → eventos Capacitor. */
    private final class BridgeListener implements LlamaGenerator.Listener {
        private final String requestId;

        BridgeListener(String requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onToken(String text) {
            JSObject event = new JSObject();
            event.put("requestId", requestId);
            event.put("text", text);
            // This is called on the generation thread, once per token.
            notifyListeners("token", event);
        }

        @Override
        public void onDone(String requestId, long ttftMs, int tokens, double tokensPerSecond,
                           boolean cancelled) {
            JSObject event = new JSObject();
            // The parameter shadows the field. run passes the id given to start, so both hold the
            // same value.
            event.put("requestId", requestId);
            event.put("ttftMs", ttftMs);
            event.put("tokens", tokens);
            event.put("tokensPerSecond", tokensPerSecond);
            event.put("cancelled", cancelled);
            notifyListeners("done", event);
        }

        @Override
        public void onError(String requestId, String code, String message) {
            JSObject event = new JSObject();
            event.put("requestId", requestId);
            event.put("code", code);
            event.put("message", message);
            notifyListeners("error", event);
        }
    }

}
