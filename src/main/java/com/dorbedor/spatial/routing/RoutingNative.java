/*
 * Loads the native routing library when the class first initializes, and exposes its byte-array
 * solver.
 */
package com.dorbedor.spatial.routing;

final class RoutingNative {
    static {
        System.loadLibrary("spatial_routing_jni");
    }

    private RoutingNative() {}

    static native byte[] solve(byte[] routePayload, byte[] requestBytes);
}
