package com.dorbedor.mvp.lansync.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Lee el borrador que la página dejó en la carpeta de la sesión, con el tope del manifiesto. */
final class DraftReader {

    private DraftReader() {
    }

    static byte[] read(File draft) throws LanSyncException {
        if (!draft.isFile()) {
            throw new LanSyncException(LanSyncException.BAD_BUNDLE, "no hay borrador en la sesión");
        }
        if (draft.length() > BundleLimits.MAX_MANIFEST_BYTES) {
            throw new LanSyncException(LanSyncException.TOO_LARGE, "el borrador supera los 4 MiB");
        }
        try {
            byte[] bytes = Files.readAllBytes(draft.toPath());
            BundleLimits.manifest(bytes);
            return bytes;
        } catch (IOException e) {
            throw new LanSyncException(LanSyncException.BAD_BUNDLE, "no se pudo leer el borrador", e);
        }
    }
}
