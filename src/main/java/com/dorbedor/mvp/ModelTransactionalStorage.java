/*
 * Wraps a ModelStore for one manifest variant, passing partial-download and validator calls
 * through unchanged and altering only install. install rejects any other variant id, builds an
 * InstallDescriptor from the variant's fields and the manifest version, and gives the store a
 * callback that records the variant in ModelStateStore, which the store runs after renaming the
 * part file into place.
 */
package com.dorbedor.mvp;

import java.io.File;

/** Persiste la metadata de instalación en el mismo callback que la promoción atómica. */
final class ModelTransactionalStorage implements ModelDownloader.Storage {
    private final ModelStore delegate;
    private final ModelStateStore state;
    private final ModelManifest.Variant variant;
    private final int manifestVersion;

    ModelTransactionalStorage(ModelStore delegate, ModelStateStore state,
                              ModelManifest.Variant variant, int manifestVersion) {
        this.delegate = delegate;
        this.state = state;
        this.variant = variant;
        this.manifestVersion = manifestVersion;
    }

    @Override public File partFile(String variantId) { return delegate.partFile(variantId); }
    @Override public String readValidator(String variantId) { return delegate.readValidator(variantId); }
    @Override public void writeValidator(String variantId, String validator) {
        delegate.writeValidator(variantId, validator);
    }
    @Override public void discardPartial(String variantId) { delegate.discardPartial(variantId); }

    @Override
    public File install(String variantId) {
        // A mismatched id fails before delegate.install, so no file is moved and nothing is
        // recorded.
        if (!variant.id.equals(variantId)) {
            throw new ModelStore.StoreException(ModelStore.ERR_INSTALL_FAILED,
                    "la variante instalada no pertenece a esta transaccion");
        }
        final ModelStore.InstallDescriptor next = new ModelStore.InstallDescriptor(variant.id,
                variant.modelVersion, manifestVersion, variant.sizeBytes, variant.sha256);
        // If recordInstalled throws a RuntimeException, ModelStore.install reconciles the
        // promotion through its journal and then throws INSTALL_FAILED.
        return delegate.install(next, () -> state.recordInstalled(variant, manifestVersion));
    }
}
