package com.espressif.provisioning.security;

/**
 * Stand-in for the Espressif provisioning library's session security: the handshake messages
 * and, once it is done, the encryption of every message.
 */
public interface Security {
    /** The next handshake message to send, given the device's last reply (null to begin). */
    byte[] handshake(byte[] reply) throws Exception;

    /** True once the device's last reply completed the handshake. */
    boolean established();

    byte[] encrypt(byte[] data) throws Exception;

    byte[] decrypt(byte[] data) throws Exception;
}
