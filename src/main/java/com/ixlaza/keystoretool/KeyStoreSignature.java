/*
 * Signs and verifies byte arrays with RSA keys kept in the Android keystore, running each
 * operation on its own new thread and returning a FutureTask that has already started. The public
 * methods only choose the keystore entry name, either the alias with the RSA suffix added or the
 * alias as given, and pass it to the shared _sign or _verify worker. Signing gets the key pair
 * through RsaKeyManagement and creates one on first use, while verifying reads only the stored
 * certificate. A failure inside a worker reaches the caller as an ExecutionException from get().
 */
package com.ixlaza.keystoretool;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class KeyStoreSignature {

    private static final String Algorithm = "SHA1withRSA";
    /**
     * Length in bytes of the zero-filled array that _sign returns in place of a real signature
     * when the version guard fails.
     */
    private static final int SignatureSize = 256;

    private static FutureTask<byte[]> _sign(final String alias, final byte[] data) {
        final FutureTask<byte[]> task = new FutureTask<byte[]>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                if (alias == null) {
                    throw new IllegalArgumentException("alias should not be null");
                }
                if (data == null) {
                    throw new IllegalArgumentException("data should not be null");
                }

                if (!Utilities.androidVersionSupported()) {
                    return new byte[SignatureSize];
                }

                // Generate a new key pair when none exists under this alias yet
                KeyPair keyPair;
                // The retrieval throws IllegalArgumentException when the alias is absent and also
                // when the entry is not a private key, so both cases end in generating a fresh
                // pair under this alias.
                try {
                    keyPair = RsaKeyManagement._retrieveRSAKeyFromKeyStore(alias);
                } catch (IllegalArgumentException e) {
                    keyPair = RsaKeyManagement._generateRSAKey(alias);
                }

                Signature keyStoreSignature = Signature.getInstance(Algorithm);
                keyStoreSignature.initSign(keyPair.getPrivate());
                keyStoreSignature.update(data);

                return keyStoreSignature.sign();
            }
        });

        // A new thread is started on every call, so the task is already running when the caller
        // receives it.
        new Thread(task).start();

        return task;
    }

    private static FutureTask<Boolean> _verify(final String alias, final byte[] data, final byte[] signature) {
        final FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (alias == null) {
                    throw new IllegalArgumentException("alias should not be null");
                }
                if (data == null) {
                    throw new IllegalArgumentException("data should not be null");
                }

                if (!Utilities.androidVersionSupported()) {
                    // When the version check fails, nothing can be checked, so nothing verifies.
                    return false;
                }

                KeyStore keyStore = Utilities._loadKeyStore();
                // A missing entry yields false rather than an exception, so an unknown alias reads
                // as a failed verification.
                Certificate cert = keyStore.getCertificate(alias);
                if (cert == null) {
                    return false;
                }

                Signature keyStoreVerification = Signature.getInstance(Algorithm);
                keyStoreVerification.initVerify(cert);
                keyStoreVerification.update(data);

                return keyStoreVerification.verify(signature);
            }
        });

        new Thread(task).start();

        return task;
    }

    public static FutureTask<byte[]> sign(String alias, byte[] data) {
        // Appends the RSA suffix, so alias "user" signs with the entry "userRsa"; a null alias
        // becomes "nullRsa" through string concatenation and so passes the null check inside
        // _sign.
        String fixedAlias = RsaKeyManagement._appendSuffix(alias);
        return _sign(fixedAlias, data);
    }

    /**
     * Uses the alias unchanged, so its signatures verify only through verifyLegacy, and signatures
     * from sign verify only through verify.
     */
    public static FutureTask<byte[]> signLegacy(String alias, byte[] data) {
        return _sign(alias, data);
    }

    public static FutureTask<Boolean> verify(String alias, byte[] data, byte[] signature) {
        String fixedAlias = RsaKeyManagement._appendSuffix(alias);
        return _verify(fixedAlias, data, signature);
    }

    public static FutureTask<Boolean> verifyLegacy(String alias, byte[] data, byte[] signature) {
        return _verify(alias, data, signature);
    }

}
