/*
 * Creates and looks up RSA key pairs in the Android keystore by entry name. Callers derive that
 * name with _appendSuffix, generate a pair with _generateRSAKey when needed, and read it back with
 * _retrieveRSAKeyFromKeyStore, which rebuilds the pair from the stored private key and the public
 * key in the entry's certificate. Unexpected checked exceptions are logged and rethrown as
 * RuntimeException. A missing or wrongly typed entry is reported as IllegalArgumentException, and
 * KeyStoreSignature treats that as its cue to generate a key.
 */
package com.ixlaza.keystoretool;

import android.content.ContextWrapper;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

final class RsaKeyManagement {

    private static final String TAG = "RsaKeyManagement";

    /**
     * Transformation used by the RSA encrypt and decrypt helpers in Utilities; PKCS#1 v1.5 padding
     * limits each plaintext to the modulus length minus 11 bytes.
     */
    static final String RSA_MODE = "RSA/ECB/PKCS1Padding";

    private static final String ALIAS_SUFFIX = "Rsa";

    /**
     * Plain concatenation: "user" becomes "userRsa", and a null alias becomes "nullRsa".
     */
    static String _appendSuffix(String alias) {
        return alias + ALIAS_SUFFIX;
    }

    static KeyPair _generateRSAKey(String alias) {
        if (!Utilities.androidVersionSupported()) {
            throw new UnsupportedOperationException();
        }

        Calendar validFrom = Calendar.getInstance();
        Calendar validTo = Calendar.getInstance();
        // The certificate runs from the current moment to the same moment 200 years later, so a
        // key made in year Y stays valid until year Y + 200.
        validTo.add(Calendar.YEAR, 200);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(new ContextWrapper(null))
                .setAlias(alias)
                .setSubject(new X500Principal("CN=Example Studio, O=Example Studio Inc., OU=Engine Team"))
                .setSerialNumber(BigInteger.valueOf(86409882))
                .setStartDate(validFrom.getTime())
                .setEndDate(validTo.getTime())
                .build();

        // Fall back to the default provider when AndroidKeyStore is unavailable
        KeyPairGenerator generator;
        try {
            // With the AndroidKeyStore provider, generateKeyPair below also stores the pair under
            // the spec's alias, which is how _retrieveRSAKeyFromKeyStore finds it later.
            generator = KeyPairGenerator.getInstance("RSA", Utilities.ANDROID_KEY_STORE_PROVIDER);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        } catch (NoSuchProviderException e) {
            try {
                generator = KeyPairGenerator.getInstance("RSA");
            } catch (NoSuchAlgorithmException e2) {
                Log.e(TAG, "Exception should not happen", e2);
                throw new RuntimeException(e2);
            }
        }

        try {
            generator.initialize(spec);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, "KeyPairGeneratorSpec error", e);
            throw new RuntimeException(e);
        }

        return generator.generateKeyPair();
    }

    static KeyPair _retrieveRSAKeyFromKeyStore(String alias) {
        if (alias == null) {
            throw new NullPointerException("alias must not be null");
        }
        if (alias.isEmpty()) {
            throw new IllegalArgumentException("alias must not be empty");
        }
        if (!Utilities.androidVersionSupported()) {
            throw new UnsupportedOperationException();
        }

        KeyStore keyStore;
        try {
            keyStore = Utilities._loadKeyStore();
        } catch (IOException | CertificateException e) {
            Log.w(TAG, "Cannot load KeyStore", e);
            throw new RuntimeException(e);
        }

        // This IllegalArgumentException, like the one for a wrong key type below, is the exception
        // KeyStoreSignature._sign catches to fall back to generating a key.
        if (!Utilities._containKey(keyStore, alias)) {
            String msg = "RSA key with alias " + alias + " does not exist";
            Log.e(TAG, msg);
            throw new IllegalArgumentException(msg);
        }

        Key key;
        try {
            // AndroidKeyStore entries carry no password, so null is passed.
            key = keyStore.getKey(alias, null);
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        // An entry under this alias that holds a secret key, such as an AES key, is rejected here
        // instead of being cast.
        if (!(key instanceof PrivateKey)) {
            String msg = "A different type of key exists with same alias " + alias;
            Log.e(TAG, msg);
            throw new IllegalArgumentException(msg);
        }

        try {
            // The public key comes from the certificate stored with the entry, because getKey
            // returns only the private half.
            PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
            PrivateKey privateKey = (PrivateKey) key;

            return new KeyPair(publicKey, privateKey);
        } catch (KeyStoreException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }

}
