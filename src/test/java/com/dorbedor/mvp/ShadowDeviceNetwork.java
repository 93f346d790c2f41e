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
 * own stack (Robolectric's Network cannot resolve hosts). Every peer of the runs is on loopback:
 * the phone's LAN (private IPv4 addresses, such as the desktop's in its QR) is this machine, so
 * those addresses are reached at 127.0.0.1 and no private-range address is ever contacted.
 */
@Implements(Network.class)
public class ShadowDeviceNetwork extends ShadowNetwork {

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        if (url.getHost().matches("10\\..*|192\\.168\\..*|172\\.(1[6-9]|2[0-9]|3[01])\\..*")) {
            url = new URL(url.getProtocol(), "127.0.0.1", url.getPort(), url.getFile());
        }
        return url.openConnection();
    }
}
