/*
 * Checks how the key manager reads private key text. Unencrypted PKCS#1 and PKCS#8 PEM keys need
 * no passphrase, and neither does a missing key. A passphrase-encrypted OpenSSH key does need one,
 * and it passes the format check when its passphrase is given. A public key line fails that check
 * with InvalidPrivateKeyException.
 */
package com.alnodex.jira.git.services.ssh;

import com.atlassian.jira.component.ComponentAccessor;
import com.alnodex.jira.git.exceptions.ssh.InvalidPrivateKeyException;
import com.alnodex.jira.git.utils.EncryptedString;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.security.KeyPair;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Which private keys the key manager reads, and which of them need a passphrase. */
class KeyManagerTest {

    /**
     * Looked up once after the host starts, so every test in the class shares the same key
     * manager.
     */
    private static KeyManager keys;

    @BeforeAll
    static void host() throws Exception {
        // The host must be running before the component lookup on the next line can find the key
        // manager.
        TestHost.get();
        keys = ComponentAccessor.getOSGiComponentInstanceOfType(KeyManager.class);
    }

    @Test
    void readsPemAndOpenSshPrivateKeysAndTellsWhichNeedAPassphrase() throws Exception {
        // One RSA pair is written in several forms, so between the checks only the encoding
        // differs, not the key.
        KeyPair pair = TestKeys.rsa();
        EncryptedString encrypted = EncryptedString.make(TestKeys.openSsh(pair, "secret"));
        assertFalse(keys.needPassphrase(EncryptedString.make(TestKeys.pkcs1(pair))));
        assertFalse(keys.needPassphrase(EncryptedString.make(TestKeys.pkcs8(pair))));
        // EncryptedString.NULL stands for no key at all and must not be reported as needing a
        // passphrase.
        assertFalse(keys.needPassphrase(EncryptedString.NULL));
        assertTrue(keys.needPassphrase(encrypted));
        assertDoesNotThrow(() -> keys.checkFormat(encrypted, EncryptedString.make("secret")));
        assertThrows(InvalidPrivateKeyException.class,
                () -> keys.checkFormat(EncryptedString.make(TestKeys.publicKey(pair)), EncryptedString.NULL));
    }
}
