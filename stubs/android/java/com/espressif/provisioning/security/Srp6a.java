package com.espressif.provisioning.security;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The password-authenticated key exchange of the stand-in (SRP-6a over the 3072-bit group of
 * RFC 5054 with SHA-512), shared by the phone side ({@link Security2}) and the device stand-in,
 * and the AES-256-GCM framing of session messages (12-byte random IV, then the ciphertext).
 */
public final class Srp6a {
    public static final BigInteger N = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7"
            + "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200C"
            + "BBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
    public static final BigInteger G = BigInteger.valueOf(5);
    private static final SecureRandom RANDOM = new SecureRandom();

    private Srp6a() {}

    public static byte[] hash(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            for (byte[] part : parts) digest.update(part);
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The number as unsigned bytes padded to the group's length. */
    public static byte[] pad(BigInteger value) {
        byte[] raw = value.toByteArray();
        int length = (N.bitLength() + 7) / 8;
        byte[] out = new byte[length];
        int copy = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - copy, out, length - copy, copy);
        return out;
    }

    public static BigInteger number(byte[] bytes) {
        return new BigInteger(1, bytes);
    }

    public static BigInteger randomSecret() {
        return new BigInteger(256, RANDOM);
    }

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static BigInteger k() {
        return number(hash(pad(N), pad(G)));
    }

    /** x = H(salt | H(username ":" password)). */
    public static BigInteger x(byte[] salt, String username, String password) {
        return number(hash(salt, hash((username + ":" + password).getBytes(StandardCharsets.UTF_8))));
    }

    public static BigInteger verifier(byte[] salt, String username, String password) {
        return G.modPow(x(salt, username, password), N);
    }

    public static BigInteger u(BigInteger a, BigInteger b) {
        return number(hash(pad(a), pad(b)));
    }

    /** M1 = H(H(N) xor H(g) | H(username) | salt | A | B | K). */
    public static byte[] clientProof(String username, byte[] salt, BigInteger a, BigInteger b, byte[] key) {
        byte[] hn = hash(pad(N));
        byte[] hg = hash(pad(G));
        for (int i = 0; i < hn.length; i++) hn[i] ^= hg[i];
        return hash(hn, hash(username.getBytes(StandardCharsets.UTF_8)), salt, pad(a), pad(b), key);
    }

    /** M2 = H(A | M1 | K). */
    public static byte[] serverProof(BigInteger a, byte[] clientProof, byte[] key) {
        return hash(pad(a), clientProof, key);
    }

    /**
     * Each message gets a fresh random 12-byte IV placed in front of its ciphertext, and only the
     * first 32 bytes of the 64-byte SHA-512 session key serve as the AES key. The Espressif
     * library's Security2 differs: it takes its GCM IV from the nonce the device sends during the
     * handshake, not from each message.
     */
    public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        byte[] iv = randomBytes(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(data);
        byte[] out = Arrays.copyOf(iv, 12 + sealed.length);
        System.arraycopy(sealed, 0, out, 12, sealed.length);
        return out;
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new GCMParameterSpec(128, data, 0, 12));
        return cipher.doFinal(data, 12, data.length - 12);
    }
}
