/*
 * Unpacks a module ZIP into a staging directory under size, count and path limits.
 * Limits.derivedFrom sizes the total budget from the archive's byte size. extract makes two
 * passes: the first resolves every entry name through resolveSafe and sums declared sizes before
 * anything is written. The second creates directories and streams each file through the
 * SinkFactory while counting bytes actually inflated. An ArchiveException or IOException raised
 * inside the ZipFile block deletes the staging directory through deleteRecursive before the
 * failure is reported.
 */
package com.dorbedor.mvp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracción de un package de módulo a su directorio de staging con defensas contra
 * zip-slip, ZIP_BOMB (límites derivados del tamaño del archivo) y entradas reservadas del
 * host. Un fallo de extracción borra el staging.
 */
final class ModulePackageArchive {
    static final String ERR_IO = "IO_ERROR";
    static final String ERR_MALFORMED = "MALFORMED_ARCHIVE";
    static final String ERR_ZIP_SLIP = "ZIP_SLIP";
    static final String ERR_ZIP_BOMB = "ZIP_BOMB";

    /**
     * Read buffer size; limits are checked after each read of up to this many bytes, before those
     * bytes are written.
     */
    private static final int CHUNK = 64 * 1024;

    /** Piso y tope del total descomprimido, y relación de compresión máxima admitida. */
    private static final long MIN_TOTAL_FLOOR_BYTES = 8L * 1024 * 1024;
    /**
     * Cap of 1 GiB on the derived total, whatever the archive size.
     */
    private static final long MAX_UNCOMPRESSED_TOTAL_BYTES_ABSOLUTE = 1024L * 1024 * 1024;
    /**
     * Multiplier applied to the archive size to get the total uncompressed budget.
     */
    private static final int COMPRESSION_RATIO_CEILING = 20;

    /** Límites fijos de cantidad de entradas y de tamaño por entrada. */
    private static final int MAX_ENTRY_COUNT = 10_000;
    /**
     * Per-entry cap of 256 MiB, applied both to declared sizes and to bytes actually read.
     */
    private static final long MAX_SINGLE_ENTRY_UNCOMPRESSED_BYTES = 256L * 1024 * 1024;

    /** Ruta reservada para metadata del host; un package que la traiga es inválido. */
    private static final String RESERVED_HOST_METADATA = ".dorbedor";

    /**
     * Topes de descompresión real derivados del tamaño del archivo.
     */
    static final class Limits {
        final long maxUncompressedTotalBytes;
        final int maxEntryCount;
        final long maxSingleEntryUncompressedBytes;

        Limits(long maxUncompressedTotalBytes, int maxEntryCount, long maxSingleEntryUncompressedBytes) {
            this.maxUncompressedTotalBytes = maxUncompressedTotalBytes;
            this.maxEntryCount = maxEntryCount;
            this.maxSingleEntryUncompressedBytes = maxSingleEntryUncompressedBytes;
        }

        /**
         * Clamps archive size times 20 between 8 MiB and 1 GiB: a 1 MiB archive gets 20 MiB, a 100
         * KiB archive gets the 8 MiB floor, a 100 MiB archive hits the 1 GiB cap, and a zero or
         * negative size falls back to 8 MiB.
         */
        static Limits derivedFrom(long archiveSizeBytes) {
            long derived = Math.max(
                MIN_TOTAL_FLOOR_BYTES,
                Math.min(
                    archiveSizeBytes > 0 ? archiveSizeBytes * COMPRESSION_RATIO_CEILING : MIN_TOTAL_FLOOR_BYTES,
                    MAX_UNCOMPRESSED_TOTAL_BYTES_ABSOLUTE));
            // Entry count and per-entry limits do not depend on the archive size.
            return new Limits(derived, MAX_ENTRY_COUNT, MAX_SINGLE_ENTRY_UNCOMPRESSED_BYTES);
        }
    }

    static final class ArchiveException extends Exception {
        final String code;

        ArchiveException(String code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    /**
     * Lets the caller decide where each extracted file's bytes go; extract closes each stream it
     * opens.
     */
    interface SinkFactory {
        OutputStream open(File target) throws IOException;
    }

    /**
     * Default sink, a FileOutputStream on the resolved target path.
     */
    private static final SinkFactory DEFAULT_SINKS = FileOutputStream::new;

    private ModulePackageArchive() {}

    static void extract(File archiveFile, File stagingDir, Limits limits) throws ArchiveException {
        extract(archiveFile, stagingDir, limits, DEFAULT_SINKS);
    }

    /**
     * Extrae `archiveFile` dentro de `stagingDir`, que se borra si la extracción falla.
     * `singleEntrySink` abre el destino de cada entrada extraída.
     */
    static void extract(File archiveFile, File stagingDir, Limits limits, SinkFactory singleEntrySink)
        throws ArchiveException {
        String stagingCanonical;
        try {
            // The trailing separator keeps the later prefix check from accepting a sibling such as
            // staging2 when staging is the directory.
            stagingCanonical = stagingDir.getCanonicalPath() + File.separator;
        } catch (IOException pathError) {
            // This failure happens before the ZipFile block, so the staging directory is not
            // deleted here.
            throw new ArchiveException(ERR_IO, "no se pudo resolver el directorio de staging");
        }

        try (ZipFile zipFile = new ZipFile(archiveFile)) {
            List<? extends ZipEntry> entries = Collections.list(zipFile.entries());
            // Checked before any name is resolved, so an archive with a huge entry count costs no
            // path work.
            if (entries.size() > limits.maxEntryCount) {
                throw new ArchiveException(ERR_ZIP_BOMB, "demasiadas entradas: " + entries.size());
            }

            // Primera pasada: rutas y tamaños declarados de todas las entradas se validan
            // antes de escribir el primer byte.
            List<File> targets = new ArrayList<>(entries.size());
            long declaredTotal = 0;
            for (ZipEntry entry : entries) {
                // Every entry, directories included, must resolve inside staging; targets stays
                // index-aligned with entries for the second pass.
                targets.add(resolveSafe(stagingDir, stagingCanonical, entry.getName()));
                if (!entry.isDirectory()) {
                    long declaredSize = entry.getSize();
                    // ZipEntry.getSize returns -1 when the size is unknown; such entries skip the
                    // declared checks and are bounded only by the byte counting in the second
                    // pass.
                    if (declaredSize < 0) {
                        continue; // tamaño desconocido: se mide al descomprimir
                    }
                    if (declaredSize > limits.maxSingleEntryUncompressedBytes) {
                        throw new ArchiveException(ERR_ZIP_BOMB, "entrada demasiado grande: " + entry.getName());
                    }
                    // Example with the 8 MiB floor: three declared 3 MiB entries reach 9 MiB on
                    // the third and fail here, before any byte is extracted.
                    declaredTotal += declaredSize;
                    if (declaredTotal > limits.maxUncompressedTotalBytes) {
                        throw new ArchiveException(ERR_ZIP_BOMB, "total declarado excede el limite");
                    }
                }
            }

            // Accumulates across all entries, so the total budget is shared by the whole archive
            // rather than reset per file.
            long actualTotal = 0;
            for (int index = 0; index < entries.size(); index++) {
                ZipEntry entry = entries.get(index);
                File target = targets.get(index);

                if (entry.isDirectory()) {
                    // An existing directory is accepted; mkdirs is only tried when it is missing.
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new ArchiveException(ERR_IO, "no se pudo crear directorio: " + entry.getName());
                    }
                    continue;
                }

                File parent = target.getParentFile();
                // File entries may come without an entry for their directory, so parent
                // directories are created on demand.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new ArchiveException(ERR_IO, "no se pudo crear directorio padre: " + entry.getName());
                }

                long entryBytes = 0;
                try (
                    InputStream input = zipFile.getInputStream(entry);
                    OutputStream output = singleEntrySink.open(target)
                ) {
                    byte[] buffer = new byte[CHUNK];
                    int read;
                    while ((read = input.read(buffer)) > 0) {
                        entryBytes += read;
                        actualTotal += read;
                        // Tested before write, so the chunk that crosses a limit is never written
                        // to the sink; the partial file left behind goes away with the staging
                        // directory.
                        if (entryBytes > limits.maxSingleEntryUncompressedBytes
                            || actualTotal > limits.maxUncompressedTotalBytes) {
                            throw new ArchiveException(
                                ERR_ZIP_BOMB, "descompresion real excede el limite en: " + entry.getName());
                        }
                        output.write(buffer, 0, read);
                    }
                } catch (IOException writeError) {
                    throw new ArchiveException(
                        ERR_IO, "fallo escribiendo " + entry.getName() + ": " + writeError.getMessage());
                }
            }
        } catch (ArchiveException known) {
            // ArchiveExceptions from both passes land here, so staging is wiped before the
            // original code and detail propagate.
            deleteRecursive(stagingDir);
            throw known;
        } catch (IOException corrupt) {
            // IOExceptions that reach this handler come from opening the file or listing entries
            // and are treated as a malformed archive.
            deleteRecursive(stagingDir);
            throw new ArchiveException(ERR_MALFORMED, "archivo ilegible: " + corrupt.getMessage());
        }
    }

    private static File resolveSafe(File stagingDir, String stagingCanonical, String entryName)
        throws ArchiveException {
        // Textual checks reject null, empty, NUL-containing and absolute names, whether they start
        // with a slash or a backslash, and any name with a .. segment, before the file system is
        // consulted.
        if (entryName == null || entryName.isEmpty()
            || entryName.indexOf('\0') >= 0
            || entryName.startsWith("/")
            || entryName.startsWith("\\")
            || hasDotDotSegment(entryName)) {
            throw new ArchiveException(ERR_ZIP_SLIP, "nombre de entrada no admitido: " + entryName);
        }
        // The match is case-sensitive, covering ".dorbedor" itself and anything under
        // ".dorbedor/".
        if (entryName.equals(RESERVED_HOST_METADATA) || entryName.startsWith(RESERVED_HOST_METADATA + "/")) {
            // Reported as ERR_MALFORMED rather than ERR_ZIP_SLIP, since such a path stays inside
            // staging.
            throw new ArchiveException(
                ERR_MALFORMED, "ruta reservada para metadata del host: " + entryName);
        }
        File resolved = new File(stagingDir, entryName);
        String resolvedCanonical;
        try {
            // Canonicalization resolves dot segments and symbolic links already on disk, catching
            // escapes the textual checks miss.
            resolvedCanonical = resolved.getCanonicalPath();
        } catch (IOException pathError) {
            throw new ArchiveException(ERR_ZIP_SLIP, "no se pudo resolver la ruta de: " + entryName);
        }
        // A name resolving to staging itself, such as ./, also fails, because its canonical path
        // lacks the trailing separator.
        if (!resolvedCanonical.startsWith(stagingCanonical)) {
            throw new ArchiveException(ERR_ZIP_SLIP, "la entrada escapa del staging: " + entryName);
        }
        // Returns the non-canonical File built from the name; the canonical form is only used for
        // the check.
        return resolved;
    }

    private static boolean hasDotDotSegment(String entryName) {
        // The -1 limit keeps trailing empty segments; only an exact .. segment matches, so a/../b
        // is caught while a/..b is not.
        for (String segment : entryName.split("/", -1)) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Children go first because File.delete fails on non-empty directories; listFiles returns null
     * for plain files, delete results are ignored, and a null or missing target is a no-op.
     */
    static void deleteRecursive(File target) {
        if (target == null || !target.exists()) {
            return;
        }
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        target.delete();
    }
}
