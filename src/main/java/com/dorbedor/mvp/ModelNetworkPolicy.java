/*
 * Decides whether a model download may start on the current active network, returning an error
 * code that blocks it or null that allows it.
 */
package com.dorbedor.mvp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Bloquea redes moviles o medidas salvo confirmacion explicita del usuario. */
final class ModelNetworkPolicy {
    static final String ERR_NETWORK_UNAVAILABLE = "NETWORK_UNAVAILABLE";
    static final String ERR_MOBILE_CONFIRMATION_REQUIRED = "MOBILE_CONFIRMATION_REQUIRED";

    private final ConnectivityManager manager;

    ModelNetworkPolicy(Context context) {
        // getSystemService may return null; blockingCode then reports the network as unavailable.
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Null si la red validada no es movil ni medida, o si el usuario confirmo el uso de datos moviles. */
    String blockingCode(boolean mobileConfirmed) {
        if (manager == null) {
            return ERR_NETWORK_UNAVAILABLE;
        }
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null
                ? null : manager.getNetworkCapabilities(network);
        // A network without internet capability or not yet validated counts as unavailable,
        // regardless of the user's confirmation.
        if (capabilities == null
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            return ERR_NETWORK_UNAVAILABLE;
        }
        boolean mobile = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        boolean notMetered = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // Cellular transport or a metered network each require confirmation, e.g. metered Wi-Fi
        // blocks, and cellular blocks even when marked unmetered; only unmetered non-cellular
        // networks pass without it.
        if ((mobile || !notMetered) && !mobileConfirmed) {
            return ERR_MOBILE_CONFIRMATION_REQUIRED;
        }
        return null;
    }
}
