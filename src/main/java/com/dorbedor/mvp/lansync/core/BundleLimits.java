package com.dorbedor.mvp.lansync.core;

import java.util.HashSet;
import java.util.Set;

/**
 * Los topes del borrador, y las cuentas que llevan hacia ellos.
 *
 * Se cuentan las entradas del manifiesto, se rechazan rutas y mediaId
 * repetidos, se compara cada fichero con el tope de su tipo y se suma su
 * tamaño al total.
 */
final class BundleLimits {

    /**
     * A long, so products like 2048 * MIB do not overflow. 2048 MiB is 2,147,483,648, above
     * Integer.MAX_VALUE.
     */
    static final long MIB = 1024L * 1024;

    /** Cada fichero, a su tope por tipo. */
    static final long MAX_AREAS_DATA = 16 * MIB;
    static final long MAX_NODOCROP_DATA = 64 * MIB;
    static final long MAX_MEDIA = 8 * MIB;

    /** La suma de todos. */
    static final long MAX_TOTAL = 2048 * MIB;

    /** Un manifiesto y sus entradas, contados antes de creer en ellos. */
    static final int MAX_MANIFEST_BYTES = 4 * 1024 * 1024;
    static final int MAX_ENTRIES = 20000;

    private int entries;
    private long total;
    private final Set<String> paths = new HashSet<>();
    private final Set<String> mediaIds = new HashSet<>();

    int entries() {
        return entries;
    }

    /** Cada entrada del manifiesto, hasta topar con su número. */
    void entry() throws LanSyncException {
        // The count is incremented before the compare, so the 20,000th entry passes and the
        // 20,001st throws.
        if (++entries > MAX_ENTRIES) {
            throw tooLarge("más de " + MAX_ENTRIES + " entradas en el manifiesto");
        }
    }

    /** Rechaza una ruta ya vista en el borrador. */
    void path(String path) throws LanSyncException {
        // Exact string comparison: paths that differ only in case or separators count as distinct.
        if (!paths.add(path)) {
            throw new LanSyncException(LanSyncException.BAD_BUNDLE,
                    "ruta repetida en el borrador");
        }
    }

    /** Rechaza un mediaId ya visto en el borrador. */
    void mediaId(String mediaId) throws LanSyncException {
        if (!mediaIds.add(mediaId)) {
            throw new LanSyncException(LanSyncException.BAD_BUNDLE,
                    "mediaId repetido en el borrador");
        }
    }

    /** Compara un fichero con su tope y suma su tamaño al total. */
    void file(long written, long limit) throws LanSyncException {
        // The per-type cap is checked first, so an oversized file throws before the total changes.
        alone(written, limit);
        add(written);
    }

    /**
     * Compara el tamaño actual con el tope y suma al total solo lo crecido
     * desde {@code from}.
     */
    void measured(long from, long now, long limit) throws LanSyncException {
        // Only the growth since from is added, so measuring the same file again does not count it
        // twice. E.g. going from 3 MiB to 5 MiB adds 2 MiB, while the per-type cap applies to the
        // full 5 MiB.
        alone(now, limit);
        add(now - from);
    }

    static void manifest(byte[] bytes) throws LanSyncException {
        if (bytes.length > MAX_MANIFEST_BYTES) {
            throw tooLarge("el manifiesto supera los 4 MiB");
        }
    }

    private static void alone(long bytes, long limit) throws LanSyncException {
        if (bytes > limit) {
            throw tooLarge("un fichero supera el tope de su tipo");
        }
    }

    private void add(long bytes) throws LanSyncException {
        // The total keeps summing over every call on this instance and is never reset.
        total += bytes;
        if (total > MAX_TOTAL) {
            throw tooLarge("la suma de los ficheros supera los 2 GiB");
        }
    }

    private static LanSyncException tooLarge(String what) {
        return new LanSyncException(LanSyncException.TOO_LARGE, what);
    }

    // ------------------------------------------------------------------
    // Fechas
    // ------------------------------------------------------------------

    private static final int[] DAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Si la fecha y hora {@code yyyy-MM-ddTHH:mm:ss} existe en el calendario,
     * teniendo en cuenta los años bisiestos.
     */
    static boolean isRealDate(String utc) {
        // Needs at least 19 characters with digits in these fixed positions; otherwise substring
        // or parseInt throws.
        int year = Integer.parseInt(utc.substring(0, 4));
        int month = Integer.parseInt(utc.substring(5, 7));
        int day = Integer.parseInt(utc.substring(8, 10));
        int hour = Integer.parseInt(utc.substring(11, 13));
        int minute = Integer.parseInt(utc.substring(14, 16));
        int second = Integer.parseInt(utc.substring(17, 19));
        if (month < 1 || month > 12 || hour > 23 || minute > 59 || second > 59) {
            return false;
        }
        // Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
        boolean leap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
        int maximum = month == 2 && leap ? 29 : DAYS[month - 1];
        // Day 0 fails, and so does 29 February in a non-leap year such as 2023.
        return day >= 1 && day <= maximum;
    }
}
