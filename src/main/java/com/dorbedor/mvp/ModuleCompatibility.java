/*
 * Compares versions on their first three dot-separated numeric parts and checks that a host
 * version lies in an inclusive min..max range. parts turns a version string into three longs and
 * compareSemver compares them in order.
 */
package com.dorbedor.mvp;

/**
 * Declared host compatibility, compared on the numeric major.minor.patch
 * prefix of each version.
 */
final class ModuleCompatibility {

    private ModuleCompatibility() {}

    /**
     * Returns the first non-zero Long.compare result, for example "1.10.0" against "1.9.3" is
     * positive because 10 > 9. Suffixes are ignored, so "2.0.0-beta" equals "2.0.0".
     */
    static int compareSemver(String left, String right) {
        long[] leftParts = parts(left);
        long[] rightParts = parts(right);
        for (int index = 0; index < 3; index++) {
            int compared = Long.compare(leftParts[index], rightParts[index]);
            if (compared != 0) return compared;
        }
        return 0;
    }

    /**
     * Both bounds are inclusive, so a host at exactly range.max still passes.
     */
    static boolean checkCompatibility(ModuleManifest.HostApiRange range, String hostVersion) {
        return compareSemver(hostVersion, range.min) >= 0
                && compareSemver(hostVersion, range.max) <= 0;
    }

    /**
     * Missing parts count as 0, so "1.2" equals "1.2.0"; parts past the third are ignored.
     */
    private static long[] parts(String version) {
        String[] raw = version.split("\\.");
        long[] parsed = new long[3];
        for (int index = 0; index < 3; index++) {
            parsed[index] = index < raw.length ? leadingLong(raw[index]) : 0L;
        }
        return parsed;
    }

    /**
     * Reads only the leading digits: "3rc1" gives 3 and "rc" gives 0. A run of digits too large
     * for a long gives Long.MAX_VALUE, so it sorts above every smaller value.
     */
    private static long leadingLong(String value) {
        int end = 0;
        while (end < value.length() && Character.isDigit(value.charAt(end))) end++;
        if (end == 0) return 0L;
        try {
            return Long.parseLong(value.substring(0, end));
        } catch (NumberFormatException overflow) {
            return Long.MAX_VALUE;
        }
    }
}
