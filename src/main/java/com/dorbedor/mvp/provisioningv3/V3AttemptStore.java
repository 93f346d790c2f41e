/*
 * Holds one attempt record through load, save and clear.
 */
package com.dorbedor.mvp.provisioningv3;

interface V3AttemptStore {
    V3AttemptRecord load() throws Exception;
    void save(V3AttemptRecord attempt) throws Exception;
    void clear() throws Exception;
}
