/*
 * Authenticates the desktop over TLS by comparing the SHA-256 of the server's own certificate with
 * the 32-byte fingerprint from the QR, without checking signatures or host names. matches is the
 * one check. The trust manager applies it during the handshake, and the hostname verifier applies
 * it again to the peer certificate of the finished session. socketFactory builds a TLS context
 * around that trust manager and wraps its factory so that each SSL socket is limited to TLS 1.3
 * and 1.2. The wrapped factory fails outright when the platform lacks 1.2.
 */
package com.dorbedor.mvp.lansync.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Confianza fijada a la huella SHA-256 del certificado del escritorio que
 * trae el QR; no se mira la cadena de firmas.
 */
public final class PinnedTrust {

    /** Protocolos admitidos; TLS 1.2 es obligatorio. */
    private static final String[] WANTED_PROTOCOLS = { "TLSv1.3", "TLSv1.2" };

    /**
     * Private copy of the pin; the constructor clones the input, so later writes to the caller's
     * array leave it unchanged.
     */
    private final byte[] pinned;

    public PinnedTrust(byte[] sha256Fingerprint) {
        // Anything but exactly 32 bytes, the length of a SHA-256 digest, is refused, and so is
        // null.
        if (sha256Fingerprint == null || sha256Fingerprint.length != 32) {
            throw new IllegalArgumentException("la huella debe ser un SHA-256 de 32 bytes"); }
        this.pinned = sha256Fingerprint.clone();
    }

    public static PinnedTrust of(QrPayload qr) {
        // qr.fingerprint() decodes the QR's 64 hex characters into a new 32-byte array on each
        // call.
        return new PinnedTrust(qr.fingerprint());
    }

    /** Si el SHA-256 del certificado coincide con la huella fijada. */
    public boolean matches(X509Certificate certificate) {
        try {
            // The hash covers the certificate's encoded form, so any change to the certificate,
            // including a reissue with the same key, breaks the match.
            byte[] actual = MessageDigest.getInstance("SHA-256")
                    .digest(certificate.getEncoded());
            // comparación en tiempo constante
            return MessageDigest.isEqual(actual, pinned);
        } catch (CertificateEncodingException e) {
            // A certificate that cannot be encoded counts as a mismatch rather than an error.
            return false;
        } catch (GeneralSecurityException e) {
            // A platform without SHA-256 is an unrecoverable state, reported as an unchecked
            // exception instead of a false result.
            throw new IllegalStateException("SHA-256 no disponible", e); }
    }

    /** Acepta sólo un servidor cuyo certificado coincide con la huella. */
    public X509TrustManager trustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Client certificates are never accepted, so any client chain is refused.
                throw new CertificateException("este cliente no autentica a clientes");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Only chain[0], the server's own certificate, is checked; intermediates are
                // ignored. A null or empty chain throws the same mismatch exception.
                if (chain == null || chain.length == 0 || !matches(chain[0])) {
                    throw new FingerprintMismatchException(); }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // No CA is named as an accepted issuer.
                return new X509Certificate[0];
            }
        };
    }

    /** Acepta el host si el certificado del par coincide con la huella. */
    public HostnameVerifier hostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                try {
                    // getPeerCertificates throws SSLPeerUnverifiedException when the peer was not
                    // authenticated, and that case returns false.
                    Certificate[] peer = session.getPeerCertificates();
                    // The hostname argument is never compared, so a desktop reached by its bare IP
                    // address passes whenever its leaf certificate matches the pin.
                    return peer.length > 0 && peer[0] instanceof X509Certificate
                            && matches((X509Certificate) peer[0]);
                } catch (SSLPeerUnverifiedException e) {
                    return false;
                }
            }
        };
    }

    /** Fábrica de sockets con la confianza fijada y los protocolos restringidos. */
    public SSLSocketFactory socketFactory() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; the context gets its own
        // SecureRandom.
        context.init(null, new TrustManager[]{ trustManager() }, new SecureRandom());
        // Wrapping the factory makes the protocol limit apply to each SSL socket it creates.
        return restricting(context.getSocketFactory());
    }

    /** Envuelve la fábrica para habilitar sólo TLS 1.3 y 1.2. */
    static SSLSocketFactory restricting(SSLSocketFactory base) {
        return new ModernProtocolsFactory(base);
    }

    private static final class ModernProtocolsFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;

        ModernProtocolsFactory(SSLSocketFactory delegate) { this.delegate = delegate; }

        /**
         * Keeps WANTED_PROTOCOLS that the socket supports, in their listed order. With TLSv1, 1.1
         * and 1.2 supported, only TLSv1.2 is enabled. A socket without 1.2 fails even if 1.3 is
         * present. Non-SSL sockets pass through untouched.
         */
        private Socket restrict(Socket socket) throws IOException {
            if (socket instanceof SSLSocket) {
                try {
                    SSLSocket ssl = (SSLSocket) socket;
                    List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
                    List<String> wanted = new ArrayList<>();
                    for (String protocol : WANTED_PROTOCOLS) {
                        if (supported.contains(protocol)) {
                            wanted.add(protocol);
                        }
                    }
                    if (!wanted.contains("TLSv1.2")) {
                        throw new IOException("la plataforma no ofrece TLS 1.2"); }
                    ssl.setEnabledProtocols(wanted.toArray(new String[0]));
                } catch (IOException | RuntimeException e) {
                    // no se deja abierto un socket que no se va a devolver
                    closeQuietly(socket);
                    // The original failure is rethrown after the socket is closed.
                    throw e;
                }
            }
            return socket;
        }

        private static void closeQuietly(Socket socket) {
            // Errors from close are dropped so they cannot replace the failure that restrict is
            // rethrowing.
            try { socket.close(); } catch (IOException ignored) { }
        }

        @Override
        public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }

        @Override
        public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }

        @Override
        public Socket createSocket() throws IOException { return restrict(delegate.createSocket()); }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an existing socket s; autoClose is passed through, so the delegate
            // decides whether closing the TLS socket also closes s.
            return restrict(delegate.createSocket(s, host, port, autoClose));
        }

        @Override public Socket createSocket(String host, int port) throws IOException {
            return restrict(delegate.createSocket(host, port));
        }

        @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return restrict(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return restrict(delegate.createSocket(host, port));
        }

        @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return restrict(delegate.createSocket(address, port, localAddress, localPort));
        }
    }

    /** El certificado del servidor no coincide con la huella del QR. */
    public static final class FingerprintMismatchException extends CertificateException {
        /**
         * The constructor is package-private, so only this class creates the exception; its
         * distinct subtype lets callers catch a fingerprint mismatch apart from other
         * CertificateExceptions.
         */
        FingerprintMismatchException() {
            super("la huella del certificado no coincide con la del QR");
        }
    }
}
