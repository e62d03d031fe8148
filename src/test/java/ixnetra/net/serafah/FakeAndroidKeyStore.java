/*
 * Registers a JCA provider named AndroidKeyStore. Its key store and its AES and RSA generators
 * share one static map from alias to key, so a key made by a generator can be read back through
 * KeyStore under the same alias. install must run before code asks for the provider. It empties
 * the map and replaces any earlier provider of that name, so each test starts with no keys. The
 * store never saves or loads anything and keeps no certificate entries.
 */
package ixnetra.net.serafah;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's "AndroidKeyStore" for tests (Robolectric has none): keys kept in memory by alias,
 * AES keys (LoginActivity's fingerprint cipher) and RSA key pairs (RsaKeyStoreCipher).
 */
public final class FakeAndroidKeyStore {

    /**
     * Holds a SecretKey for each AES alias and a KeyPair for each RSA alias; Store tells them
     * apart by type.
     */
    static final Map<String, Object> KEYS = new HashMap<>();

    public static void install() {
        KEYS.clear();
        Security.removeProvider("AndroidKeyStore");
        // The provider maps service names to class names and JCA creates those classes by
        // reflection, so the classes are public with no-argument constructors.
        Provider provider = new Provider("AndroidKeyStore", "1.0", "test key store") { };
        provider.put("KeyStore.AndroidKeyStore", Store.class.getName());
        provider.put("KeyGenerator.AES", AesGenerator.class.getName());
        provider.put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        Security.addProvider(provider);
    }

    /**
     * Reads the alias by reflection from any spec that has a public getKeystoreAlias method, such
     * as Android's KeyGenParameterSpec. A spec without one fails with IllegalArgumentException.
     */
    static String alias(AlgorithmParameterSpec spec) {
        try {
            return (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static class AesGenerator extends KeyGeneratorSpi {
        private String alias;

        /**
         * Initialising without a spec leaves alias null, so the key is then stored under a null
         * alias.
         */
        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = alias(spec); }
        @Override protected void engineInit(int size, SecureRandom random) { }

        @Override
        protected SecretKey engineGenerateKey() {
            // Always a 128-bit key, whatever size was requested.
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    public static class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;

        @Override public void initialize(int size, SecureRandom random) { }
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) { alias = alias(spec); }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The pair comes from the JDK's SunRsaSign provider at its default size; any
                // failure there surfaces as IllegalStateException.
                KeyPair pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair();
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A certificate that only carries the public key. */
    static class Cert extends Certificate {
        private final PublicKey key;

        /**
         * Reports type X.509 but holds only the public key; its encoding is the key's encoding and
         * both verify methods accept anything.
         */
        Cert(PublicKey key) { super("X.509"); this.key = key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) { }
        @Override public void verify(PublicKey k, String provider) { }
        @Override public String toString() { return "cert"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            // A pair becomes a private key entry whose chain is one Cert with the public key.
            // Other keys become a secret key entry, and an unknown alias gives null.
            Object key = KEYS.get(alias);
            if (key instanceof KeyPair pair)
                return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{new Cert(pair.getPublic())});
            return key == null ? null : new KeyStore.SecretKeyEntry((SecretKey) key);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object key = KEYS.get(alias);
            // For a pair only the private key is returned; the public key is reached through the
            // entry's certificate.
            return key instanceof KeyPair pair ? pair.getPrivate() : (Key) key;
        }

        /**
         * No chain or certificate is kept per alias, so these lookups give null.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        /**
         * Keys set directly are kept under their alias, while the encoded-bytes form and
         * certificate entries are dropped.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Load and store do nothing, so KeyStore.load(null) succeeds and keys last only as long as
         * the static map.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
