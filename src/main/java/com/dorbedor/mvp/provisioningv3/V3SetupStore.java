/*
 * Holds setup inputs by handle behind one monitor. take returns an entry without removing it, so
 * the entry stays until clear or clearAll.
 */
package com.dorbedor.mvp.provisioningv3;

import java.util.HashMap;
import java.util.Map;

final class V3SetupStore {
    private final Map<String, SetupInput> inputs = new HashMap<>();

    synchronized void put(String handle, SetupInput setup) {
        inputs.put(handle, setup);
    }

    synchronized SetupInput take(String handle) {
        return inputs.get(handle);
    }

    synchronized void clear(String handle) {
        inputs.remove(handle);
    }

    synchronized void clearAll() {
        inputs.clear();
    }
}
