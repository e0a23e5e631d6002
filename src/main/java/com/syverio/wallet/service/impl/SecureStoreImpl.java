/*
 * Keeps string and long settings encrypted on the device. Each value is AES-encrypted,
 * Base64-encoded and written to a private SharedPreferences file whose name is also the
 * AndroidKeyStore alias. The AES key is created when the preferences lack it, wrapped with an RSA
 * key pair held in the key store, and saved in the same file. putString and getString therefore
 * both go through getOrCreateSecretKey, which reaches getPublicKey or getPrivateKey, and each of
 * those calls ensureKeyPair first. Write failures are logged and rethrown as RuntimeException,
 * while read failures fall back to the caller's default.
 */
package com.syverio.wallet.service.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.syverio.wallet.service.impl.util.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Deprecation warnings are suppressed for the KeyPairGeneratorSpec used on devices below API 23.
 */
@SuppressWarnings("deprecation")
class SecureStoreImpl implements Prefs {
    private static final String TAG = "SecureStoreImpl";
    /**
     * Prefix joined with the package name by getPrefsName to form both the preferences file name
     * and the key alias.
     */
    private static final String KEY_STORE_ALIAS_BASE = "com.syverio.wallet.service";
    /**
     * Preferences entry holding the RSA-wrapped AES key as Base64; it shares the file with the
     * values written by putString.
     */
    private static final String KEY_STORE_KEY_NAME = "secure_store_key";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SecureStoreImpl instance;
    /**
     * Kept so the alias can be recomputed, and the pre-M key spec built, when the key pair is
     * first needed.
     */
    private final Context context;
    private final SharedPreferences preferences;
    private final KeyStore keyStore;

    /**
     * Only opens the preferences file and loads the key store; the RSA pair and the AES key are
     * created lazily on the first read or write that needs them.
     */
    private SecureStoreImpl(Context ctx) {
        String prefsName = getPrefsName(ctx);
        context = ctx;
        preferences = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        KeyStore keyStore;
        try {
            keyStore = openKeyStore();
        } catch (Exception e) {
            Logger.d(TAG, "Init KeyStore failed", e);
            // Because the exception escapes the constructor, getInstance leaves instance null and
            // the next call tries again.
            throw new RuntimeException(e);
        }

        this.keyStore = keyStore;
    }

    /**
     * Once the instance exists, the Context passed on later calls is ignored.
     */
    static SecureStoreImpl getInstance(Context ctx) {
        if (instance == null) {
            instance = new SecureStoreImpl(ctx);
        }

        return instance;
    }

    /**
     * The bare "AES" transformation leaves mode and padding to the provider default, and
     * decryptAes uses the same string so both sides agree; text goes in as UTF-8 and comes out as
     * Base64.
     */
    private String encryptAes(SecretKey key, String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] plainBytes = plain.getBytes(StandardCharsets.UTF_8);
            byte[] cipherBytes = cipher.doFinal(plainBytes);
            return Base64.encodeToString(cipherBytes, Base64.DEFAULT);
        } catch (Exception e) {
            Logger.d(TAG, "Encrypt failed", e);
            throw new RuntimeException(e);
        }
    }

    private static KeyStore openKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded with a null parameter before any alias can be
        // queried.
        keyStore.load(null);
        return keyStore;
    }

    /**
     * From API 23 the key store takes a KeyGenParameterSpec; below that createCertSpec builds a
     * KeyPairGeneratorSpec, and below API 18 it returns null.
     */
    protected static AlgorithmParameterSpec createKeySpec(Context ctx, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return createKeyGenSpec(name);
        } else {
            return createCertSpec(ctx, name);
        }
    }

    /**
     * The key may only be used with the paddings listed here, so PKCS#1 must stay in step with the
     * RSA/ECB/PKCS1Padding transformation in rsaEncrypt and rsaDecrypt.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static AlgorithmParameterSpec createKeyGenSpec(String name) {
        return new KeyGenParameterSpec.Builder(name,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build();
    }

    /**
     * Unwraps the stored AES key with the key-store private key.
     */
    private static byte[] rsaDecrypt(PrivateKey key, byte[] cipherBytes) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(cipherBytes);
        } catch (Exception e) {
            Logger.d(TAG, "Decrypt failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps the raw AES key with the certificate's public key; the 32-byte key stays well under
     * the PKCS#1 limit of modulus bytes minus 11, for example 245 bytes for a 2048-bit key.
     */
    private static byte[] rsaEncrypt(PublicKey key, byte[] plainBytes) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(plainBytes);
        } catch (Exception e) {
            Logger.d(TAG, "Encrypt failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * This string is both the preferences file name and the keystore alias, e.g.
     * "com.syverio.wallet.service:com.example.app".
     */
    private static String getPrefsName(Context ctx) {
        return String.format("%s:%s", KEY_STORE_ALIAS_BASE, ctx.getPackageName());
    }

    /**
     * Reverses encryptAes: Base64 text back to bytes, decrypt, then decode as UTF-8. Malformed
     * text or a different key throws, and getString turns that into its default.
     */
    private String decryptAes(SecretKey key, String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] cipherBytes = Base64.decode(cipherText, Base64.DEFAULT);
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.d(TAG, "Decrypt failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Describes a self-signed certificate for the alias, with subject CN=alias and serial 1, valid
     * from now for 100 years.
     */
    private static AlgorithmParameterSpec createCertSpec(Context ctx, String name) {
        AlgorithmParameterSpec spec = null;
        Calendar start = Calendar.getInstance(Locale.ENGLISH);
        Calendar end = Calendar.getInstance(Locale.ENGLISH);
        end.add(Calendar.YEAR, 100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            spec = new KeyPairGeneratorSpec.Builder(ctx)
                    .setAlias(name)
                    .setSubject(new X500Principal("CN=" + name))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
        }
        return spec;
    }

    // The AES key is kept in the preferences wrapped with the keystore RSA key pair.
    private SecretKey getOrCreateSecretKey() throws NoSuchAlgorithmException {
        // When the entry is missing, a new key is made and wrapped; otherwise the stored copy is
        // unwrapped, so each later put, and each get of an existing value, pays one RSA
        // decryption. For example, a 256-bit key encodes to 32 bytes, is RSA-encrypted, then
        // stored as Base64.
        String key = preferences.getString(KEY_STORE_KEY_NAME, null);
        if (key == null) {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);

            SecretKey secretKey = keyGen.generateKey();
            byte[] encSecretKey = rsaEncrypt(getPublicKey(), secretKey.getEncoded());
            String encSecretKeyString = Base64.encodeToString(encSecretKey, Base64.DEFAULT);
            // The write is asynchronous, which works here because the new key is returned directly
            // rather than read back.
            preferences.edit().putString(KEY_STORE_KEY_NAME, encSecretKeyString).apply();

            return secretKey;
        } else {
            byte[] encSecretKey = Base64.decode(key.getBytes(), Base64.DEFAULT);
            byte[] decSecretKey = rsaDecrypt(getPrivateKey(), encSecretKey);
            return new SecretKeySpec(decSecretKey, "AES");
        }
    }

    /**
     * Creates the RSA pair under the alias only if the key store lacks it; the key store keeps the
     * generated pair, so the returned value is not needed.
     */
    private void ensureKeyPair() {
        String name = getPrefsName(context);

        try {
            if (!keyStore.containsAlias(name)) {
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore"
                );

                keyGen.initialize(createKeySpec(context, name));
                keyGen.generateKeyPair();
            }
        } catch (Exception e) {
            Logger.d(TAG, "Init KeyStore failed", e);
            throw new RuntimeException(e);
        }
    }

    private PublicKey getPublicKey() {
        PublicKey ret;
        try {
            ensureKeyPair();

            // The public key is read from the certificate the key store holds for the alias.
            ret = keyStore.getCertificate(getPrefsName(context)).getPublicKey();
        } catch (Exception e) {
            Logger.d(TAG, "getPublicKey failed", e);
            throw new RuntimeException(e);
        }

        return ret;
    }

    private PrivateKey getPrivateKey() {
        PrivateKey ret;
        try {
            ensureKeyPair();

            ret = (PrivateKey) keyStore.getKey(getPrefsName(context), null);
        } catch (Exception e) {
            Logger.d(TAG, "getPrivateKey failed", e);
            throw new RuntimeException(e);
        }

        return ret;
    }

    /**
     * Stored as decimal text, so 42 becomes "42" before encryption.
     */
    @Override
    public void putLong(String key, long l) {
        putString(key, Long.toString(l));
    }

    @Override
    public void putString(String key, String s) {
        try {
            SecretKey secretKey = getOrCreateSecretKey();
            String enc = encryptAes(secretKey, s);

            preferences.edit().putString(key, enc).apply();
        } catch (Exception e) {
            Logger.d(TAG, "putString failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public long getLong(String key, long defaultValue) {
        // The default goes in as text so that a missing entry parses back unchanged, e.g. 7
        // becomes "7" and then 7; stored text that is not a number makes parseLong throw here.
        String v = getString(key, Long.toString(defaultValue));
        return Long.parseLong(v);
    }

    @Override
    public String getString(String key, String defaultValue) {
        String ret;
        try {
            // A missing entry returns the default without touching any key; decryption or key
            // errors are logged and also yield the default instead of throwing.
            String s = preferences.getString(key, null);
            if (s != null) {
                SecretKey secretKey = getOrCreateSecretKey();
                ret = decryptAes(secretKey, s);
            } else {
                ret = defaultValue;
            }
        } catch (Exception e) {
            Logger.d(TAG, "getString failed", e);
            ret = defaultValue;
        }

        return ret;
    }
}
