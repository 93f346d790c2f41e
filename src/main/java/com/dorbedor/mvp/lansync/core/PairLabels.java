package com.dorbedor.mvp.lansync.core;

/** Limpia las etiquetas del móvil que se envían al emparejar. */
public final class PairLabels {

    /** Tope del nombre, en unidades UTF-16. */
    static final int DEVICE_MAX = 40;
    /** Tope del identificador de la app. */
    static final int APP_MAX = 32;
    static final String DEVICE_FALLBACK = "Android";
    static final String APP_FALLBACK = "0";

    private PairLabels() { }

    /**
     * El nombre del dispositivo: controles como espacios, sustitutos sueltos
     * fuera, recortado y con un máximo de 40 unidades UTF-16.
     */
    public static String device(String raw) {
        if (raw == null) {
            return DEVICE_FALLBACK;
        }
        // The first pass cleans characters and the second cuts to length. Trimming happens in
        // between, so leading spaces do not use up the 40-unit budget.
        StringBuilder cleaned = new StringBuilder();
        for (int i = 0; i < raw.length(); ) {
            int code = raw.codePointAt(i);
            i += Character.charCount(code);
            // C0 controls, DEL and C1 controls (127–159) each become one space.
            if (code < 32 || (code >= 127 && code <= 159)) {
                cleaned.append(' ');  // los controles pasan a espacio
                continue;
            }
            // codePointAt returns an unpaired surrogate as its own char value, and it is dropped.
            // A valid pair arrives as one supplementary code point and is kept.
            if (code < Character.MIN_SUPPLEMENTARY_CODE_POINT && Character.isSurrogate((char) code)) {
                continue; // sustituto suelto
            }
            cleaned.appendCodePoint(code);
        }
        String clean = trimSpaces(cleaned.toString());

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < clean.length(); ) {
            int code = clean.codePointAt(i);
            int width = Character.charCount(code);
            // For example, with 39 units already written, a 2-unit emoji stops the loop and the
            // result keeps 39 units.
            if (out.length() + width > DEVICE_MAX) {
                break; // nunca se parte un par sustituto
            }
            out.appendCodePoint(code);
            i += width;
        }
        // The cut can leave trailing spaces. An input that ends up empty, such as all spaces, gets
        // the fallback.
        String fitted = trimSpaces(out.toString());
        return fitted.isEmpty() ? DEVICE_FALLBACK : fitted;
    }

    /**
     * El identificador de la app: sólo letras ASCII, dígitos, '.', '_' y '-'
     * (lo demás pasa a '-'), hasta 32 caracteres; "0" si no hay.
     */
    public static String app(String raw) {
        if (raw == null || raw.isEmpty()) {
            return APP_FALLBACK;
        }
        StringBuilder out = new StringBuilder();
        // The count is in chars, so a surrogate pair becomes "--". The result is never empty once
        // raw is non-empty.
        for (int i = 0; i < raw.length() && out.length() < APP_MAX; i++) {
            char ch = raw.charAt(i);
            boolean clean = (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z')
                    || (ch >= 'a' && ch <= 'z') || ch == '.' || ch == '_' || ch == '-';
            out.append(clean ? ch : '-');
        }
        return out.toString();
    }

    private static String trimSpaces(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && s.charAt(start) == ' ') {
            start++;
        }
        while (end > start && s.charAt(end - 1) == ' ') {
            end--;
        }
        return s.substring(start, end);
    }
}
