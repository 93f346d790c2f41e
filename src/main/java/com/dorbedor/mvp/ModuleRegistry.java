package com.dorbedor.mvp;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

/**
 * Registro persistente del anti-replay del Module Manager por scope. Por cada scope guarda la
 * mayor secuencia aceptada, que nunca puede decrecer, y el {@code payloadSha256} del último
 * package aceptado.
 *
 * <p>Un fichero ausente se trata como secuencia 0; una entrada de scope corrupta lanza
 * {@link IllegalStateException}.
 */
final class ModuleRegistry implements ModuleSequenceStore {

    private static final String FILE_NAME = "anti-replay.json";

    private final AtomicJsonFile file;

    ModuleRegistry(File moduleRoot) {
        // The state file sits in its own subdirectory of the given root, named
        // "module-manager-state".
        this.file = new AtomicJsonFile(new File(moduleRoot, "module-manager-state"), FILE_NAME);
    }

    static ModuleRegistry forContext(Context context) {
        // noBackupFilesDir is excluded from Android Auto Backup, so this anti-replay state is
        // never restored from a backup.
        return new ModuleRegistry(context.getNoBackupFilesDir());
    }

    /** Mayor secuencia aceptada para el scope, o 0 si nunca se ha registrado ninguna. */
    @Override
    public synchronized long highestAccepted(String scope) {
        JSONObject sequences = scopeObject(scope);
        if (sequences == null) {
            return 0;
        }
        // org.json reads a stored number back as Integer or Long depending on its size, so both
        // count. A Double such as 5.0, a numeric string or a missing key yields -1, and the entry
        // is reported as corrupt.
        long highest = asNonNegativeLong(sequences.opt("sequence"));
        if (highest < 0L) {
            throw new IllegalStateException(
                    "entrada anti-replay corrupta para scope=" + scope
                            + ": 'sequence' ausente, no es entero, o es negativo");
        }
        return highest;
    }

    /**
     * Devuelve el valor como {@code long} solo si es un entero (int/long) no negativo de JSON; en los
     * demás casos devuelve {@code -1}. Tipar el sentinela como {@code long} evita que un
     * {@link Integer} se desempaquete a 0 (que se confundiría con un campo ausente legítimo).
     */
    private static long asNonNegativeLong(Object value) {
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            return -1L;
        }
        long longValue = ((Number) value).longValue();
        return longValue < 0L ? -1L : longValue;
    }

    /**
     * {@code payloadSha256} del último package aceptado para el scope, o {@code null} si nunca se
     * registró ninguno.
     */
    @Override
    public synchronized String acceptedPayloadSha256(String scope) {
        JSONObject sequences = scopeObject(scope);
        if (sequences == null) {
            return null;
        }
        // An explicit JSON null arrives as JSONObject.NULL, which is not a String, so it is
        // reported as corrupt.
        Object value = sequences.opt("payloadSha256");
        if (value instanceof String) {
            return (String) value;
        }
        throw new IllegalStateException(
                "entrada anti-replay corrupta para scope=" + scope
                        + ": 'payloadSha256' ausente o no es string");
    }

    /** Registra (o sube) la secuencia y el {@code payloadSha256} aceptados para el scope. */
    @Override
    public synchronized void record(String scope, long sequence, String payloadSha256) {
        // This also throws on a corrupt entry, so a corrupt scope is never silently overwritten.
        // Equal sequences pass: with 5 stored, recording 5 replaces the payloadSha256, while
        // recording 4 is rejected.
        long current = highestAccepted(scope);
        if (sequence < current) {
            throw new IllegalStateException(
                    "la secuencia anti-replay nunca puede decrecer: scope=" + scope);
        }
        try {
            JSONObject entry = new JSONObject();
            entry.put("sequence", sequence);
            // org.json drops a key whose value is null. A null payloadSha256 therefore leaves the
            // entry without it, and later reads of this scope throw.
            entry.put("payloadSha256", payloadSha256);
            // The whole file is rewritten, so every other scope is carried over from this fresh
            // read.
            JSONObject root = readRootOrEmpty();
            root.put(scope, entry);
            file.write(root);
        } catch (Exception e) {
            throw new IllegalStateException("no se pudo serializar el estado anti-replay", e);
        }
    }

    /** IllegalStateException (corrupción) si la entrada del scope existe pero no es un objeto. */
    private JSONObject scopeObject(String scope) {
        JSONObject root = readRootOrEmpty();
        // A JSON null stored under the scope counts as present and is rejected below because it is
        // not an object.
        if (!root.has(scope)) {
            return null;
        }
        Object value = root.opt(scope);
        if (!(value instanceof JSONObject)) {
            throw new IllegalStateException(
                    "entrada anti-replay corrupta para scope=" + scope + ": no es un objeto JSON");
        }
        return (JSONObject) value;
    }

    private JSONObject readRootOrEmpty() {
        JSONObject root = file.readObjectStrict();
        // A null from readObjectStrict reads as an empty registry: every scope then reports
        // sequence 0 and no payloadSha256.
        return root != null ? root : new JSONObject();
    }
}
