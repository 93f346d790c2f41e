/*
 * Wraps a platform network handle as an opaque non-null value whose equality and hash delegate to
 * it, so wrappers made separately for one handle compare equal.
 */
package com.dorbedor.mvp.provisioningv3;

/** Domain-safe wrapper around the platform network handle. */
final class WifiBindV3Network {
    private final Object value;

    WifiBindV3Network(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("network value is required");
        }
        this.value = value;
    }

    Object value() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WifiBindV3Network
                && value.equals(((WifiBindV3Network) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
