package com.dorbedor.mvp;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The device's network stack: a connection opened on a Network goes out through this machine's
 * own stack (Robolectric's Network cannot resolve hosts). Every peer of the runs is on loopback.
 */
@Implements(Network.class)
public class ShadowDeviceNetwork extends ShadowNetwork {

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
