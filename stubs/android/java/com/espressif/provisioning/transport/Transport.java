package com.espressif.provisioning.transport;

import com.espressif.provisioning.listeners.ResponseListener;

/** Stand-in for the Espressif provisioning library's transport: one request to a device endpoint. */
public interface Transport {
    void sendConfigData(String path, byte[] data, ResponseListener listener);
}
