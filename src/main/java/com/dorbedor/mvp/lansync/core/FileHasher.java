/*
 * Computes the SHA-256 of a file by reading it in 64 KiB blocks. It checks for cancellation
 * between blocks and returns the hash with the number of bytes read. Callers such as BundlePlanner
 * rely on that byte count rather than on File.length.
 */
package com.dorbedor.mvp.lansync.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/** SHA-256 de un fichero leído por bloques, atento a la cancelación entre bloque y bloque. */
final class FileHasher {

    interface Cancellation {
        boolean isCancelled();
    }

    /** El hash y los bytes que se leyeron para calcularlo. */
    static final class Hashed {
        final String sha256;
        final long size;

        Hashed(String sha256, long size) {
            this.sha256 = sha256;
            this.size = size;
        }
    }

    private static final int CHUNK = 64 * 1024;

    private FileHasher() {
    }

    static Hashed hash(File file, Cancellation cancellation) throws LanSyncException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[CHUNK];
            long size = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                // Checked after each successful read, before digesting. An empty file ends the
                // loop at once and never consults cancellation.
                if (cancellation.isCancelled()) {
                    throw new LanSyncException(LanSyncException.CANCELLED_LOCALLY, "cancelado en el móvil");
                }
                digest.update(buf, 0, n);
                // Counts only bytes actually read, so it can differ from File.length if the file
                // changes while being read.
                size += n;
            }
            return new Hashed(Hex.encode(digest.digest()), size);
        } catch (IOException e) {
            // Any I/O failure, including failure to open, is reported as FILE_VANISHED.
            throw new LanSyncException(LanSyncException.FILE_VANISHED, "no se pudo leer " + file.getName(), e);
        } catch (GeneralSecurityException e) {
            // A missing SHA-256 algorithm escapes as an unchecked IllegalStateException, not a
            // LanSyncException.
            throw new IllegalStateException("SHA-256 no disponible", e);
        }
    }
}
