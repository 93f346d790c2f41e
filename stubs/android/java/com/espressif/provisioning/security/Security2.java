package com.espressif.provisioning.security;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Stand-in for the Espressif library's Security2 (the phone side of an SRP-6a exchange with the
 * device's username and setup code). Handshake messages are JSON:
 * step 0 {@code {"step":0,"username","A"}} answered by {@code {"salt","B"}}, step 1
 * {@code {"step":1,"M1"}} answered by {@code {"M2"}}; hex numbers. The session key is H(S).
 */
public class Security2 implements Security {
    private final String username;
    private final String password;
    private final BigInteger secret = Srp6a.randomSecret();
    private final BigInteger a = Srp6a.G.modPow(secret, Srp6a.N);
    private byte[] proof;
    private byte[] key;
    private boolean established;

    public Security2(String username, String password, int version) {
        this.username = username;
        this.password = password;
    }

    @Override
    public byte[] handshake(byte[] reply) throws Exception {
        HexFormat hex = HexFormat.of();
        if (reply == null) {
            return new JSONObject().put("step", 0).put("username", username)
                    .put("A", a.toString(16)).toString().getBytes(StandardCharsets.UTF_8);
        }
        JSONObject answer = new JSONObject(new String(reply, StandardCharsets.UTF_8));
        if (proof == null) {
            byte[] salt = hex.parseHex(answer.getString("salt"));
            BigInteger b = new BigInteger(answer.getString("B"), 16);
            if (b.mod(Srp6a.N).signum() == 0) throw new SecurityException("invalid B");
            BigInteger x = Srp6a.x(salt, username, password);
            BigInteger u = Srp6a.u(a, b);
            BigInteger shared = b.subtract(Srp6a.k().multiply(Srp6a.G.modPow(x, Srp6a.N))).mod(Srp6a.N)
                    .modPow(secret.add(u.multiply(x)), Srp6a.N);
            key = Srp6a.hash(Srp6a.pad(shared));
            proof = Srp6a.clientProof(username, salt, a, b, key);
            return new JSONObject().put("step", 1).put("M1", hex.formatHex(proof))
                    .toString().getBytes(StandardCharsets.UTF_8);
        }
        // The device proves it knows the verifier too.
        if (!MessageDigest.isEqual(hex.parseHex(answer.getString("M2")), Srp6a.serverProof(a, proof, key))) {
            throw new SecurityException("device proof mismatch");
        }
        established = true;
        return null;
    }

    @Override
    public boolean established() {
        return established;
    }

    @Override
    public byte[] encrypt(byte[] data) throws Exception {
        return Srp6a.encrypt(key, data);
    }

    @Override
    public byte[] decrypt(byte[] data) throws Exception {
        return Srp6a.decrypt(key, data);
    }
}
