package com.espressif.provisioning.listeners;

/** Stand-in for the Espressif provisioning library's reply listener. */
public interface ResponseListener {
    void onSuccess(byte[] returnData);

    void onFailure(Exception e);
}
