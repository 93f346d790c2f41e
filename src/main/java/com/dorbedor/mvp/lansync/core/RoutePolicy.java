package com.dorbedor.mvp.lansync.core;

import java.util.List;

/** Elige la red por la que se llega al escritorio: Wi-Fi o Ethernet, sin VPN, con su subred. */
public final class RoutePolicy {

    public static final class Subnet {
        final String address;
        final int prefixLength;

        public Subnet(String address, int prefixLength) {
            this.address = address;
            this.prefixLength = prefixLength;
        }
    }

    public static final class NetworkInfo {
        final String id;
        final boolean wifiOrEthernet;
        final boolean vpn;
        final List<Subnet> ipv4;

        public NetworkInfo(String id, boolean wifiOrEthernet, boolean vpn, List<Subnet> ipv4) {
            this.id = id;
            this.wifiOrEthernet = wifiOrEthernet;
            this.vpn = vpn;
            this.ipv4 = ipv4;
        }
    }

    private RoutePolicy() {
    }

    /** El id de la primera red local cuya subred contiene la IP, o NO_LOCAL_NETWORK. */
    public static String choose(List<NetworkInfo> networks, String ip) throws LanSyncException {
        Long target = toInt(ip);
        if (target != null) {
            for (NetworkInfo network : networks) {
                if (!network.wifiOrEthernet || network.vpn) continue;
                for (Subnet subnet : network.ipv4) {
                    Long base = toInt(subnet.address);
                    if (base != null && subnet.prefixLength >= 0 && subnet.prefixLength <= 32) {
                        long mask = subnet.prefixLength == 0 ? 0 : (0xFFFFFFFFL << (32 - subnet.prefixLength)) & 0xFFFFFFFFL;
                        if ((base & mask) == (target & mask)) return network.id;
                    }
                }
            }
        }
        throw new LanSyncException(LanSyncException.NO_LOCAL_NETWORK,
                "ninguna red Wi-Fi o Ethernet del móvil llega al escritorio");
    }

    private static Long toInt(String ip) {
        if (ip == null) return null;
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) return null;
        long value = 0;
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) return null;
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }
}
