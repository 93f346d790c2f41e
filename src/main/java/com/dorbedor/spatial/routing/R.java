package com.dorbedor.spatial.routing;

public final class R {
    private R() {}
}
