package com.espressif.provisioning;

import com.espressif.provisioning.listeners.ResponseListener;
import com.espressif.provisioning.security.Security;
import com.espressif.provisioning.transport.Transport;

/**
 * Stand-in for the Espressif library's provisioning session: runs the security handshake over
 * the device's {@code prov-session} endpoint, then encrypts each request and decrypts its reply.
 */
public class Session {
    private static final String SESSION_PATH = "prov-session";

    public interface SessionListener {
        void OnSessionEstablished();

        void OnSessionEstablishFailed(Exception e);
    }

    private final Transport transport;
    private final Security security;

    public Session(Transport transport, Security security) {
        this.transport = transport;
        this.security = security;
    }

    /** Starts (or continues, given the device's last reply) the handshake. */
    public void init(byte[] response, SessionListener listener) {
        byte[] next;
        try {
            next = security.handshake(response);
        } catch (Exception e) {
            listener.OnSessionEstablishFailed(e);
            return;
        }
        if (next == null) {
            if (security.established()) listener.OnSessionEstablished();
            else listener.OnSessionEstablishFailed(new IllegalStateException("handshake incomplete"));
            return;
        }
        transport.sendConfigData(SESSION_PATH, next, new ResponseListener() {
            @Override
            public void onSuccess(byte[] returnData) {
                init(returnData, listener);
            }

            @Override
            public void onFailure(Exception e) {
                listener.OnSessionEstablishFailed(e);
            }
        });
    }

    public void sendDataToDevice(String path, byte[] data, ResponseListener listener) {
        byte[] sealed;
        try {
            sealed = security.encrypt(data);
        } catch (Exception e) {
            listener.onFailure(e);
            return;
        }
        transport.sendConfigData(path, sealed, new ResponseListener() {
            @Override
            public void onSuccess(byte[] returnData) {
                byte[] plain;
                try {
                    plain = security.decrypt(returnData);
                } catch (Exception e) {
                    listener.onFailure(e);
                    return;
                }
                listener.onSuccess(plain);
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }
}
