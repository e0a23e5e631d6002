// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have.
// BiometricUtil and SecureStoreImpl load the keystore with null, look keys up by alias, delete
// them, read the certificate's public key, and generate RSA pairs from a KeyGenParameterSpec.
// Keys are kept in memory in a static map, so every KeyStore instance sees the same entries. They
// are ordinary JDK RSA keys, so the default providers can sign and encrypt with them.
package com.syverio.wallet.service.testhost;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /**
     * Entries last only as long as this loaded class, unlike the device keystore, whose keys
     * persist across process restarts.
     */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the device keystore");
        putService(new Service(this, "KeyStore", NAME, KeyStoreSpiImpl.class.getName(), null, null));
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaKeyPairGeneratorSpi.class.getName(), null, null));
    }

    /**
     * Adds the provider unless this very class is already installed. Security's provider list is
     * JVM-wide while each Robolectric sandbox loads its own copy of this class, so a copy left by
     * another sandbox is replaced (its spec classes would not match ours).
     */
    public static synchronized void install() {
        Provider existing = Security.getProvider(NAME);
        if (existing != null && existing.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (existing != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private record Entry(Key key, Certificate certificate, Date created) {
    }

    public static final class KeyStoreSpiImpl extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("AndroidKeyStore loads from null only");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new Date(entry.created().getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (key instanceof PrivateKey && (chain == null || chain.length == 0)) {
                throw new KeyStoreException("A private key needs a certificate chain");
            }
            ENTRIES.put(alias, new Entry(key, chain == null || chain.length == 0 ? null : chain[0], new Date()));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded key entries are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            if (engineIsKeyEntry(alias)) {
                throw new KeyStoreException("Alias holds a key: " + alias);
            }
            ENTRIES.put(alias, new Entry(null, cert, new Date()));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key() != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key() == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                if (cert.equals(e.getValue().certificate())) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    public static final class RsaKeyPairGeneratorSpi extends KeyPairGeneratorSpi {

        private String alias;
        private int keySize;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Only KeyGenParameterSpec is accepted, unlike the device provider, which also takes
            // the older KeyPairGeneratorSpec.
            if (!(params instanceof KeyGenParameterSpec spec)) {
                throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec, got " + params);
            }
            // Only the alias and key size are read from the spec. Purposes, digests, paddings and
            // the user-authentication requirement are ignored, so these keys sign and decrypt
            // without a biometric unlock, unlike on a device, where the keystore enforces them.
            alias = spec.getKeystoreAlias();
            keySize = spec.getKeySize() == -1 ? 2048 : spec.getKeySize();
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                // Asked of SunRsaSign by name, so the lookup cannot come back to this provider.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                if (random == null) {
                    generator.initialize(keySize);
                } else {
                    generator.initialize(keySize, random);
                }
                KeyPair pair = generator.generateKeyPair();
                // The entry gets a certificate of type "PublicKey" whose verify() throws, unlike
                // the device keystore, which stores a self-signed X.509 certificate for each
                // generated pair.
                ENTRIES.put(alias, new Entry(pair.getPrivate(), new PublicKeyCertificate(pair.getPublic()), new Date()));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("RSA key generation failed", e);
            }
        }
    }

    /** Minimal certificate that only carries a public key; it cannot be verified. */
    private static final class PublicKeyCertificate extends Certificate {

        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("PublicKey");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("Stand-in certificate cannot be verified");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("Stand-in certificate cannot be verified");
        }

        @Override
        public String toString() {
            return "PublicKeyCertificate[" + publicKey.getAlgorithm() + "]";
        }
    }
}
