/*
 * Resolves session names and data paths, each only inside its own root. Both public methods go
 * through contained, which canonicalizes and then requires the result to lie strictly below the
 * root.
 */
package com.dorbedor.mvp.lansync.core;

import java.io.File;
import java.io.IOException;

/**
 * Resuelve nombres dentro de la carpeta de la sesión y rutas relativas dentro de la raíz de
 * datos; ninguna ruta sale de su raíz (ni con "..", ni con enlaces).
 */
final class ContainedFileLocator implements BundlePlanner.FileLocator {
    private final File sessionFolder;
    private final File dataRoot;

    ContainedFileLocator(File sessionFolder, File dataRoot) {
        this.sessionFolder = sessionFolder;
        this.dataRoot = dataRoot;
    }

    @Override
    public File sessionFile(String name) throws LanSyncException {
        return contained(sessionFolder, name);
    }

    @Override
    public File dataFile(String relativePath) throws LanSyncException {
        return contained(dataRoot, relativePath);
    }

    private static File contained(File root, String relative) throws LanSyncException {
        // Null, empty and absolute paths are refused before any resolution.
        if (relative == null || relative.isEmpty() || relative.startsWith("/")) {
            throw new LanSyncException(LanSyncException.BAD_BUNDLE, "ruta inválida");
        }
        try {
            File base = root.getCanonicalFile();
            // Canonicalizing resolves ".." and symlinks, so the prefix check sees the real
            // location.
            File file = new File(base, relative).getCanonicalFile();
            // The trailing separator makes root/r2 fail against root r. It also refuses the root
            // itself: "." resolves to the base path without the separator.
            if (!file.getPath().startsWith(base.getPath() + File.separator)) {
                throw new LanSyncException(LanSyncException.BAD_BUNDLE, "la ruta sale de su carpeta: " + relative);
            }
            return file;
        } catch (IOException e) {
            throw new LanSyncException(LanSyncException.BAD_BUNDLE, "ruta irresoluble: " + relative, e);
        }
    }
}
