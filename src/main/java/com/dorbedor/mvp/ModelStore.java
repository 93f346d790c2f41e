package com.dorbedor.mvp;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Almacén local de artefactos del modelo.
 *
 * <p>Invariantes:
 * <ul>
 *   <li>Como mucho UNA variante instalada a la vez (dos durante la
 *       actualización, con el rollback temporal). Instalar la nueva sustituye
 *       a la anterior.</li>
 *   <li>El borrado mide lo liberado con el {@link StorageMeter} antes y
 *       después, y lista lo que queda en el directorio.</li>
 *   <li>Directorio interno ({@code Context.getNoBackupFilesDir()}), excluido
 *       del backup de plataforma.</li>
 *   <li>Antes de instalar o borrar se descarga el modelo con el
 *       {@link Unloader}.</li>
 * </ul>
 */
final class ModelStore implements ModelDownloader.Storage {

    // Costuras sin android.* para tests JVM.

    /** Qué cerrar antes de instalar o borrar: quien trabaja sobre el archivo. */
    interface Unloader {
        void unload();
    }

    /**
     * Bytes que ocupa la app (incluido su almacenamiento interno, donde viven
     * los modelos), según el SO.
     *
     * <p>{@link #UNKNOWN} cuando la plataforma no lo da: el llamador debe
     * reportarlo como no probado y no convertirlo en &laquo;0 bytes
     * liberados&raquo;.
     */
    interface StorageMeter {
        /** La plataforma no ofrece el dato. NUNCA 0: 0 se lee &laquo;nada se liberó&raquo;. */
        long UNKNOWN = -1L;

        /** Cuántos bytes ocupa la app ahora, o {@link #UNKNOWN}. */
        long appAndDataBytes();
    }

    /** Metadato de la promoción que se está instalando. */
    static final class InstallDescriptor {
        final String variantId;
        final String modelVersion;
        final int manifestVersion;
        final long sizeBytes;
        final String sha256;

        InstallDescriptor(String variantId, String modelVersion,
                          int manifestVersion, long sizeBytes, String sha256) {
            this.variantId = variantId;
            this.modelVersion = modelVersion;
            this.manifestVersion = manifestVersion;
            this.sizeBytes = sizeBytes;
            this.sha256 = sha256;
        }
    }

    /** Registro que debe publicarse en la misma instalación que promueve bytes. */
    interface InstallResolver {
        boolean metadataMatches(InstallDescriptor next);
        void recordMetadata(InstallDescriptor next);
    }

    /** Lo que prueba el borrado: que desapareció de verdad. */
    static final class DeletionReport {
        final boolean deleteReturnedTrue;
        final boolean absent;
        /** Bytes liberados: lo que el medidor de almacenamiento bajó
         *  alrededor del borrado. {@code -1} si la plataforma no da el dato;
         *  esa línea se reporta como no probada y NUNCA como un
         *  &laquo;0 liberados&raquo;. */
        final long freedBytes;
        /** {@code true} si lo liberado alcanza lo esperado dentro de la
         *  tolerancia; {@code null} si no hay medida. */
        final Boolean withinTolerance;
        final List<String> leftovers;

        DeletionReport(boolean deleteReturnedTrue, boolean absent,
                       long freedBytes, Boolean withinTolerance, List<String> leftovers) {
            this.deleteReturnedTrue = deleteReturnedTrue;
            this.absent = absent;
            this.freedBytes = freedBytes;
            this.withinTolerance = withinTolerance;
            this.leftovers = Collections.unmodifiableList(leftovers);
        }
    }

    static final class StoreException extends RuntimeException {
        final String code;
        StoreException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final String ERR_NO_ARTIFACT = "NO_ARTIFACT";
    static final String ERR_INSTALL_FAILED = "INSTALL_FAILED";

    private static final String MODEL_SUFFIX = ".gguf";
    private static final String PART_SUFFIX = ".gguf.part";
    private static final String VALIDATOR_SUFFIX = ".gguf.part.etag";
    private static final String ROLLBACK_SUFFIX = ".gguf.rollback";
    private static final String VARIANT_ID_PATTERN = "[A-Za-z0-9_-]{1,64}";

    private final File root;
    private final Unloader unloader;
    private final StorageMeter meter;
    private final InstallResolver installResolver;

    /** {@code root} es el directorio de modelos, ya resuelto por el llamador. */
    ModelStore(File root, Unloader unloader, StorageMeter meter) {
        // With no resolver, recovery treats metadata as always published and keeps whatever new
        // file it finds.
        this(root, unloader, meter, null);
    }

    ModelStore(File root, Unloader unloader, StorageMeter meter,
               InstallResolver installResolver) {
        this.root = root;
        this.unloader = unloader;
        this.meter = meter;
        this.installResolver = installResolver;
        // Una promoción interrumpida se resuelve antes de cualquier otro uso.
        recoverInterruptedInstall();
    }

    /** Directorio real de modelos: privado de la app y excluido del backup. */
    static ModelStore forContext(Context context, Unloader unloader) {
        return forContext(context, unloader, null);
    }

    static ModelStore forContext(Context context, Unloader unloader,
                                 InstallResolver installResolver) {
        return new ModelStore(
                new File(context.getNoBackupFilesDir(), "models"),
                unloader, androidMeter(context), installResolver);
    }

    /** Los bytes los cuenta el SO sobre lo que ocupa la app entera.
     *  Por debajo de Android 8 no hay medidor y se devuelve
     *  {@link StorageMeter#UNKNOWN}. */
    private static StorageMeter androidMeter(final Context context) {
        return new StorageMeter() {
            @Override
            public long appAndDataBytes() {
                // StorageStatsManager exists only from Android 8 (API 26).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return UNKNOWN;
                try {
                    StorageStatsManager statsManager = (StorageStatsManager) context
                            .getSystemService(Context.STORAGE_STATS_SERVICE);
                    StorageStats stats = statsManager.queryStatsForPackage(
                            StorageManager.UUID_DEFAULT,
                            context.getPackageName(),
                            android.os.Process.myUserHandle());
                    // appBytes + dataBytes: los modelos viven bajo los datos (noBackup).
                    return stats.getAppBytes() + stats.getDataBytes();
                } catch (Exception e) {
                    // Any failure while querying, such as a missing service or denied access,
                    // becomes UNKNOWN and never zero.
                    return UNKNOWN;
                }
            }
        };
    }

    File root() {
        return root;
    }

    /** Artefacto instalado de una variante (no garantiza que exista). */
    File installedFile(String variantId) {
        return new File(ensureRoot(), safe(variantId) + MODEL_SUFFIX);
    }

    @Override public File partFile(String variantId) {
        return new File(ensureRoot(), safe(variantId) + PART_SUFFIX);
    }

    private File validatorFile(String variantId) {
        return new File(ensureRoot(), safe(variantId) + VALIDATOR_SUFFIX);
    }

    @Override public String readValidator(String variantId) {
        File f = validatorFile(variantId);
        if (!f.isFile()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            // A file holding only whitespace is treated the same as a missing validator.
            String v = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
            return v.isEmpty() ? null : v;
        } catch (IOException e) {
            return null;    // ilegible = ausente
        }
    }

    @Override public void writeValidator(String variantId, String validator) {
        // Opening the stream truncates any previous validator. A null validator throws
        // NullPointerException, which this catch does not handle.
        try (FileOutputStream out = new FileOutputStream(validatorFile(variantId))) {
            out.write(validator.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Un validador a medio escribir no debe sobrevivir: se borra.
            validatorFile(variantId).delete();
        }
    }

    /**
     * If the .part cannot be deleted, the exception comes first and the validator is left in
     * place.
     */
    @Override public void discardPartial(String variantId) {
        deleteIfPresent(partFile(variantId), "artefacto parcial");
        deleteIfPresent(validatorFile(variantId), "validador");
    }

    /** Identificador de la variante instalada, o {@code null}. */
    String installedVariant() {
        List<File> installed = listInstalled();
        // If several variants are present, the alphabetically first one is returned.
        return installed.isEmpty() ? null : nameWithoutSuffix(installed.get(0), MODEL_SUFFIX);
    }

    /**
     * Promueve el {@code .part} al instalado y garantiza &laquo;como mucho una
     * variante&raquo;: el anterior se aparta primero como rollback temporal y
     * se borra SOLO tras renombrar el nuevo con éxito. Si falla, el rollback
     * vuelve a su sitio.
     */
    @Override
    public synchronized File install(String variantId) {
        // The publish step is a no-op, so this path never records metadata. The fixed descriptor
        // values reach the journal and are compared only if recovery runs with a resolver.
        return install(new InstallDescriptor(variantId, "legacy", 1,
                1L, "0000000000000000000000000000000000000000000000000000000000000000"),
                () -> {});
    }

    /**
     * Step order is what keeps recovery possible. The journal is written before any file moves, so
     * a crash at any later point is resolved by recoverInterruptedInstall. The old file is moved
     * aside before the rename, which also frees its name when the same variant is reinstalled. The
     * rollback is deleted only after metadata is published.
     */
    synchronized File install(InstallDescriptor next, Runnable publishMetadata) {
        String variantId = next.variantId;
        File part = partFile(variantId);
        if (!part.isFile()) {
            throw new StoreException(ERR_NO_ARTIFACT,
                    "no hay .part que instalar para " + variantId);
        }
        unloader.unload();    // se descarga el modelo antes de mover archivos

        List<File> installed = listInstalled();
        if (installed.size() > 1) {
            // Contradice la invariante (máx una): no se decide aquí qué borrar.
            throw new StoreException(ERR_INSTALL_FAILED,
                    "hay mas de una variante instalada");
        }

        File target = installedFile(variantId);
        File currentBackup = installed.isEmpty() ? null : installed.get(0);
        // "-" marks that there was no previous variant. Recovery reads the same marker to mean
        // there is no rollback.
        String oldVariant = currentBackup == null ? "-"
                : nameWithoutSuffix(currentBackup, MODEL_SUFFIX);
        ModelInstallJournal.write(ensureRoot(), oldVariant, next);

        File backup = currentBackup == null ? null : moveAside(currentBackup);
        if (!part.renameTo(target)) {
            restore(backup);
            ModelInstallJournal.clear(ensureRoot());
            throw new StoreException(ERR_INSTALL_FAILED, "promocion atomica fallida");
        }
        try {
            // The journal is still present here. With no resolver, recovery keeps the new file and
            // deletes the rollback. With a resolver, the outcome depends on whether metadata now
            // matches. Either way the caller gets INSTALL_FAILED.
            publishMetadata.run();
        } catch (RuntimeException e) {
            // Sin metadata publicada se reconcilia la promoción con el journal.
            recoverInterruptedInstall();
            throw new StoreException(ERR_INSTALL_FAILED,
                    "metadata de instalacion no persistida");
        }
        // Metadata is already published, but the journal is left in place. The next recovery sees
        // published metadata and deletes the leftover rollback.
        if (backup != null && backup.exists() && !backup.delete()) {
            throw new StoreException(ERR_INSTALL_FAILED,
                    "metadata nueva persistida pero rollback pendiente de limpieza");
        }
        // Un validador sobrante de esta variante ya no tiene .part al que aplicarse.
        deleteIfPresent(validatorFile(variantId), "validador");
        ModelInstallJournal.clear(ensureRoot());
        return target;
    }

    /** Completa o deshace una promoción pendiente según el journal. */
    private synchronized void recoverInterruptedInstall() {
        ModelInstallJournal.Entry pending = ModelInstallJournal.read(ensureRoot());
        if (pending == null) return;
        try {
            String oldVariant = pending.oldVariant;
            InstallDescriptor next = pending.next;
            File current = installedFile(pending.newVariant);
            // The name is rebuilt with the same rule moveAside uses: variant plus ROLLBACK_SUFFIX.
            File backup = "-".equals(oldVariant)
                    ? null
                    : new File(ensureRoot(), safe(oldVariant) + ROLLBACK_SUFFIX);
            // Decision table: new file present and metadata published means keep it and drop the
            // rollback. Not published with a rollback means delete the new file and restore the
            // old one. Not published on a first install means record it if the bytes match,
            // otherwise throw.
            if (current.isFile()) {
                // With no resolver, the bytes count as matching. Otherwise both length and SHA-256
                // must equal the journal descriptor, and a null descriptor never matches.
                boolean bytesExact = installResolver == null
                        || next != null && current.length() == next.sizeBytes
                        && ModelCrypto.sha256File(current).equals(next.sha256);
                // Una primera promoción puede morir tras el rename y antes de
                // publicar su metadata: si los bytes coinciden con el
                // descriptor del journal, se publica ahora.
                boolean publishedMetadata = installResolver == null
                        || bytesExact && installResolver.metadataMatches(next);
                // Only a first promotion, with no rollback, may record metadata during recovery.
                // With a rollback, unpublished metadata means rolling back instead.
                if (!publishedMetadata && backup == null && next != null) {
                    if (!bytesExact) throw new StoreException(ERR_INSTALL_FAILED,
                            "primera promocion no coincide con su descriptor");
                    installResolver.recordMetadata(next);
                    publishedMetadata = installResolver.metadataMatches(next);
                }
                if (publishedMetadata) {
                    if (backup != null) deleteIfPresent(backup, "rollback recuperado");
                } else if (backup != null) {
                    deleteIfPresent(current, "promocion sin metadata");
                    if (backup.isFile()) restore(backup);
                } else {
                    throw new StoreException(ERR_INSTALL_FAILED,
                            "promocion unica conservada sin metadata verificable");
                }
            } else if (backup != null && backup.isFile()) {
                restore(backup);
            }
            ModelInstallJournal.clear(ensureRoot());
        } catch (Exception e) {
            throw new StoreException(ERR_INSTALL_FAILED,
                    "no se pudo recuperar una instalacion interrumpida");
        }
    }

    private File moveAside(File current) {
        File backup = new File(ensureRoot(),
                nameWithoutSuffix(current, MODEL_SUFFIX) + ROLLBACK_SUFFIX);
        // A stale rollback from an earlier attempt is removed so the rename has a free target.
        deleteIfPresent(backup, "rollback obsoleto");
        if (!current.renameTo(backup)) {
            throw new StoreException(ERR_INSTALL_FAILED, "no se pudo preparar rollback");
        }
        return backup;
    }

    private void restore(File backup) {
        // A null or already missing rollback is a no-op, so this is safe to call after a failure
        // that happened before moveAside.
        if (backup != null && backup.exists() && !backup.renameTo(
                installedFile(nameWithoutSuffix(backup, ROLLBACK_SUFFIX)))) {
            throw new StoreException(ERR_INSTALL_FAILED,
                    "fallo promocion y fallo restaurar rollback");
        }
    }

    /**
     * Borra la variante del disco y prueba la desaparición: descarga el
     * modelo, borra, y mide lo liberado con el {@link StorageMeter}.
     */
    synchronized DeletionReport delete(String variantId, long expectedFreedBytes) {
        unloader.unload();
        // El peso real, justo antes y justo después.
        long before = meter.appAndDataBytes();
        File file = installedFile(variantId);
        // Returns false if the file was absent. The report is still built so the caller can see
        // absence and leftovers.
        boolean returned = file.delete();
        discardPartial(variantId);                 // sin .part colgado del modelo
        long after = meter.appAndDataBytes();
        // Un medidor que falla NO se traduce en un cero: se reporta UNKNOWN.
        long freed = before == StorageMeter.UNKNOWN || after == StorageMeter.UNKNOWN
                ? StorageMeter.UNKNOWN : before - after;
        // Example: expected 1000 gives a threshold of 950.0, so freed 950 passes and 949 fails. A
        // negative value (the app grew) always fails. An expected 0 passes on any non-negative
        // measure.
        Boolean withinTolerance = freed == StorageMeter.UNKNOWN ? null
                : freed >= 0 && freed >= expectedFreedBytes * FREED_TOLERANCE;

        // Qué queda en el directorio de modelos: la prueba de «sin restos».
        List<String> leftovers = new ArrayList<>();
        // Lists every name in the directory, not only this variant's files.
        File[] children = ensureRoot().listFiles();
        if (children != null) {
            for (File c : children) leftovers.add(c.getName());
            Collections.sort(leftovers);
        }
        return new DeletionReport(returned, !file.exists(), freed, withinTolerance, leftovers);
    }

    /** Fracción mínima de lo esperado que debe liberarse al borrar. */
    static final double FREED_TOLERANCE = 0.95;

    /** Borrado esperando liberar el tamaño actual del archivo instalado. */
    DeletionReport delete(String variantId) {
        File file = installedFile(variantId);
        // A missing file gives an expected value of 0, so the tolerance check passes whenever a
        // measure exists.
        long expected = file.isFile() ? file.length() : 0L;   // medido ANTES
        return delete(variantId, expected);
    }

    private List<File> listInstalled() {
        File[] children = ensureRoot().listFiles();
        if (children == null) return Collections.emptyList();
        List<File> installed = new ArrayList<>();
        for (File candidate : children) {
            if (isCanonicalInstalledArtifact(candidate)) {
                installed.add(candidate);
            }
        }
        Collections.sort(installed);    // orden determinista
        return installed;
    }

    private static boolean isCanonicalInstalledArtifact(File candidate) {
        if (!candidate.isFile()) return false;
        String name = candidate.getName();
        // Only names that ModelManifest.isCatalogVariantId accepts count as installed. Other .gguf
        // files are ignored, including by the at-most-one check.
        if (!name.endsWith(MODEL_SUFFIX)) return false;
        String id = name.substring(0, name.length() - MODEL_SUFFIX.length());
        return ModelManifest.isCatalogVariantId(id);
    }

    private static String nameWithoutSuffix(File file, String suffix) {
        String name = file.getName();
        // The name must end with the suffix. All callers pass files already selected by that
        // suffix.
        return name.substring(0, name.length() - suffix.length());
    }

    private File ensureRoot() {
        // The isDirectory check is repeated after mkdirs fails, so a directory created
        // concurrently still counts as success.
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
            throw new StoreException(ERR_INSTALL_FAILED,
                    "no se pudo crear el directorio de modelos");
        }
        return root;
    }

    private static void deleteIfPresent(File file, String what) {
        if (file.exists() && !file.delete()) {
            throw new StoreException(ERR_INSTALL_FAILED, "no se pudo borrar " + what);
        }
    }

    /** Nunca se compone una ruta con una variante que no sea un
     *  identificador simple. */
    private static String safe(String variantId) {
        // Allows 1 to 64 letters, digits, '_' or '-'. No '.' or '/' can appear, so an id cannot
        // reach outside root or carry its own suffix.
        if (variantId == null || !variantId.matches(VARIANT_ID_PATTERN)) {
            throw new StoreException(ERR_INSTALL_FAILED,
                    "identificador de variante no admitido: " + variantId);
        }
        return variantId;
    }

    /** Nombres de cuanto hay en el directorio de modelos, ordenados. */
    List<String> listAll() {
        File[] children = ensureRoot().listFiles();
        if (children == null) return Collections.emptyList();
        String[] names = new String[children.length];
        for (int i = 0; i < children.length; i++) names[i] = children[i].getName();
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
