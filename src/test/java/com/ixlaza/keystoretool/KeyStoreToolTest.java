/*
 * Tests the key store tool. createKey makes an AES and an RSA key under one alias, and
 * KeyStoreSignature signs and verifies with the RSA key. Legacy calls take the alias literally,
 * and clearKeyStore empties the store. Calls return FutureTask objects, so the tests block on
 * get() for both results and failures.
 */
package com.ixlaza.keystoretool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixlaza.keystoretool.standin.AndroidKeyStoreProvider;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.crypto.SecretKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreToolTest {

    private static final byte[] DATA = "payload".getBytes(StandardCharsets.UTF_8);

    @Before
    public void setUp() throws Exception {
        // Every test starts with the provider installed and an empty key store, so no alias
        // carries over between tests.
        AndroidKeyStoreProvider.install();
        Utilities.clearKeyStore();
    }

    @Test
    public void createKeyMakesAesAndRsaKeys() throws Exception {
        // One alias gives two entries: its name plus Aes holding a secret key, and its name plus
        // Rsa holding a private key.
        assertTrue(Utilities.createKey("game").get());
        assertTrue(Utilities.containKey("game"));
        assertFalse(Utilities.containKey("never"));
        KeyStore keyStore = Utilities._loadKeyStore();
        assertTrue(keyStore.getKey("gameAes", null) instanceof SecretKey);
        assertTrue(keyStore.getKey("gameRsa", null) instanceof PrivateKey);
    }

    @Test
    public void signatureVerifiesOnlyForSameDataAndKey() throws Exception {
        byte[] signature = KeyStoreSignature.sign("game", DATA).get();
        assertTrue(Utilities.containKey("game")); // signing created the missing RSA key
        assertTrue(KeyStoreSignature.verify("game", DATA, signature).get());
        // Different data, or a signature from another alias, must not verify.
        assertFalse(KeyStoreSignature.verify("game", "other".getBytes(StandardCharsets.UTF_8), signature).get());
        byte[] otherSignature = KeyStoreSignature.sign("other", DATA).get();
        assertFalse(KeyStoreSignature.verify("game", DATA, otherSignature).get());
    }

    @Test
    public void legacyCallsUseAliasAsGiven() throws Exception {
        // A signature made under the literal alias gameRsa verifies through verify("game"), which
        // adds the Rsa suffix. It does not verify through verifyLegacy("game"), which looks at
        // game itself.
        byte[] signature = KeyStoreSignature.signLegacy("gameRsa", DATA).get();
        assertTrue(KeyStoreSignature.verifyLegacy("gameRsa", DATA, signature).get());
        assertTrue(KeyStoreSignature.verify("game", DATA, signature).get());
        assertFalse(KeyStoreSignature.verifyLegacy("game", DATA, signature).get());
    }

    @Test
    public void nullAliasOrDataFails() {
        assertIllegalArgument(KeyStoreSignature.signLegacy(null, DATA));
        assertIllegalArgument(KeyStoreSignature.sign("game", null));
        assertIllegalArgument(KeyStoreSignature.verifyLegacy(null, DATA, new byte[0]));
        assertIllegalArgument(KeyStoreSignature.verify("game", null, new byte[0]));
    }

    @Test
    public void clearKeyStoreRemovesEveryAlias() throws Exception {
        Utilities.createKey("game").get();
        // A bare alias from a legacy signature is removed along with both entries of a created
        // key.
        KeyStoreSignature.signLegacy("bare", DATA).get();
        Utilities.clearKeyStore();
        assertFalse(Utilities._loadKeyStore().aliases().hasMoreElements());
    }

    private static void assertIllegalArgument(FutureTask<?> task) {
        // get() wraps whatever the task threw in ExecutionException, so the cause is what gets
        // checked.
        ExecutionException e = assertThrows(ExecutionException.class, task::get);
        assertTrue(e.getCause() instanceof IllegalArgumentException);
    }
}
