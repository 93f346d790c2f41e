package com.dorbedor.mvp;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Almacén local de paquetes de módulos. Aísla los ZIP por slug, los extrae a «staging» con
 * límites, valida el entry point, promueve de forma atómica con rollback, y solo entrega al
 * runtime la carpeta «active».
 *
 * <p>Esquema de estado por módulo:
 * <pre>
 * &lt;noBackupFilesDir&gt;/modules/&lt;slug&gt;/
 *     download.part                   destino temporal de la descarga
 *     staging/                        extracción aislada previa a la validación
 *     active/                         bundle activo (lo único que ve el runtime)
 *     rollback/                       versión anterior, restaurable
 * </pre>
 */
final class ModuleStore implements ModulePackageDownloader.Storage {

    private static final String ACTIVE = "active";
    private static final String ROLLBACK = "rollback";
    private static final String STAGING = "staging";
    private static final String DOWNLOAD_PART = "download.part";
    static final String ERR_INSTALL_FAILED = "INSTALL_FAILED";
    /**
     * Only lowercase letters, digits and hyphens are allowed. A slug therefore never contains '/'
     * or '.', and every module folder stays a direct child of root.
     */
    private static final String MODULE_SLUG_PATTERN = "[a-z0-9-]{1,128}";
    /**
     * This pattern is also applied to the metadata read back from disk. isSafeEntryPoint adds the
     * '..', leading '/' and "://" checks on top of it.
     */
    private static final String ENTRY_POINT_PATTERN = "[A-Za-z0-9._/-]{1,256}";
    private static final String CHANNEL_PATTERN = "stable|beta";
    private static final String RUNTIME_DIR = ".dorbedor";
    private static final String RUNTIME_METADATA = "module-runtime.json";

    /** Descriptor mínimo de la instalación. */
    static final class InstallDescriptor {
        final String moduleSlug;
        /** Canal del lanzamiento (stable|beta) que se materializa; metadata runtime junto al bundle. */
        final String channel;
        final String entryPoint;
        /** Rango de compatibilidad de la API del host. */
        final String hostApiMin;
        final String hostApiMax;
        /** version_semver del lanzamiento; opcional. */
        final String moduleSemver;
        final String packageSha256;
        final long packageSizeBytes;

        InstallDescriptor(String moduleSlug, String packageSha256, long packageSizeBytes) {
            this(moduleSlug, null, null, null, null, null, packageSha256, packageSizeBytes);
        }

        InstallDescriptor(String moduleSlug, String channel, String entryPoint,
                String packageSha256, long packageSizeBytes) {
            this(moduleSlug, channel, entryPoint, null, null, null, packageSha256, packageSizeBytes);
        }

        InstallDescriptor(String moduleSlug, String channel, String entryPoint,
                String hostApiMin, String hostApiMax, String packageSha256,
                long packageSizeBytes) {
            this(moduleSlug, channel, entryPoint, hostApiMin, hostApiMax, null,
                    packageSha256, packageSizeBytes);
        }

        InstallDescriptor(String moduleSlug, String channel, String entryPoint,
                String hostApiMin, String hostApiMax, String moduleSemver,
                String packageSha256, long packageSizeBytes) {
            this.moduleSlug = moduleSlug;
            this.channel = channel;
            this.entryPoint = entryPoint;
            this.hostApiMin = hostApiMin;
            this.hostApiMax = hostApiMax;
            this.moduleSemver = moduleSemver;
            this.packageSha256 = packageSha256;
            this.packageSizeBytes = packageSizeBytes;
        }
    }

    /** Fallo determinista de almacén con código canónico. */
    static final class StoreException extends RuntimeException {
        final String code;

        StoreException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Metadata runtime junto al bundle activo: canal, entry point y rango host-api persistido. */
    static final class InstalledMetadata {
        final String channel;
        final String entryPoint;
        /** Rango host-api persistido. */
        final ModuleManifest.HostApiRange hostApiRange;
        /** version_semver persistido; null si el bundle se instaló sin él. */
        final String moduleSemver;

        InstalledMetadata(String channel, String entryPoint, ModuleManifest.HostApiRange hostApiRange) {
            this(channel, entryPoint, hostApiRange, null);
        }

        InstalledMetadata(String channel, String entryPoint, ModuleManifest.HostApiRange hostApiRange,
                String moduleSemver) {
            this.channel = channel;
            this.entryPoint = entryPoint;
            this.hostApiRange = hostApiRange;
            this.moduleSemver = moduleSemver;
        }
    }

    /** Directorio base ({@code noBackupFilesDir}/modules). */
    private final File root;

    ModuleStore(File root) {
        this.root = root;
        // Recovery runs before any other call, so an install interrupted by a crash is settled
        // before a new one touches the same folders. A recovery failure propagates out of this
        // constructor.
        recoverAllInterruptedInstalls();
    }

    static ModuleStore forContext(Context context) {
        return new ModuleStore(new File(context.getNoBackupFilesDir(), "modules"));
    }

    /** Carpeta «active» del módulo; el runtime del Module Manager se alimenta de aquí. */
    File activeDir(String moduleSlug) {
        return new File(moduleDir(moduleSlug), ACTIVE);
    }

    boolean hasActive(String moduleSlug) {
        return activeDir(moduleSlug).isDirectory();
    }

    /**
     * Indica si el bundle activo tiene metadata runtime válida, según
     * {@link #activeMetadata(String)}; ante metadata ilegible o fuera de dominio devuelve
     * {@code false}.
     */
    boolean hasRuntimeMetadataFile(String moduleSlug) {
        try {
            // Any failure reading or validating the metadata counts as "no metadata" here, unlike
            // activeMetadata, which throws.
            return activeMetadata(moduleSlug) != null;
        } catch (RuntimeException corrupt) {
            return false;
        }
    }

    /** Canal del bundle activo ({@code stable|beta}) leído de su metadata runtime, o null si falta. */
    String activeChannel(String moduleSlug) {
        InstalledMetadata metadata = activeMetadata(moduleSlug);
        return metadata == null ? null : metadata.channel;
    }

    /**
     * Metadata runtime del bundle activo (canal, entry point y rango host-api persistido), o null si
     * el bundle no tiene metadata. Metadata presente pero fuera de dominio, o ilegible, fallan en
     * bloque (nunca se recurre a defaults).
     */
    InstalledMetadata activeMetadata(String moduleSlug) {
        if (!hasActive(moduleSlug)) {
            return null;
        }
        File dir = new File(activeDir(moduleSlug), RUNTIME_DIR);
        File metadata = new File(dir, RUNTIME_METADATA);
        // Missing metadata is legitimate, because it is only written when a channel or entry point
        // was given. It yields null, not an error.
        if (!metadata.exists()) {
            return null;
        }
        if (!dir.isDirectory()) {
            throw new StoreException(ERR_INSTALL_FAILED, "metadata runtime no es un directorio");
        }
        JSONObject stored = new AtomicJsonFile(dir, RUNTIME_METADATA).readObjectStrict();
        if (stored == null) {
            throw new StoreException(ERR_INSTALL_FAILED, "metadata runtime ausente");
        }
        Object channel = stored.opt("channel");
        Object entryPoint = stored.opt("entry_point");
        Object hostApiMin = stored.opt("host_api_min");
        Object hostApiMax = stored.opt("host_api_max");
        // Every field is re-validated just as on write. An inverted range such as min 2.0.0 and
        // max 1.0.0 fails the whole bundle.
        if (!(channel instanceof String) || !((String) channel).matches(CHANNEL_PATTERN)
                || !(entryPoint instanceof String) || !isSafeEntryPoint((String) entryPoint)
                || !(hostApiMin instanceof String)
                || !ManifestFieldParsers.SEMVER.matcher((String) hostApiMin).matches()
                || !(hostApiMax instanceof String)
                || !ManifestFieldParsers.SEMVER.matcher((String) hostApiMax).matches()
                || ModuleCompatibility.compareSemver((String) hostApiMin, (String) hostApiMax) > 0) {
            throw new StoreException(ERR_INSTALL_FAILED, "metadata runtime fuera de dominio");
        }
        // version_semver opcional; si está, debe ser semver válido o el bundle falla en bloque.
        Object moduleSemver = stored.opt("module_semver");
        // opt gives null only when the key is absent. An explicit JSON null arrives as
        // JSONObject.NULL, which is not a String, and is rejected.
        if (moduleSemver != null
                && (!(moduleSemver instanceof String)
                        || !ManifestFieldParsers.SEMVER.matcher((String) moduleSemver).matches())) {
            throw new StoreException(ERR_INSTALL_FAILED, "metadata runtime fuera de dominio");
        }
        return new InstalledMetadata((String) channel, (String) entryPoint,
                new ModuleManifest.HostApiRange((String) hostApiMin, (String) hostApiMax),
                (String) moduleSemver);
    }

    /** Destino temporal del descargador. */
    @Override
    public File downloadFile(String moduleSlug) {
        // Creating the module folder is a side effect of this call, and the slug is validated on
        // the way via moduleDir.
        return new File(ensureModuleDir(moduleSlug), DOWNLOAD_PART);
    }

    @Override
    public void discardPartial(String moduleSlug) {
        File part = downloadFile(moduleSlug);
        // A missing partial file is not an error; only a failed delete of an existing one throws.
        if (part.exists() && !part.delete()) {
            throw new StoreException(ERR_INSTALL_FAILED, "no se pudo borrar el Package parcial");
        }
    }

    /**
     * Desinstalación: borra la carpeta completa del módulo.
     * Devuelve {@code true} si había carpeta (destruye), {@code false} si no había
     * instalación; un fallo de borrado lanza.
     */
    synchronized boolean uninstall(String moduleSlug) {
        File dir = moduleDir(safe(moduleSlug));
        if (!dir.exists()) {
            return false;
        }
        // Success is judged by whether the folder still exists afterwards, which also catches a
        // partial delete.
        ModulePackageArchive.deleteRecursive(dir);
        if (dir.exists()) {
            throw new StoreException(ERR_INSTALL_FAILED,
                    "no se pudo borrar el modulo " + moduleSlug);
        }
        return true;
    }

    /** Elimina el staging de un slug (rechazo previo a la promoción). Idempotente. */
    void discardStaging(String moduleSlug) {
        ModulePackageArchive.deleteRecursive(stagingDir(moduleSlug));
    }

    /**
     * Extrae el ZIP a staging limpio, valida el entry point, escribe la metadata runtime y promueve
     * a «active» de forma atómica, apartando la versión anterior a «rollback» durante la promoción.
     */
    @Override
    public synchronized File install(InstallDescriptor descriptor, File zip,
                              ModulePackageArchive.Limits limits) throws IOException {
        String slug = safe(descriptor.moduleSlug);
        File moduleDir = ensureModuleDir(slug);
        File staging = stagingDir(slug);
        File active = activeDir(slug);
        File rollback = rollbackDir(slug);

        // Staging is emptied and recreated so that files from an earlier aborted extraction cannot
        // mix into this bundle.
        ModulePackageArchive.deleteRecursive(staging);
        if (!staging.mkdirs()) {
            throw new StoreException(ERR_INSTALL_FAILED, "no se pudo crear el directorio de staging");
        }
        try {
            ModulePackageArchive.extract(zip, staging, limits);
        } catch (ModulePackageArchive.ArchiveException archive) {
            throw new StoreException(ERR_INSTALL_FAILED, archive.getMessage());
        }
        // On rejection, validateEntryPoint removes staging itself, and the metadata step below
        // does the same on failure. Nothing half-built is left in staging.
        validateEntryPoint(staging, descriptor.entryPoint);
        try {
            // Metadata is written inside staging so that it becomes active in the same rename as
            // the bundle.
            writeRuntimeMetadata(staging, descriptor);
        } catch (RuntimeException metadataFault) {
            ModulePackageArchive.deleteRecursive(staging);
            throw metadataFault;
        }

        boolean hadActive = active.isDirectory();
        // The journal must exist before active is touched. If the process dies between the two
        // renames, recoverOne finds it at the next start and moves rollback back into active.
        ModuleInstallJournal.write(moduleDir, hadActive, descriptor, System.currentTimeMillis());

        if (hadActive) {
            // renameTo does not replace an existing non-empty directory, so any stale rollback is
            // removed first.
            ModulePackageArchive.deleteRecursive(rollback);
            if (!active.renameTo(rollback)) {
                // Nothing has moved yet, so active is intact and only the journal needs clearing.
                ModuleInstallJournal.clear(moduleDir);
                throw new StoreException(ERR_INSTALL_FAILED, "no se pudo apartar la version anterior");
            }
        }
        if (!staging.renameTo(active)) {
            if (hadActive) {
                // If the restore also fails, restoreRollback throws before the journal is cleared.
                // The journal then stays, and recovery retries at the next start.
                restoreRollback(rollback, active);
            }
            ModuleInstallJournal.clear(moduleDir);
            throw new StoreException(ERR_INSTALL_FAILED, "promocion atomica fallida");
        }
        // From here on, a crash leaves rollback beside the new active, and recovery simply deletes
        // it.
        if (rollback.isDirectory()) {
            ModulePackageArchive.deleteRecursive(rollback);
        }
        try {
            ModuleInstallJournal.clear(moduleDir);
        } catch (RuntimeException ignored) {
            // El active ya es definitivo; si no se pudo borrar el diario, la recuperación del
            // próximo arranque lo limpiará.
        }
        return active;
    }

    private static void validateEntryPoint(File staging, String entryPoint) {
        try {
            // A null entry point skips validation. writeRuntimeMetadata then accepts it only if
            // the channel is null as well.
            if (entryPoint != null) {
                if (!isSafeEntryPoint(entryPoint)) {
                    ModulePackageArchive.deleteRecursive(staging);
                    throw new StoreException(ERR_INSTALL_FAILED, "entry point fuera de dominio");
                }
                // The trailing separator stops a sibling such as "stagingX" from passing the
                // prefix test. Canonical paths also resolve symlinks extracted into staging.
                String root = staging.getCanonicalPath() + File.separator;
                File entry = new File(staging, entryPoint);
                if (!entry.getCanonicalPath().startsWith(root) || !entry.isFile()) {
                    ModulePackageArchive.deleteRecursive(staging);
                    throw new StoreException(ERR_INSTALL_FAILED,
                            "entry point ausente o no es un fichero regular");
                }
            }
        } catch (IOException e) {
            ModulePackageArchive.deleteRecursive(staging);
            throw new StoreException(ERR_INSTALL_FAILED, "no se pudo validar el entry point");
        }
    }

    /**
     * Persiste el contrato runtime junto al bundle, dentro del staging.
     */
    private static void writeRuntimeMetadata(File staging, InstallDescriptor descriptor) {
        // Metadata opt-in: si no llegó canal ni entry point, no se escribe .dorbedor/; si llegó,
        // debe ser válida y completa por canal y por rango host-api. Un rango a medias o invertido
        // se rechaza antes de promover.
        if (descriptor.channel == null && descriptor.entryPoint == null) {
            return;
        }
        if (descriptor.channel == null || !descriptor.channel.matches(CHANNEL_PATTERN)
                || descriptor.entryPoint == null || !isSafeEntryPoint(descriptor.entryPoint)
                || descriptor.hostApiMin == null || descriptor.hostApiMax == null
                || !ManifestFieldParsers.SEMVER.matcher(descriptor.hostApiMin).matches()
                || !ManifestFieldParsers.SEMVER.matcher(descriptor.hostApiMax).matches()
                || ModuleCompatibility.compareSemver(descriptor.hostApiMin,
                        descriptor.hostApiMax) > 0
                || (descriptor.moduleSemver != null
                        && !ManifestFieldParsers.SEMVER.matcher(descriptor.moduleSemver).matches())) {
            throw new StoreException(ERR_INSTALL_FAILED, "metadata runtime fuera de dominio");
        }
        File runtimeDir = new File(staging, RUNTIME_DIR);
        try {
            JSONObject metadata = new JSONObject();
            metadata.put("channel", descriptor.channel);
            metadata.put("entry_point", descriptor.entryPoint);
            metadata.put("host_api_min", descriptor.hostApiMin);
            metadata.put("host_api_max", descriptor.hostApiMax);
            // module_semver is written only when present, matching the optional read in
            // activeMetadata.
            if (descriptor.moduleSemver != null) {
                metadata.put("module_semver", descriptor.moduleSemver);
            }
            new AtomicJsonFile(runtimeDir, RUNTIME_METADATA).write(metadata);
        } catch (Exception e) {
            throw new StoreException(ERR_INSTALL_FAILED, "no se pudo persistir metadata runtime");
        }
    }

    /**
     * Reconciliación al arranque: recupera cada módulo que dejó un diario de instalación
     * interrumpida.
     */
    private synchronized void recoverAllInterruptedInstalls() {
        // listFiles returns null on an I/O error as well as for a non-directory; in either case
        // there is nothing to recover.
        File[] moduleDirs = root.isDirectory() ? root.listFiles() : null;
        if (moduleDirs == null) {
            return;
        }
        for (File moduleDir : moduleDirs) {
            if (moduleDir.isDirectory()) {
                // The first module that cannot be recovered throws and stops the loop, so later
                // modules are left for the next start.
                recoverOne(moduleDir);
            }
        }
    }

    private void recoverOne(File moduleDir) {
        ModuleInstallJournal.Entry marker = ModuleInstallJournal.read(moduleDir);
        if (marker == null) {
            return;
        }
        File active = new File(moduleDir, ACTIVE);
        File rollback = new File(moduleDir, ROLLBACK);
        try {
            // Rollback without active means the crash fell between the two renames in install.
            if (rollback.isDirectory()) {
                if (!active.isDirectory()) {
                    restoreRollback(rollback, active);
                } else {
                    // Promoción completa pero borrado de rollback interrumpido: seguro borrar.
                    ModulePackageArchive.deleteRecursive(rollback);
                }
            }
            // Si queda active, sea el nuevo (promocion completa) o el original (staging): sano.
            ModulePackageArchive.deleteRecursive(new File(moduleDir, STAGING));
            // The journal is cleared last, so any failure above keeps it and the next start
            // retries the recovery.
            ModuleInstallJournal.clear(moduleDir);
        } catch (RuntimeException fault) {
            throw new StoreException(ERR_INSTALL_FAILED,
                    "no se pudo recuperar una instalacion interrumpida");
        }
    }

    private void restoreRollback(File rollback, File active) {
        if (!rollback.renameTo(active)) {
            throw new StoreException(ERR_INSTALL_FAILED, "fallo promocion y fallo restaurar rollback");
        }
    }

    private File moduleDir(String moduleSlug) {
        return new File(root, safe(moduleSlug));
    }

    private File stagingDir(String moduleSlug) {
        return new File(moduleDir(moduleSlug), STAGING);
    }

    private File rollbackDir(String moduleSlug) {
        return new File(moduleDir(moduleSlug), ROLLBACK);
    }

    private File ensureModuleDir(String moduleSlug) {
        File dir = moduleDir(moduleSlug);
        // mkdirs also returns false when another caller created the folder first, hence the second
        // isDirectory check.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new StoreException(ERR_INSTALL_FAILED, "no se pudo crear el directorio del modulo");
        }
        return dir;
    }

    private static String safe(String moduleSlug) {
        // For example, "../x" and "Demo" are both rejected, so a slug can never address anything
        // outside root.
        if (moduleSlug == null || !moduleSlug.matches(MODULE_SLUG_PATTERN)) {
            throw new StoreException(ERR_INSTALL_FAILED, "module_slug no admitido: " + moduleSlug);
        }
        return moduleSlug;
    }

    private static boolean isSafeEntryPoint(String entryPoint) {
        // Any "..", not just a path segment, is refused, so a name like "a..b.js" fails too. The
        // canonical-path check in validateEntryPoint is the final containment test.
        return entryPoint.matches(ENTRY_POINT_PATTERN)
                && !entryPoint.startsWith("/")
                && !entryPoint.contains("..")
                && !entryPoint.contains("://");
    }
}
