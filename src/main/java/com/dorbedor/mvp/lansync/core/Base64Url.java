package com.dorbedor.mvp.lansync.core;

/**
 * Base64 en su variante url-safe y SIN relleno.
 *
 * Al decodificar se rechazan los bits sobrantes que no sean cero, de modo
 * que cada secuencia de bytes tiene una sola forma válida.
 */
public final class Base64Url {

    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private Base64Url() {
    }

    /** Codifica sin relleno, con caracteres url-safe. */
    public static String encode(byte[] bytes) {
        // The capacity is the exact output length, ceil(4n/3). E.g. 32 bytes give 43 characters.
        StringBuilder out = new StringBuilder((bytes.length * 4 + 2) / 3);
        int i = 0;
        while (i + 2 < bytes.length) {
            int chunk = ((bytes[i] & 0xFF) << 16)
                    | ((bytes[i + 1] & 0xFF) << 8)
                    | (bytes[i + 2] & 0xFF);
            out.append(ALPHABET.charAt((chunk >> 18) & 0x3F))
                    .append(ALPHABET.charAt((chunk >> 12) & 0x3F))
                    .append(ALPHABET.charAt((chunk >> 6) & 0x3F))
                    .append(ALPHABET.charAt(chunk & 0x3F));
            i += 3;
        }
        // One leftover byte gives 2 characters and two give 3. No '=' padding is written.
        int remaining = bytes.length - i;
        if (remaining == 1) {
            int chunk = (bytes[i] & 0xFF) << 16;
            out.append(ALPHABET.charAt((chunk >> 18) & 0x3F))
                    .append(ALPHABET.charAt((chunk >> 12) & 0x3F));
        } else if (remaining == 2) {
            int chunk = ((bytes[i] & 0xFF) << 16) | ((bytes[i + 1] & 0xFF) << 8);
            out.append(ALPHABET.charAt((chunk >> 18) & 0x3F))
                    .append(ALPHABET.charAt((chunk >> 12) & 0x3F))
                    .append(ALPHABET.charAt((chunk >> 6) & 0x3F));
        }
        return out.toString();
    }

    /**
     * Decodifica una forma canónica. {@code null} ante cualquier desviación.
     *
     * Tamaño de bloque inválido, carácter ajeno y residuo que no sea cero
     * valen lo mismo: son rechazados y el texto no cuenta.
     */
    public static byte[] decode(String text) {
        // A length of 4k+1 leaves only 6 bits for a final byte, which no byte count produces.
        if (text == null || text.length() % 4 == 1) {
            return null;
        }
        // E.g. 43 characters give 32 bytes and 3 characters give 2 bytes.
        int expected = text.length() * 3 / 4;
        return decodeExact(text, expected);
    }

    /** Decodifica exigiendo un número exacto de bytes decodificados. */
    public static byte[] decodeExact(String text, int expectedBytes) {
        // The length must equal exactly what encode produces for that many bytes.
        if (text == null || text.length() != (expectedBytes * 4 + 2) / 3) {
            return null;
        }
        byte[] out = new byte[expectedBytes];
        int written = 0;
        int acc = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            // '+', '/', '=' and whitespace are not in the alphabet and fail here.
            int value = ALPHABET.indexOf(text.charAt(i));
            if (value < 0) {
                return null;
            }
            acc = (acc << 6) | value;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                if (written < out.length) {
                    out[written++] = (byte) (acc >> bits);
                }
                // Keeps only the bits not yet written. E.g. 43 characters carry 258 bits, 256 are
                // written, and the 2 left over must be zero.
                acc &= (1 << bits) - 1;
            }
        }
        // Lo que sobra de los bits del último carácter tiene que ser relleno
        // en cero, y solo en cero.
        if (written != expectedBytes || acc != 0) {
            return null;
        }
        return out;
    }
}
