/*
 * Registers a JCA provider under the name "AndroidKeyStore" that supplies an AES KeyGenerator and
 * a KeyStore. A Generator must be initialised with a KeyGenParameterSpec. Each key it generates is
 * random material of the spec's size, put in the static map under the spec's alias. Store reads,
 * replaces, lists and deletes entries of that same map, so a key generated through the generator
 * can be read through any KeyStore instance of this provider. Entries last for the whole JVM
 * unless deleted.
 */
package com.dorbedor.mvp;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's Android keystore (Robolectric has none): a JCA provider named "AndroidKeyStore"
 * whose KeyStore holds the secret keys that its AES KeyGenerator makes for a KeyGenParameterSpec
 * alias. Keys live as long as the test JVM, as a device's keystore outlives the app's process.
 */
public final class DeviceKeystore extends Provider {
    /**
     * Shared by every Generator and Store instance. It is concurrent so that test and background
     * threads can read and write keys at the same time. Only engineDeleteEntry removes entries.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    /**
     * Private, so install() is the only way in. The put calls map JCA service names to engine
     * class names, which the framework instantiates by reflection; this is why both nested classes
     * are public and static with implicit no-arg constructors.
     */
    private DeviceKeystore() {
        super("AndroidKeyStore", "1.0", "Device keystore stand-in for Robolectric runs");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /**
     * Synchronized and guarded by a lookup by name, so repeated calls from several tests register
     * the provider once. Lookups that name "AndroidKeyStore" explicitly reach it wherever it sits
     * in the preference order.
     */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeystore());
    }

    public static final class Generator extends KeyGeneratorSpi {
        /**
         * Set only by engineInit with a spec, which must run before engineGenerateKey because the
         * alias names the map entry.
         */
        private String alias;
        /**
         * Length used when the spec gives no positive size: 256 bits become 32 bytes of material.
         */
        private int bits = 256;
        private final SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom ignored) {
            // Any other parameter type fails with ClassCastException. Only the alias and the key
            // size are read from the spec.
            KeyGenParameterSpec keySpec = (KeyGenParameterSpec) spec;
            alias = keySpec.getKeystoreAlias();
            // A non-positive size keeps the current length in place.
            if (keySpec.getKeySize() > 0) bits = keySpec.getKeySize();
        }

        @Override
        protected void engineInit(SecureRandom ignored) {
            // Both init forms without a spec throw, so every caller has to name an alias.
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom ignored) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // bits / 8 gives the byte count: 256 gives 32 and 128 gives 16. A size not divisible
            // by 8 loses the remainder.
            byte[] material = new byte[bits / 8];
            random.nextBytes(material);
            SecretKey key = new SecretKeySpec(material, "AES");
            // Generating again for the same alias replaces the earlier key, because put
            // overwrites.
            KEYS.put(alias, key);
            return key;
        }
    }

    /**
     * A KeyStoreSpi over the shared map that holds secret-key entries only. Certificate queries
     * answer null or false, and load and store do nothing, so KeyStore.load(null) only marks the
     * store ready.
     */
    public static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Casts to SecretKey, so a private-key entry fails with ClassCastException. An
            // existing alias is overwritten.
            KEYS.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        /**
         * Enumerates the live key set of a concurrent map, so keys changing during iteration do
         * not make it throw.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        /**
         * Every entry is a key entry, so this answers the same as engineContainsAlias.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Both are no-ops because keys are held only in memory.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
