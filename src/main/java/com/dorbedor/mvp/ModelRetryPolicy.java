package com.dorbedor.mvp;

import java.io.File;

/** Declara cuando un .part es reanudable en vez de invitar a borrar progreso valido. */
final class ModelRetryPolicy {
    private ModelRetryPolicy() {
    }

    static boolean hasRecoverablePartial(ModelStore store, ModelManifest.Variant variant) {
        File part = store.partFile(variant.id);
        // A .part counts as resumable only if it is non-empty and either already full length or
        // has a stored validator.
        return part.isFile()
                && part.length() > 0
                && (part.length() == variant.sizeBytes
                || store.readValidator(variant.id) != null);
    }
}
