/*
 * Stores three keys through the key manager and reads them back from the key list service. The
 * shown fingerprint must depend on the key text alone, not on the passphrase. Any passphrase is
 * shown as nine stars whatever its length, and a missing one is null.
 */
package com.alnodex.jira.git.services.ssh;

import com.atlassian.jira.component.ComponentAccessor;
import com.alnodex.jira.git.ao.dao.SshKeyView;
import com.alnodex.jira.git.services.ssh.bean.SshKeyInfo;
import com.alnodex.jira.git.utils.EncryptedString;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** How the key list shows a stored key: a fingerprint of its text and a masked passphrase. */
class SshKeysServiceTest {

    @Test
    void theFingerprintFollowsTheKeyTextAndThePassphraseIsMaskedToNineStars() throws Exception {
        TestHost.get();
        KeyManager keys = ComponentAccessor.getOSGiComponentInstanceOfType(KeyManager.class);
        String text = TestKeys.pkcs8(TestKeys.rsa());
        // The first two keys share one text and differ only in passphrase, the second a single
        // character, so neither fingerprint nor mask may follow the passphrase.
        SshKeyView plain = keys.addSshKey("same text 1", EncryptedString.make(text), EncryptedString.NULL);
        SshKeyView withShortPassphrase = keys.addSshKey("same text 2", EncryptedString.make(text), EncryptedString.make("a"));
        SshKeyView other = keys.addSshKey("other text", EncryptedString.make(TestKeys.pkcs8(TestKeys.rsa())),
                EncryptedString.make("a much longer passphrase"));

        // Keys are indexed by id so the assertions do not depend on the order of the list.
        Map<Integer, SshKeyInfo> shown = ComponentAccessor.getOSGiComponentInstanceOfType(SshKeysService.class)
                .getOrderedKeys().stream().collect(Collectors.toMap(SshKeyInfo::getId, Function.identity()));
        // The stored forms of the same text differ, so the equal fingerprints checked next come
        // from the key text and not from the stored bytes.
        assertNotEquals(plain.getEncryptedPrivateKey().get(), withShortPassphrase.getEncryptedPrivateKey().get());
        assertEquals(shown.get(plain.getID()).getPrivateKey(), shown.get(withShortPassphrase.getID()).getPrivateKey());
        assertNotEquals(shown.get(plain.getID()).getPrivateKey(), shown.get(other.getID()).getPrivateKey());
        // Sixteen lower-case hex byte pairs joined by colons.
        assertTrue(shown.get(other.getID()).getPrivateKey().matches("([0-9a-f]{2}:){15}[0-9a-f]{2}"));
        assertNull(shown.get(plain.getID()).getPassPhrase());
        assertEquals("*********", shown.get(withShortPassphrase.getID()).getPassPhrase());
        assertEquals("*********", shown.get(other.getID()).getPassPhrase());
    }
}
