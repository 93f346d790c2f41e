/*
 * Supplies the Android-backed ModelVerifier.Platform for Base64 decoding and SHA-256, plus a file
 * hash that reads the file in chunks. Both hash paths produce lowercase hex through the shared hex
 * helper.
 */
package com.dorbedor.mvp;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Platform implementations reused unchanged by the manifest and catalog
 * verifiers.
 */
final class ModuleCrypto {

    /**
     * 64 * 1024 = 65,536 bytes per read, so memory use does not grow with file size.
     */
    private static final int CHUNK = 64 * 1024;

    private ModuleCrypto() {}

    /** Production platform implementation with no cryptography or Base64 reimplementation. */
    static ModelVerifier.Platform androidPlatform() {
        return new ModelVerifier.Platform() {
            @Override
            public byte[] base64UrlDecode(String base64url) {
                // URL-safe alphabet, with no padding and no line wrapping expected.
                return Base64.decode(base64url,
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            }

            @Override
            public byte[] base64Decode(String base64) {
                // DEFAULT uses the standard alphabet and accepts padding.
                return Base64.decode(base64, Base64.DEFAULT);
            }

            @Override
            public String sha256Hex(byte[] data) {
                // The method declares no checked exceptions, so a missing algorithm is rethrown as
                // IllegalStateException.
                try {
                    return hex(MessageDigest.getInstance("SHA-256").digest(data));
                } catch (Exception error) {
                    throw new IllegalStateException("SHA-256 no disponible", error);
                }
            }
        };
    }

    /** Streams one file through SHA-256 (no full load — packages can be large). */
    static String sha256File(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception error) {
            throw new IOException("SHA-256 no disponible", error);
        }
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[CHUNK];
            int read;
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Each byte becomes two lowercase hex digits; a negative byte is formatted unsigned, so 0x0f
     * gives "0f" and (byte) -1 gives "ff". A 32-byte digest gives 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) result.append(String.format(Locale.US, "%02x", value));
        return result.toString();
    }
}
