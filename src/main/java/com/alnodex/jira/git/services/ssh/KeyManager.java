/*
 * Declares storage and lookup operations for SSH private keys, plus shared default logic that
 * validates a key by parsing it and that resolves a key either from the store or from an uploaded
 * file. getPrivateKey chooses between getKey and getSshKeyFile, while implementations supply
 * storage through the abstract methods.
 */
package com.alnodex.jira.git.services.ssh;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.alnodex.jira.git.ao.dao.SshKeyView;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.exceptions.ssh.InvalidPrivateKeyException;
import com.alnodex.jira.git.services.ssh.bean.SshKey;
import com.alnodex.jira.git.services.ssh.factories.IdentityNameProvider;
import com.alnodex.jira.git.utils.EncryptedString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

public interface KeyManager {
    Collection<SshKeyView> getSshList();

    Set<Integer> getSshIdsList();

    List<String> getIdentityNames();

    SshKeyView addSshKey(SshKey entry);

    SshKeyView addSshKey(String keyName, @Nonnull EncryptedString privateKey, @Nonnull EncryptedString passPhrase);

    void deleteSshKey(Integer id);

    void setIdentityNameProvider(IdentityNameProvider identityNameProvider);

    SshKeyView getKey(Integer keyId);

    boolean needPassphrase(@Nonnull EncryptedString privateKey);

    EncryptedString updatePassPhrase(SshKeyView entry, @Nonnull EncryptedString passPhrase);
    /**
     * This method throws exception if key can't be read due to an incorrect password or invalid format
     */
    default void checkFormat(@Nonnull EncryptedString keySource, @Nonnull EncryptedString passPhrase)
        throws IOException, GeneralSecurityException {
        // Parses the decrypted key text as UTF-8 with no session; an empty passphrase passes a
        // null password provider, so only keys that need no passphrase can load in that case.
        Iterable<KeyPair> keyPairs = SecurityUtils.loadKeyPairIdentities(null, () -> "KeyManager checkFormat_rsa",
            new ByteArrayInputStream(keySource.decrypt().getBytes(StandardCharsets.UTF_8)),
            passPhrase.isEmpty() ? null : FilePasswordProvider.of(passPhrase.decrypt()));

        // A null result, or one that yields no key pair, is treated as an unreadable key.
        final Iterator<KeyPair> iterator = keyPairs == null ? null : keyPairs.iterator();
        if (iterator == null || !iterator.hasNext()) {
            throw new InvalidPrivateKeyException();
        }
    }

    default EncryptedString getPrivateKey(Integer sshKeyId, FilePart keyFile) {
        try {
            // A non-null id takes precedence and the uploaded file is then ignored; any exception
            // from either branch is rethrown as the same parameter error.
            if(null != sshKeyId) return getKey(sshKeyId).getEncryptedPrivateKey();
            else return getSshKeyFile(keyFile);
        } catch (Exception ex) {
            throw new WrongParameterValueException("git.error.invalid.private.key.cant.read");
        }
    }

    default EncryptedString getSshKeyFile(FilePart keyFile) throws IOException {
        if(keyFile != null) {
            // The whole upload is read and decoded with the platform default charset before being
            // wrapped; with no file the NULL constant is returned instead of throwing.
            return EncryptedString.make(IOUtils.toString(keyFile.getInputStream(), Charset.defaultCharset()));
        }
        return EncryptedString.NULL;
    }
}
