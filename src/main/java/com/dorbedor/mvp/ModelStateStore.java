/*
 * Persists anti-replay state, the last verified manifest envelope, installed model metadata and an
 * in-progress transfer record as small files in a local-ai-state directory inside the given
 * no-backup directory. Every non-private method is synchronized on the instance, and every write
 * goes through writeText, which writes a .tmp file, syncs it and renames it over the target,
 * falling back to moving the current file to .old first. Reads and writes start with recoverWrite,
 * which restores a leftover .old when the main file is gone and removes stale .tmp and .old files.
 * Corrupt installed or transfer records are deleted and read as absent, while corrupt anti-replay
 * state throws.
 */
package com.dorbedor.mvp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Estado nativo y no-backup para anti-replay, metadata instalada y recuperacion.
 * Cada escritura tiene .tmp/.old y recovery al iniciar una lectura o escritura.
 */
final class ModelStateStore implements ModelVerifier.VersionStore, ModelStore.InstallResolver {
    /**
     * File names inside root; each may also have .tmp and .old siblings during or after an
     * interrupted write.
     */
    private static final String REPLAY = "anti-replay.json";
    private static final String ENVELOPE = "manifest-envelope.json";
    private static final String INSTALLED = "installed.json";
    private static final String TRANSFER = "transfer.json";

    private final File root;

    ModelStateStore(File noBackupFilesDir) {
        this.root = new File(noBackupFilesDir, "local-ai-state");
        // Throws IllegalStateException if the directory cannot be created; writeText repeats the
        // check before every write.
        ensureRoot();
    }

    @Override
    public synchronized int highestAccepted() {
        JSONObject object = readReplay();
        // No stored state reads as 0, so any stored version, which readReplay requires to be at
        // least 1, is above it.
        return object == null ? 0 : object.optInt("version", 0);
    }

    @Override
    public synchronized String acceptedPayloadSha256() {
        JSONObject object = readReplay();
        return object == null ? null : object.optString("payloadSha256", null);
    }

    @Override
    public synchronized void record(int version, String payloadSha256) {
        // Equal versions are allowed and overwrite the stored hash, e.g. with 5 stored, record(5,
        // h) succeeds and record(4, h) throws.
        if (version < highestAccepted()) {
            throw new IllegalStateException("la version anti-replay nunca puede decrecer");
        }
        try {
            JSONObject object = new JSONObject();
            object.put("version", version);
            object.put("payloadSha256", payloadSha256);
            writeObject(REPLAY, object);
        } catch (Exception failure) {
            throw new IllegalStateException("no se pudo serializar el estado anti-replay", failure);
        }
    }

    synchronized void saveVerifiedEnvelope(String envelope) {
        try {
            // Only checks that payload and signature are strings; the original text, not a
            // re-serialized copy, is stored, and a missing key also ends in IllegalStateException.
            JSONObject object = new JSONObject(envelope);
            if (!(object.get("payload") instanceof String)
                    || !(object.get("signature") instanceof String)) {
                throw new IllegalArgumentException("sobre incompleto");
            }
            writeText(ENVELOPE, envelope);
        } catch (Exception failure) {
            throw new IllegalStateException("no se pudo persistir el sobre verificado", failure);
        }
    }

    synchronized String cachedEnvelope() {
        // Returns the stored text without parsing it, or null when nothing is saved or the file
        // cannot be read.
        recoverWrite(ENVELOPE);
        return readTextOrNull(new File(root, ENVELOPE));
    }

    synchronized void recordInstalled(ModelManifest.Variant variant, int manifestVersion) {
        recordMetadata(new ModelStore.InstallDescriptor(
                variant.id,
                variant.modelVersion,
                manifestVersion,
                variant.sizeBytes,
                variant.sha256));
    }

    synchronized Installed installed() {
        JSONObject object = readObject(INSTALLED);
        if (object == null) {
            return null;
        }
        // Missing or mistyped fields delete the file, so damaged metadata reads as nothing
        // installed; text that is not JSON at all gets null from readObject and leaves the file in
        // place.
        try {
            return new Installed(
                    object.getString("variant"),
                    object.getString("modelVersion"),
                    object.getInt("manifestVersion"),
                    object.getLong("sizeBytes"),
                    object.getString("sha256"));
        } catch (Exception failure) {
            clearInstalled();
            return null;
        }
    }

    @Override
    public synchronized boolean metadataMatches(ModelStore.InstallDescriptor descriptor) {
        Installed installed = installed();
        // True only when a record exists and all five fields equal the descriptor's.
        return installed != null
                && installed.variant.equals(descriptor.variantId)
                && installed.modelVersion.equals(descriptor.modelVersion)
                && installed.manifestVersion == descriptor.manifestVersion
                && installed.sizeBytes == descriptor.sizeBytes
                && installed.sha256.equals(descriptor.sha256);
    }

    @Override
    public synchronized void recordMetadata(ModelStore.InstallDescriptor descriptor) {
        JSONObject object = new JSONObject();
        try {
            object.put("variant", descriptor.variantId);
            object.put("modelVersion", descriptor.modelVersion);
            object.put("manifestVersion", descriptor.manifestVersion);
            object.put("sizeBytes", descriptor.sizeBytes);
            object.put("sha256", descriptor.sha256);
            writeObject(INSTALLED, object);
        } catch (Exception failure) {
            throw new IllegalStateException("no se pudo recuperar metadata instalada", failure);
        }
    }

    synchronized void clearInstalled() {
        deleteIfPresent(new File(root, INSTALLED));
    }

    synchronized void recordTransfer(String requestId, String variant, int manifestVersion) {
        try {
            JSONObject object = new JSONObject();
            object.put("requestId", requestId);
            object.put("variant", variant);
            object.put("manifestVersion", manifestVersion);
            writeObject(TRANSFER, object);
        } catch (Exception failure) {
            throw new IllegalStateException("no se pudo persistir la transferencia", failure);
        }
    }

    synchronized Transfer transfer() {
        JSONObject object = readObject(TRANSFER);
        if (object == null) {
            return null;
        }
        try {
            String requestId = object.getString("requestId");
            String variant = object.getString("variant");
            int manifestVersion = object.getInt("manifestVersion");
            // The variant pattern here also allows uppercase letters, unlike manifest ids; an
            // empty request id or a manifest version below 1 clears the record just like a parse
            // failure.
            if (requestId.isEmpty()
                    || !variant.matches("[A-Za-z0-9_-]{1,64}")
                    || manifestVersion < 1) {
                throw new IllegalArgumentException("transferencia fuera de dominio");
            }
            return new Transfer(requestId, variant, manifestVersion);
        } catch (Exception failure) {
            clearTransfer();
            return null;
        }
    }

    synchronized void clearTransfer() {
        deleteIfPresent(new File(root, TRANSFER));
    }

    private JSONObject readObject(String name) {
        recoverWrite(name);
        String text = readTextOrNull(new File(root, name));
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception failure) {
            return null;
        }
    }

    private JSONObject readReplay() {
        recoverWrite(REPLAY);
        File file = new File(root, REPLAY);
        String text = readTextOrNull(file);
        if (text == null) {
            // A file that exists but cannot be read throws instead of returning null, so
            // unreadable state is never taken as no state and the highest version cannot fall back
            // to 0.
            if (file.exists()) {
                throw new IllegalStateException("estado anti-replay ilegible");
            }
            return null;
        }
        try {
            JSONObject object = new JSONObject(text);
            Object version = object.get("version");
            Object payload = object.get("payloadSha256");
            // Version must be a JSON integer of at least 1 and the hash 64 lowercase hex digits;
            // anything else throws.
            if (!(version instanceof Integer)
                    || (Integer) version < 1
                    || !(payload instanceof String)
                    || !((String) payload).matches("[0-9a-f]{64}")) {
                throw new IllegalStateException("estado anti-replay fuera de dominio");
            }
            return object;
        } catch (RuntimeException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IllegalStateException("estado anti-replay corrupto", failure);
        }
    }

    private void writeObject(String name, JSONObject value) {
        writeText(name, value.toString());
    }

    private void writeText(String name, String value) {
        // Recovering first resolves any .tmp or .old left by an interrupted earlier write before
        // this write reuses those names.
        ensureRoot();
        recoverWrite(name);
        File file = new File(root, name);
        File tmp = new File(root, name + ".tmp");
        // The stream truncates any old .tmp, and the sync puts the bytes on disk before the rename
        // makes them visible under the real name.
        try (FileOutputStream out = new FileOutputStream(tmp, false)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (IOException failure) {
            deleteIfPresent(tmp);
            throw new IllegalStateException("escritura de estado fallida", failure);
        }
        // If renaming over the existing file fails, the current file is moved to .old, the new one
        // is renamed in, and .old is then deleted.
        if (!tmp.renameTo(file)) {
            File old = new File(root, name + ".old");
            deleteIfPresent(old);
            if (file.exists() && !file.renameTo(old)) {
                deleteIfPresent(tmp);
                throw new IllegalStateException("no se pudo apartar el estado anterior");
            }
            if (!tmp.renameTo(file)) {
                // Puts the previous state back; if this rename fails too, the next recoverWrite
                // finds .old with no main file and restores it.
                if (old.exists()) {
                    old.renameTo(file);
                }
                throw new IllegalStateException("promocion atomica del estado fallida");
            }
            deleteIfPresent(old);
        }
    }

    private void recoverWrite(String name) {
        File file = new File(root, name);
        File old = new File(root, name + ".old");
        File tmp = new File(root, name + ".tmp");
        // A missing main file with an .old present means a write stopped after moving the old
        // state aside, so .old is restored and the unpromoted .tmp discarded.
        if (!file.exists() && old.exists() && !old.renameTo(file)) {
            throw new IllegalStateException("no se pudo restaurar estado " + name);
        }
        if (file.exists()) {
            deleteIfPresent(old);
        }
        deleteIfPresent(tmp);
    }

    private static String readTextOrNull(File file) {
        // Missing or non-regular files and read errors all give null; readReplay tells these apart
        // with exists().
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            return null;
        }
    }

    private void ensureRoot() {
        // The second isDirectory covers mkdirs returning false because the directory appeared
        // between the two checks.
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
            throw new IllegalStateException("no se pudo crear estado local no-backup");
        }
    }

    private static void deleteIfPresent(File file) {
        // A file that exists but cannot be deleted throws, so the caller never proceeds as if it
        // were gone.
        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("no se pudo borrar estado " + file.getName());
        }
    }

    static final class Installed {
        final String variant;
        final String modelVersion;
        final int manifestVersion;
        final long sizeBytes;
        final String sha256;

        Installed(String variant, String modelVersion, int manifestVersion,
                  long sizeBytes, String sha256) {
            this.variant = variant;
            this.modelVersion = modelVersion;
            this.manifestVersion = manifestVersion;
            this.sizeBytes = sizeBytes;
            this.sha256 = sha256;
        }
    }

    static final class Transfer {
        final String requestId;
        final String variant;
        final int manifestVersion;

        Transfer(String requestId, String variant, int manifestVersion) {
            this.requestId = requestId;
            this.variant = variant;
            this.manifestVersion = manifestVersion;
        }
    }
}
