/*
 * Checks that the Spatial V3 artifact shipped in the assets matches the SHA-256 named in
 * spatial/identity.json. The JSON is read for the artifact name and expected hash. The artifact is
 * then read whole, hashed, and compared as lowercase hex. Any failure reaches the caller as a
 * VerificationException.
 */
package com.dorbedor.mvp.godot;

import android.content.res.AssetManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The identity of the Spatial V3 artifact shipped in the assets: {@code spatial/identity.json}
 * names the artifact and its SHA-256, and the artifact's bytes must hash to it.
 */
public final class SpatialArtifactIdentity {
    static final String IDENTITY_ASSET = "spatial/identity.json";

    private SpatialArtifactIdentity() {}

    public static final class VerificationException extends Exception {
        VerificationException(String message) {
            super(message);
        }
    }

    public static void loadAndVerify(AssetManager assets) throws VerificationException {
        try {
            JSONObject identity = new JSONObject(new String(read(assets, IDENTITY_ASSET), StandardCharsets.UTF_8));
            String artifact = identity.getString("artifact");
            String expected = identity.getString("sha256");
            StringBuilder actual = new StringBuilder();
            // The artifact name from the JSON is appended to "spatial/" as it stands.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(read(assets, "spatial/" + artifact))) {
                // "%02x" yields two lowercase digits per byte, for example byte -1 gives "ff". The
                // comparison is case-sensitive, so an uppercase sha256 in the JSON never matches.
                actual.append(String.format("%02x", b));
            }
            if (!actual.toString().equals(expected)) {
                throw new VerificationException("Spatial V3 artifact does not match its identity");
            }
        } catch (VerificationException e) {
            throw e;
        } catch (Exception e) {
            throw new VerificationException("Spatial V3 identity unreadable: " + e.getMessage());
        }
    }

    private static byte[] read(AssetManager assets, String name) throws IOException {
        try (InputStream in = assets.open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole asset is held in memory before hashing.
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
