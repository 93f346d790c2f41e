package com.dorbedor.mvp.lansync.core;

/** Hexadecimal en minúsculas. */
public final class Hex {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    public static String encode(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = DIGITS[bytes[i] & 0xF];
        }
        return new String(out);
    }

    /** Los 32 bytes de un SHA-256 en 64 hex minúsculas; cualquier otra forma se rechaza. */
    public static byte[] decodeSha256(String hex) {
        if (!Fields.isHex64(hex)) {
            throw new IllegalArgumentException("no es un SHA-256 en hex");
        }
        byte[] out = new byte[32];
        for (int i = 0; i < 32; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
