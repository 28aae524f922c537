package com.ixlaza.keystoretool;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Creates AES keys in the Android keystore by alias.
 */
final class AesKeyManagement {

    private static final String TAG = "AesKeyManagement";

    private static final String ALIAS_SUFFIX = "Aes";

    /**
     * For example, "game" becomes "gameAes". A null alias becomes "nullAes" by string
     * concatenation.
     */
    static String _appendSuffix(String alias) {
        return alias + ALIAS_SUFFIX;
    }

    /**
     * Generates an AES key for CBC mode with PKCS7 padding, usable to encrypt and decrypt. The
     * AndroidKeyStore provider stores it under the alias as it generates it.
     */
    static SecretKey _generateAESKeyWithCBC(String alias) {
        if (!Utilities._canStoreSymmetricKeyInKeyStore()) {
            throw new UnsupportedOperationException();
        }

        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build();

        KeyGenerator generator;
        try {
            generator = KeyGenerator.getInstance("AES", Utilities.ANDROID_KEY_STORE_PROVIDER);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        try {
            generator.init(spec);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, "KeyGenParameterSpec error", e);
            throw new RuntimeException(e);
        }

        return generator.generateKey();
    }

}
