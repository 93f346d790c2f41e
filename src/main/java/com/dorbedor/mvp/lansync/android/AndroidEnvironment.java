/*
 * Adapts the Android device to LanController.Environment. It lists the device's networks with
 * their IPv4 subnets and transport flags, hands out an opener bound to one chosen network, and
 * exposes the files directory, device model and keep-screen-on switch. networks() and openerFor()
 * share the offered map, so a network id can only be resolved after an enumeration has returned
 * it. A later enumeration replaces the whole map.
 */
package com.dorbedor.mvp.lansync.android;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.dorbedor.mvp.lansync.core.ConnectionOpener;
import com.dorbedor.mvp.lansync.core.LanController;
import com.dorbedor.mvp.lansync.core.LanSyncException;
import com.dorbedor.mvp.lansync.core.RoutePolicy;

import java.io.File;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Cómo se ve el terminal desde Android: redes con su IP, dónde viven los datos y el puente. */
final class AndroidEnvironment implements LanController.Environment {

  private final ConnectivityManager connectivity;
  private final Plugin plugin;

  /** Redes ofrecidas en la última enumeración, para resolver después una red ELEGIDA. */
  private volatile Map<String, Network> offered = new HashMap<>();

  AndroidEnvironment(Plugin plugin) {
    this.plugin = plugin;
    this.connectivity =
        (ConnectivityManager) plugin.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  @Override
  public boolean processBoundToNetwork() {
    // True only when the whole process has been pinned to one network; openers made here bind each
    // connection instead.
    return connectivity.getBoundNetworkForProcess() != null;
  }

  @Override
  public List<RoutePolicy.NetworkInfo> networks() {
    List<RoutePolicy.NetworkInfo> out = new ArrayList<>();
    // Filled locally and published with one volatile write at the end, so a concurrent openerFor
    // sees either the previous full set or the new one, never a half-built map.
    Map<String, Network> offered = new HashMap<>();
    for (Network network : connectivity.getAllNetworks()) {
      NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
      LinkProperties properties = connectivity.getLinkProperties(network);
      // A network that vanished between getAllNetworks and these lookups returns null here; it is
      // skipped and not offered.
      if (capabilities == null || properties == null) continue;
      List<RoutePolicy.Subnet> ipv4 = new ArrayList<>();
      for (LinkAddress address : properties.getLinkAddresses()) {
        if (address.getAddress() instanceof Inet4Address) {
          ipv4.add(new RoutePolicy.Subnet(
              address.getAddress().getHostAddress(), address.getPrefixLength()));
        }
      }
      // The decimal network handle is the id callers later pass to openerFor.
      String id = String.valueOf(network.getNetworkHandle());
      offered.put(id, network);
      // Wi-Fi and Ethernet both count as local transports; VPN is reported as a separate flag so
      // the route policy can tell them apart.
      out.add(new RoutePolicy.NetworkInfo(id,
          capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
              || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
          capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
          ipv4));
    }
    this.offered = offered;
    return out;
  }

  @Override
  public ConnectionOpener openerFor(String networkId) throws LanSyncException {
    // Resolves against the latest enumeration only; an id from an older one, or from a network
    // dropped since, fails with NO_LOCAL_NETWORK.
    Network network = offered.get(networkId);
    if (network == null) {
      throw new LanSyncException(LanSyncException.NO_LOCAL_NETWORK, "la red elegida ya no está");
    }
    return new AndroidNetworkOpener(network);
  }

  @Override
  public File dataRoot() {
    return plugin.getContext().getFilesDir();
  }

  @Override
  public String deviceModel() {
    return Build.MODEL;
  }

  @Override
  public String appVersion() {
    return "1.9.63";
  }

  @Override
  public void keepScreenOn(boolean on) {
    // Without an attached activity the request is dropped without effect.
    Activity activity = plugin.getActivity();
    if (activity == null) return;
    // Window flags are changed on the UI thread, so this method can be called from any thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (on) {
          activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
          activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      }
    });
  }
}
