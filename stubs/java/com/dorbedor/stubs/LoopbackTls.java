package com.dorbedor.stubs;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The TLS identity of the loopback stand-in servers: stubs/keys/tls.p12 (CN=localhost). */
final class LoopbackTls {
    private LoopbackTls() {}

    private static final char[] PASSWORD = "stand-in".toCharArray();

    static SSLContext context() throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys(), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    /** The certificate the servers present. */
    static Certificate certificate() throws Exception {
        return keys().getCertificate("localhost");
    }

    private static KeyStore keys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/keys/tls.p12")) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }
}
