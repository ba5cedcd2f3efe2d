/*
 * Turns one stored SshKeyView into an SSH key pair. loadKeyInternal decrypts the private key and
 * passphrase, parses the key text with Apache SSHD SecurityUtils, and tags the first pair with the
 * view's id; CommonKeyAuthenticator reuses it. loadKeys wraps the zero-or-one result through the
 * factory's OnFlySshdKeyManagerImpl. getDefaultSshFolder gives the .ssh folder that both providers
 * and the base factory use.
 */
package com.alnodex.jira.git.services.ssh.factories.sshd;

import com.atlassian.streams.api.common.Iterables;
import com.alnodex.jira.git.ao.dao.SshKeyView;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Collections;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.eclipse.jgit.util.FS;

public class SingleKeyAuthenticator implements KeyIdentityProvider, Iterable<KeyPair> {

    private final SshKeyView key;
    private final OnFlySshdKeyManagerImpl onFlyHelper;

    public SingleKeyAuthenticator(SshKeyView key, OnFlySshdKeyManagerImpl onFlyHelper) {
        this.key = key;
        this.onFlyHelper = onFlyHelper;
    }

    @Nonnull
    @Override @SuppressWarnings("NullableProblems")
    public Iterator<KeyPair> iterator() {
        throw new UnsupportedOperationException();              //Do not attempt to use as an iterator. Ask Apache Sshd people.
    }

    @Override
    public Iterable<KeyPair> loadKeys(SessionContext session) throws IOException, GeneralSecurityException {
        NamedKeyPair res = loadKeyInternal(session, getSshKey());
        // A null result gives an empty iterable rather than null, so authentication simply has no
        // key to offer.
        return onFlyHelper.makeTransparent(res != null ? Collections.singletonList(res) : Collections.emptyList());
    }

    @VisibleForTesting
    SshKeyView getSshKey() {
        return key;
    }

    static File getDefaultSshFolder() {
        // Built from FS.DETECTED.userHome(); for example, a home of /home/git gives
        // /home/git/.ssh.
        return new File(FS.DETECTED.userHome() + File.separator + ".ssh");
    }

    @Nullable static NamedKeyPair loadKeyInternal(SessionContext session, SshKeyView key) throws IOException, GeneralSecurityException {
        if (key == null) {
            return null;
        }

        String decodedPrivateKey = key.getEncryptedPrivateKey().decrypt();
        String decodedPassphrase = key.getEncryptedPassPhrase().decrypt();
        if (decodedPrivateKey == null) {
            return null;
        }

        byte[] privateKey = decodedPrivateKey.getBytes(StandardCharsets.UTF_8);
        if (privateKey == null) {
            return null;
        }

        // The key name is passed as the resource name. A password provider is set only when the
        // passphrase decrypted to non-null.
        Iterable<KeyPair> keyPairs = SecurityUtils.loadKeyPairIdentities(session, key::getKeyName,
                new ByteArrayInputStream(privateKey),
                decodedPassphrase == null? null : FilePasswordProvider.of(decodedPassphrase));
        if (keyPairs == null) {
            return null;
        }

        // Only the first pair is kept, even if the text held several; an empty result gives null.
        return Iterables.first(keyPairs)
                .map(keyPair -> new NamedKeyPair(keyPair, key.getID()))
                .getOrElse((NamedKeyPair)null);
    }
}
