/*
 * Builds the key list offered for one SSH session: every stored common key that decrypts and
 * parses, followed by every key file under the user's .ssh folder that loads. Stored keys carry
 * their database id and home-folder keys carry NONE_SSH_KEY_ID. The list is wrapped by the
 * factory's OnFlySshdKeyManagerImpl so that each key handed out records its id.
 * getDefaultIdentityNames uses neither constructor argument, so it works on an instance built with
 * nulls.
 */
package com.alnodex.jira.git.services.ssh.factories.sshd;

import com.alnodex.jira.git.ao.dao.SshKeyView;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.props.GitPropertyKey;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.sshd.common.config.keys.IdentityUtils;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.common.session.SessionContext;

public class CommonKeyAuthenticator implements KeyIdentityProvider, Iterable<KeyPair> {

    private final MultipleGitRepositoryManager repositoryManager;
    private final OnFlySshdKeyManagerImpl onFlyHelper;

    public CommonKeyAuthenticator(MultipleGitRepositoryManager repositoryManager,
                                  OnFlySshdKeyManagerImpl onFlyHelper) {
        this.repositoryManager = repositoryManager;
        this.onFlyHelper = onFlyHelper;
    }

    @Nonnull
    @Override
    public Iterator<KeyPair> iterator() {
        // Keys are available only through loadKeys; direct iteration throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterable<KeyPair> loadKeys(SessionContext session) throws IOException, GeneralSecurityException {
        List<NamedKeyPair> keys = new ArrayList<>();               //Mutable and good enough
        addCommonSshKeys(session, keys);
        // Runs after the stored keys are added, so home-folder identities come last in the
        // returned list and are tried after them.
        addDefaultIdentitiesToTheEnd(session, keys);

        return onFlyHelper.makeTransparent(keys);
    }

    private void addCommonSshKeys(SessionContext session, List<NamedKeyPair> res) throws IOException, GeneralSecurityException {
        Collection<SshKeyView> commonKeys = getSshKeys();

        for (SshKeyView key : commonKeys) {
            // A null result, such as a missing view or no parsed pair, is skipped. A decrypt or
            // parse exception propagates and aborts the whole loadKeys call.
            NamedKeyPair namedKeyPair = SingleKeyAuthenticator.loadKeyInternal(session, key);
            if (namedKeyPair != null) {
                res.add(namedKeyPair);
            }
        }
    }

    @VisibleForTesting
    Collection<SshKeyView> getSshKeys() {
        return repositoryManager.getCommonSshKeys();
    }

    void addDefaultIdentitiesToTheEnd(SessionContext session, List<NamedKeyPair> res) {
        Map<String, KeyPair> defaultKeys = getDefaultIdentityNames();

        // The path is dropped and each home-folder key gets NONE_SSH_KEY_ID, so taking one of them
        // reports no stored key.
        defaultKeys.forEach(
                (defaultKeyPath, defaultKeyPair) -> res.add(new NamedKeyPair(defaultKeyPair, GitPropertyKey.NONE_SSH_KEY_ID))
        );
    }

    public Map<String, KeyPair> getDefaultIdentityNames() {
        File sshFolder = SingleKeyAuthenticator.getDefaultSshFolder();

        // A missing or non-directory folder yields an empty map. Only regular files are
        // considered, keyed by absolute path, so subfolders are ignored; a null from listFiles is
        // treated as no files.
        if (sshFolder.exists() && sshFolder.isDirectory()) {
            SessionContext session = null;              //Not used anyway. Ask Apache Sshd.
            File[] files = sshFolder.listFiles();
            return loadIdentitiesSilently(
                    session, Arrays.stream(files != null ? files : new File[0])
                    .filter(File::isFile)
                    .collect(Collectors.toMap(File::getAbsolutePath, File::toPath))
            );
        }

        return Collections.emptyMap();
    }

    //Silently skip exceptions, because there may be non-pem files under ~/.ssh folder, and we dont want user to see them errors
    private Map<String, KeyPair> loadIdentitiesSilently(SessionContext session, Map<String, ? extends Path> paths) {
        if (paths.isEmpty()) {
            return Collections.emptyMap();
        }

        // A HashMap, so the order of home-folder keys in the offered list is unspecified.
        Map<String, KeyPair> res = new HashMap<>();

        for (Map.Entry<String, ? extends Path> pathEntry : paths.entrySet()) {
            try {
                // Each file is loaded on its own so one failing file drops only itself; all
                // entries a file yields are merged.
                NavigableMap<String, KeyPair> identityLoaded = IdentityUtils.loadIdentities(session,
                        Collections.singletonMap(pathEntry.getKey(), pathEntry.getValue()), null, (OpenOption[]) null);

                res.putAll(identityLoaded);
            } catch (IOException | GeneralSecurityException ignored) {
            }
        }

        return res;
    }
}
