/*
 * Implements KeyManager by delegating persistence to SshKeyDao and identity names to a provider,
 * and detects whether a key is passphrase-protected by trying to parse it without one. The
 * provider is not set by the constructor, so setIdentityNameProvider must run before
 * getIdentityNames is called.
 */
package com.alnodex.jira.git.services.ssh;

import com.alnodex.jira.git.ao.dao.SshKeyDao;
import com.alnodex.jira.git.ao.dao.SshKeyView;
import com.alnodex.jira.git.exceptions.ssh.InvalidPrivateKeyException;
import com.alnodex.jira.git.exceptions.ssh.WrongPassphraseException;
import com.alnodex.jira.git.services.ssh.bean.SshKey;
import com.alnodex.jira.git.services.ssh.factories.IdentityNameProvider;
import com.alnodex.jira.git.utils.EncryptedString;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.security.auth.login.CredentialException;
import javax.security.auth.login.FailedLoginException;

public class KeyManagerImpl implements KeyManager {

    private final SshKeyDao dao;
    private IdentityNameProvider identityNameProvider;

    public KeyManagerImpl(SshKeyDao dao) {
        this.dao = dao;
    }

    @Override
    public void setIdentityNameProvider(IdentityNameProvider identityNameProvider) {
        this.identityNameProvider = identityNameProvider;
    }

    @Override
    public List<String> getIdentityNames() {
        return identityNameProvider.getIdentityNames();
    }

    @Override
    public Collection<SshKeyView> getSshList() {
        return dao.getSshList();
    }

    @Override
    public Set<Integer> getSshIdsList() {
        // IDs are collected into a set, so the result keeps no ordering from the DAO list and
        // duplicate IDs collapse.
        return getSshList().stream().map(SshKeyView::getID).collect(Collectors.toSet());
    }

    @Override
    public SshKeyView addSshKey(SshKey entry) {
        return addSshKey(entry.getKeyName(), entry.getEncryptedPrivateKey(), entry.getEncryptedPassPhrase());
    }
    @Override
    public SshKeyView addSshKey(String keyName, @Nonnull EncryptedString privateKey, @Nonnull EncryptedString passPhrase) {
        return dao.addSshKey(keyName, privateKey, passPhrase);
    }

    @Override
    public void deleteSshKey(Integer id) {
        dao.deleteSshKey(id);
    }

    @Override
    public SshKeyView getKey(Integer keyId) {
        return dao.getKey(keyId);
    }

    @Override
    public boolean needPassphrase(@Nonnull EncryptedString privateKey) {
        // An empty key needs no passphrase, and checkFormat is never reached for it.
        if(privateKey.isEmpty()) return false;
        try {
            // Loading with the NULL passphrase succeeds only for keys that need none, so success
            // means no passphrase is required.
            checkFormat(privateKey, EncryptedString.NULL);
            return false;
        } catch (CredentialException | FailedLoginException ex) {
            return true;
        } catch (StreamCorruptedException ex) {
            throw new WrongPassphraseException(ex);
        } catch (IOException | SecurityException | GeneralSecurityException ex) {
            throw new InvalidPrivateKeyException(ex);
        }
    }

    @Override
    public EncryptedString updatePassPhrase(SshKeyView entry, @Nonnull EncryptedString passPhrase) {
        // The previous passphrase is read before it is overwritten and is returned to the caller;
        // save persists the new value at once.
        EncryptedString oldPassPhrase = entry.getEncryptedPassPhrase();
        entry.setEncryptedPassPhrase(passPhrase);
        entry.save();
        return oldPassPhrase;
    }
}
