/*
 * An interface over bundle planning, so a different implementation can be substituted wherever a
 * Planner is accepted. PRODUCTION forwards its four arguments unchanged.
 */
package com.dorbedor.mvp.lansync.core;

/** Planifica el paquete; {@link #PRODUCTION} delega en {@code BundlePlanner}. */
interface Planner {

    BundlePlanner.Plan plan(byte[] contentsBytes, BundlePlanner.Declared declared,
                            BundlePlanner.FileLocator locator,
                            FileHasher.Cancellation cancellation)
            throws LanSyncException;

    Planner PRODUCTION = new Planner() {
        @Override public BundlePlanner.Plan plan(byte[] contentsBytes, BundlePlanner.Declared declared,
                                     BundlePlanner.FileLocator locator,
                                     FileHasher.Cancellation cancellation)
                throws LanSyncException {
            // Any LanSyncException from BundlePlanner.plan reaches the caller unchanged.
            return BundlePlanner.plan(contentsBytes, declared, locator, cancellation); }
    };
}
