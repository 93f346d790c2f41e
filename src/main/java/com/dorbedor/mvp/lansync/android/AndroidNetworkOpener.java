/*
 * Opens each URL connection through one specific Android Network, so the traffic leaves over that
 * network and not over the system default route.
 */
package com.dorbedor.mvp.lansync.android;

import android.net.Network;

import com.dorbedor.mvp.lansync.core.ConnectionOpener;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/** Una conexión amarrada a UNA red: Network.openConnection. */
final class AndroidNetworkOpener implements ConnectionOpener {

  private final Network network;

  AndroidNetworkOpener(Network network) {
    this.network = network;
  }

  @Override
  public URLConnection open(URL url) throws IOException {
    return network.openConnection(url);
  }
}
