/*
 * Keeps one JSON or text document in a file inside a directory and replaces it through a ".tmp"
 * and an ".old" sibling, so that after an interruption recover can restore a complete copy. The
 * constructor creates the directory and calls recover, and each read calls recover again before
 * touching the destination. write fills and fsyncs the ".tmp" file, then promote renames it over
 * the destination and fsyncs the directory. readObject and readText turn missing or unreadable
 * content into null, while readObjectStrict throws. The public methods are synchronized on the
 * instance, so calls made through one instance never interleave.
 */
package com.dorbedor.mvp;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class AtomicJsonFile {
    private static final String UNIT_TEST_PROPERTY = "dorbedor.unitTest";

    private final File directory;
    private final File destination;
    private final File temporary;
    private final File previous;

    AtomicJsonFile(File directory, String name) {
        ensureDirectory(directory);
        this.directory = directory;
        destination = new File(directory, name);
        temporary = new File(directory, name + ".tmp");
        previous = new File(directory, name + ".old");
        // Settles whatever an earlier interrupted promote left behind before the first read or
        // write; it throws IllegalStateException if ".old" cannot be renamed back.
        recover();
    }

    synchronized void write(JSONObject value) {
        write(value.toString());
    }

    synchronized void write(String text) {
        // Opening with append false truncates the file, so bytes from a longer earlier ".tmp"
        // cannot survive behind the new text.
        try (FileOutputStream out = new FileOutputStream(temporary, false)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            // The data is flushed to disk before the rename, so the destination name never points
            // at content that is not yet stored.
            out.getFD().sync();
        } catch (IOException error) {
            // The destination is left untouched on failure, and only the partial ".tmp" is
            // removed; if that delete itself fails, its exception replaces this one.
            deleteIfPresent(temporary);
            throw new IllegalStateException(
                "escritura atomica fallida: " + destination.getName(),
                error
            );
        }
        promote();
    }

    /**
     * A missing file, a read or decoding error and text that is not a JSON object all return null,
     * so callers cannot tell an absent document from a damaged one.
     */
    synchronized JSONObject readObject() {
        String text = readText();
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception error) {
            return null;
        }
    }

    synchronized JSONObject readObjectStrict() {
        recover();
        if (!destination.exists()) {
            return null;
        }
        // A directory or other non-regular entry under the destination name throws here, where
        // readText would only return null.
        if (!destination.isFile()) {
            throw new IllegalStateException(
                "el destino existe pero no es un fichero regular: " + destination.getName()
            );
        }
        final String text;
        try {
            text = readTextStrict(destination);
        } catch (IOException error) {
            throw new IllegalStateException(
                "documento existe pero no se pudo leer: " + destination.getName(),
                error
            );
        }
        try {
            return new JSONObject(text);
        } catch (Exception error) {
            throw new IllegalStateException(
                "documento existe pero no es JSON valido: " + destination.getName(),
                error
            );
        }
    }

    synchronized String readText() {
        recover();
        return readTextOrNull(destination);
    }

    /**
     * Deletes in this order and stops at the first file that cannot be deleted, leaving any later
     * ones in place.
     */
    synchronized void clear() {
        deleteIfPresent(destination);
        deleteIfPresent(temporary);
        deleteIfPresent(previous);
    }

    /**
     * Tries a direct rename over the destination first; the ".old" path runs only when that rename
     * returns false.
     */
    private void promote() {
        if (temporary.renameTo(destination)) {
            syncDirectory();
            return;
        }
        // Clears a stale ".old" so the current destination can be moved into its place.
        deleteIfPresent(previous);
        // If no destination exists yet, this step is skipped and the temporary file is renamed
        // straight in.
        if (destination.exists() && !destination.renameTo(previous)) {
            deleteIfPresent(temporary);
            throw new IllegalStateException(
                "no se pudo apartar el documento anterior: " + destination.getName()
            );
        }
        if (!temporary.renameTo(destination)) {
            // Puts the previous document back so a failed promotion does not leave the destination
            // missing.
            if (previous.exists()) {
                previous.renameTo(destination);
            }
            throw new IllegalStateException(
                "promocion atomica fallida: " + destination.getName()
            );
        }
        deleteIfPresent(previous);
        syncDirectory();
    }

    /**
     * Example: after a stop between moving the destination to ".old" and renaming ".tmp", only
     * ".old" and ".tmp" exist; ".old" becomes the destination again and ".tmp" is deleted, so the
     * previous content is kept and the unfinished write is dropped.
     */
    private void recover() {
        if (!destination.exists() && previous.exists()) {
            if (!previous.renameTo(destination)) {
                throw new IllegalStateException(
                    "no se pudo restaurar el documento: " + destination.getName()
                );
            }
            syncDirectory();
        }
        // Once a destination exists, ".old" is an outdated copy.
        if (destination.exists()) {
            deleteIfPresent(previous);
        }
        // A leftover ".tmp" is never promoted here; its content is always discarded.
        deleteIfPresent(temporary);
    }

    private void syncDirectory() {
        syncDirectory(directory);
    }

    /**
     * Fsyncs the directory so completed renames survive a crash. Skipped when the
     * dorbedor.unitTest system property is "true".
     */
    static void syncDirectory(File directory) {
        if (Boolean.getBoolean(UNIT_TEST_PROPERTY)) {
            return;
        }
        FileDescriptor descriptor = null;
        try {
            // Opens the directory itself read-only so fsync on its descriptor flushes the
            // directory entries changed by the renames.
            descriptor = Os.open(directory.getPath(), OsConstants.O_RDONLY, 0);
            Os.fsync(descriptor);
        } catch (ErrnoException error) {
            throw new IllegalStateException(
                "no se pudo sincronizar el directorio: " + directory,
                error
            );
        } finally {
            if (descriptor != null) {
                try {
                    Os.close(descriptor);
                } catch (ErrnoException ignored) {
                    // Un fallo al cerrar no invalida el fsync ya completado.
                }
            }
        }
    }

    /**
     * Returns null both for a missing or non-regular file and for any IOException while reading.
     */
    private static String readTextOrNull(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return readTextStrict(file);
        } catch (IOException error) {
            return null;
        }
    }

    private static String readTextStrict(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // The whole file is buffered in memory, then converted to a string by
            // ManifestFieldParsers.strictUtf8.
            while ((read = in.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            return ManifestFieldParsers.strictUtf8(output.toByteArray());
        }
    }

    private static void ensureDirectory(File directory) {
        // The last isDirectory check accepts a directory that appeared even though mkdirs returned
        // false.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException(
                "no se pudo crear el directorio de estado: " + directory
            );
        }
    }

    private static void deleteIfPresent(File file) {
        // A file that is already absent counts as success; only an existing file that cannot be
        // deleted throws.
        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("no se pudo borrar: " + file.getName());
        }
    }
}
