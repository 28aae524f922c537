/*
 * Shared helpers for the keystore tool: they load the AndroidKeyStore, test aliases, and build and
 * run ciphers. Public entry points clear the store, look for a key, and create the keys for an
 * alias. Most unexpected checked exceptions are logged and rethrown as RuntimeException, so
 * callers mostly see unchecked failures. One public alias maps to up to three entries, the bare
 * alias and the forms built by the AES and RSA suffix helpers, and containKey and createKey both
 * work in those terms. createKey runs on a new thread and returns the started FutureTask.
 */
package com.ixlaza.keystoretool;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class Utilities {

    private static final String TAG = "Utilities";

    static final String ANDROID_KEY_STORE_PROVIDER = "AndroidKeyStore";

    /**
     * Every exception from doFinal, such as a BadPaddingException when the key differs from the
     * one that encrypted, becomes an IllegalArgumentException whose message blames an alias
     * mismatch.
     */
    static byte[] _aesDecrypt(Cipher cipher, byte[] data) {
        try {
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "different alias from the one used in encryption", e);
            throw new IllegalArgumentException("different alias from the one used in encryption " + e);
        }
    }

    static byte[] _aesEncrypt(Cipher cipher, byte[] data) {
        try {
            return cipher.doFinal(data);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }

    static boolean _canStoreSymmetricKeyInKeyStore() {
        // API 23 is the first level where the Android keystore can hold AES keys, so createKey
        // skips the AES key below it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    static boolean _containKey(KeyStore keyStore, String alias) {
        try {
            return keyStore.containsAlias(alias);
        } catch (KeyStoreException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }

    static Cipher _getCipher(int mode, String transform, Key key, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException, InvalidKeyException {
        Cipher cipher;

        try {
            cipher = Cipher.getInstance(transform);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        // A null spec means the mode and key are enough, and a spec carries extra parameters such
        // as an IV. A bad key or spec propagates as a checked exception, while an unknown
        // transformation becomes RuntimeException.
        if (spec == null) {
            cipher.init(mode, key);
        } else {
            cipher.init(mode, key, spec);
        }

        return cipher;
    }

    /**
     * Each call builds and loads a fresh KeyStore instance; load(null) initialises the
     * AndroidKeyStore, which takes no stream or password.
     */
    static KeyStore _loadKeyStore() throws IOException, CertificateException {
        if (!androidVersionSupported()) {
            throw new UnsupportedOperationException();
        }

        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE_PROVIDER);
        } catch (KeyStoreException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        try {
            keyStore.load(null);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        return keyStore;
    }

    static byte[] _rsaDecrypt(PrivateKey privateKey, byte[] data) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Empty input returns an empty array without creating a cipher.
        if (data.length == 0) {
            return new byte[0];
        }

        Cipher cipher;
        try {
            cipher = _getCipher(Cipher.DECRYPT_MODE, RsaKeyManagement.RSA_MODE, privateKey, null);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        return cipher.doFinal(data);
    }

    /**
     * Unlike _rsaDecrypt, there is no empty-input shortcut here. Input longer than the modulus
     * length minus 11 bytes, for example more than 245 bytes for a 256-byte modulus, makes doFinal
     * fail and surfaces as RuntimeException.
     */
    static byte[] _rsaEncrypt(PublicKey publicKey, byte[] data) throws InvalidKeyException {
        Cipher cipher;
        try {
            cipher = _getCipher(Cipher.ENCRYPT_MODE, RsaKeyManagement.RSA_MODE, publicKey, null);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        try {
            return cipher.doFinal(data);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }

    public static boolean androidVersionSupported() {
        // Every version guard in these classes checks this method. Because it returns true, the
        // zero-signature and never-verifying branches are not taken.
        return true;
    }

    public static void clearKeyStore() throws IOException, CertificateException {
        if (!androidVersionSupported()) {
            throw new UnsupportedOperationException();
        }

        KeyStore keyStore = _loadKeyStore();
        try {
            // Removes every entry the app's keystore holds, bare and suffixed alike, so the keys
            // of all aliases are lost together.
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                keyStore.deleteEntry(aliases.nextElement());
            }
        } catch (KeyStoreException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }

    public static boolean containKey(String alias) {
        KeyStore keyStore;
        try {
            keyStore = _loadKeyStore();
        } catch (IOException | CertificateException e) {
            Log.w(TAG, "Cannot load KeyStore", e);
            throw new RuntimeException(e);
        }

        // Checks the bare alias, then the AES form, then the RSA form, and returns true on the
        // first match; "user" is found even when only "userRsa" exists.
        if (_containKey(keyStore, alias)) {
            return true;
        }

        String aesKeyAlias = AesKeyManagement._appendSuffix(alias);
        if (_containKey(keyStore, aesKeyAlias)) {
            return true;
        }

        String rsaKeyAlias = RsaKeyManagement._appendSuffix(alias);
        if (_containKey(keyStore, rsaKeyAlias)) {
            return true;
        }

        return false;
    }

    public static FutureTask<Boolean> createKey(final String alias) {
        final FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Only the RSA key counts as done: an AES key or the bare alias alone still leaves
                // the RSA key to create.
                if (_containKey(_loadKeyStore(), RsaKeyManagement._appendSuffix(alias))) {
                    return true;
                }

                // An AES key is only created where the keystore can hold symmetric keys
                boolean AesKeyGenerated = true;
                if (_canStoreSymmetricKeyInKeyStore()) {
                    String aesKeyAlias = AesKeyManagement._appendSuffix(alias);
                    AesKeyGenerated = (AesKeyManagement._generateAESKeyWithCBC(aesKeyAlias) != null);
                }

                String rsaKeyAlias = RsaKeyManagement._appendSuffix(alias);
                // Exceptions thrown while generating either key end the task, and get() then
                // reports them as an ExecutionException.
                boolean RsaKeyGenerated = (RsaKeyManagement._generateRSAKey(rsaKeyAlias) != null);

                // On levels without symmetric keystore storage AesKeyGenerated stays true, so
                // there the result depends on the RSA key alone.
                return AesKeyGenerated && RsaKeyGenerated;
            }
        });

        new Thread(task).start();

        return task;
    }

}
