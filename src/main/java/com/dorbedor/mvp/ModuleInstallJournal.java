/*
 * Persists, reads and deletes a five-line text record in a module directory describing an install
 * in progress. The lines hold whether an earlier version existed, the slug, the package hash, the
 * package size and the install time. write replaces the file, then syncs the file and its
 * directory before returning. read returns null when there is no record, and otherwise validates
 * every field. clear deletes the record. Failures in any of the three surface as
 * ModuleStore.StoreException with ERR_INSTALL_FAILED.
 */
package com.dorbedor.mvp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Install journal: a marker persisted during an install so that ambiguous
 * directory states left by a crash can be rolled back.
 */
final class ModuleInstallJournal {

    /**
     * A parsed journal record; read only constructs it after every field has passed validation.
     */
    static final class Entry {
        final boolean oldExisted;
        final String moduleSlug;
        final String packageSha256;
        final long packageSizeBytes;
        final long installedAtEpochMillis;

        Entry(boolean oldExisted, String moduleSlug, String packageSha256,
                long packageSizeBytes, long installedAtEpochMillis) {
            this.oldExisted = oldExisted;
            this.moduleSlug = moduleSlug;
            this.packageSha256 = packageSha256;
            this.packageSizeBytes = packageSizeBytes;
            this.installedAtEpochMillis = installedAtEpochMillis;
        }
    }

    private static final String NAME = "install.journal";

    private ModuleInstallJournal() {}

    static Entry read(File moduleDir) {
        File journal = new File(moduleDir, NAME);
        // Absent, or not a regular file, means no install was recorded, which is reported as null
        // and not as an error.
        if (!journal.isFile()) return null;
        try (FileInputStream input = new FileInputStream(journal)) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            while ((read = input.read(buffer)) > 0) raw.write(buffer, 0, read);
            // The limit -1 keeps trailing empty strings: a complete record ends with "\n" and so
            // splits into six parts, the last empty.
            String[] lines = new String(raw.toByteArray(), StandardCharsets.UTF_8).split("\\n", -1);
            // A truncated record with fewer than five lines is treated as corrupt.
            if (lines.length < 5) throw new IllegalArgumentException("journal incompleto");
            boolean oldExisted;
            // Only the exact strings "1" and "0" are accepted; "true" or " 1" fail.
            if ("1".equals(lines[0])) oldExisted = true;
            else if ("0".equals(lines[0])) oldExisted = false;
            else throw new IllegalArgumentException("oldExisted invalido");
            String moduleSlug = lines[1];
            String packageSha256 = lines[2];
            long packageSizeBytes = Long.parseLong(lines[3]);
            long installedAtEpochMillis = Long.parseLong(lines[4]);
            // The slug is 1 to 128 lowercase letters, digits or hyphens, and the hash is exactly
            // 64 lowercase hex characters. The size must be at least 1 and the time must not be
            // negative.
            if (!moduleSlug.matches("[a-z0-9-]{1,128}")
                    || !packageSha256.matches("[a-f0-9]{64}")
                    || packageSizeBytes < 1
                    || installedAtEpochMillis < 0) {
                throw new IllegalArgumentException("descriptor fuera de dominio");
            }
            return new Entry(oldExisted, moduleSlug, packageSha256, packageSizeBytes,
                    installedAtEpochMillis);
        } catch (Exception corrupt) {
            throw new ModuleStore.StoreException(ModuleStore.ERR_INSTALL_FAILED,
                    "journal de instalacion ilegible");
        }
    }

    static void write(File moduleDir, boolean oldExisted,
            ModuleStore.InstallDescriptor descriptor, long installedAtEpochMillis) {
        File journal = new File(moduleDir, NAME);
        // append=false truncates, so each write replaces the whole record.
        try (FileOutputStream output = new FileOutputStream(journal, false)) {
            output.write(((oldExisted ? "1" : "0") + "\n"
                    + descriptor.moduleSlug + "\n"
                    + descriptor.packageSha256 + "\n"
                    + descriptor.packageSizeBytes + "\n"
                    + installedAtEpochMillis + "\n").getBytes(StandardCharsets.UTF_8));
            // The file contents are synced first, then the directory, so both the data and the
            // file's directory entry reach disk before write returns.
            output.getFD().sync();
            AtomicJsonFile.syncDirectory(moduleDir);
        } catch (Exception cause) {
            throw new ModuleStore.StoreException(ModuleStore.ERR_INSTALL_FAILED,
                    "no se pudo persistir el journal");
        }
    }

    static void clear(File moduleDir) {
        File journal = new File(moduleDir, NAME);
        // A journal that is already absent is fine; only a failed delete of an existing file
        // throws.
        if (journal.exists() && !journal.delete()) {
            throw new ModuleStore.StoreException(ModuleStore.ERR_INSTALL_FAILED,
                    "no se pudo borrar el journal");
        }
    }
}
