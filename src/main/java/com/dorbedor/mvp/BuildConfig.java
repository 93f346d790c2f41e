package com.dorbedor.mvp;

/**
 * Constantes de build explícitas.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dorbedor001";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1009063;
    public static final String VERSION_NAME = "1.9.63";
    public static final boolean DEVICE_SUITE_PROBE_ENABLED = false;

    public static final String PROVISIONING_V3_ENV = "production";
    /** The claim service; a run points it elsewhere with the system property. */
    public static final String PROVISIONING_V3_CLAIM_BASE_URL = System.getProperty(
            "dorbedor.provisioningV3.claimBaseUrl", "https://staging.service.example/api/v1");
}
