/*
 * Background task that sets up the SSH credentials from a clone request, then deploys and
 * activates the repository through MultipleGitRepositoryManager. cloneRepo either registers a new
 * key from the request or swaps the passphrase of an existing key, then calls deployRepository. If
 * deployment throws, it deletes the added key or restores the old passphrase. deployRepository may
 * move the repository to a copy of its key when another clone in progress claims the same key, and
 * it retries once with an added key if the first attempt fails. addedKeyEntry carries the key
 * created in this run between these steps.
 */
package com.alnodex.jira.git.services.wizard;

import com.alnodex.jira.git.ao.dao.SshKeyView;
import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.exceptions.repository.InvalidOriginException;
import com.alnodex.jira.git.rest.repository.ProjectMappingData;
import com.alnodex.jira.git.rest.wizard.CloneParams;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.props.GitProperties;
import com.alnodex.jira.git.services.ssh.KeyManager;
import com.alnodex.jira.git.services.ssh.SshKeysService;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.URIType;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds or updates the SSH key given in the clone parameters and deploys the repository.
 */
public class RepositoryCloneRunnable implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(RepositoryCloneRunnable.class);

    private final KeyManager keyManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final CloneParams cloneParams;
    private final Integer repositoryId;
    private final GProperties properties;
    private final URIType uriType;

    /**
     * Key created in this run, either from the request in cloneRepo or as a copy in
     * findOrCreateACopyOfKey; it stays null if none was created, and the rollback deletes it only
     * when it is set.
     */
    private SshKeyView addedKeyEntry = null;

    public RepositoryCloneRunnable(final KeyManager keyManager, final MultipleGitRepositoryManager multipleGitRepositoryManager,
        final CloneParams cloneParams, final Integer repositoryId, final GProperties properties) {
        this.keyManager = keyManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.cloneParams = cloneParams;
        // The origin is parsed here, so an unparsable URL fails at construction with
        // InvalidOriginException and not inside the background thread.
        try {
            this.uriType = URIType.parseUri(cloneParams.getOrigin());
        } catch (URISyntaxException use) {
            throw new InvalidOriginException(cloneParams.getOrigin(), use);
        }

        this.repositoryId = repositoryId;
        this.properties = properties;
    }

    @Override
    public void run() {
        // Every Throwable is caught and logged here, including the GitPluginException that
        // cloneRepo rethrows after rollback, so nothing escapes the thread.
        try {
            cloneRepo();
        } catch (Throwable ex) {
            log.error("Wizard error", ex);
        }

    }

    /**
     * Builds properties for a non-hosted repository from the request's origin, credentials, key id
     * and SSL flag, plus the mapping options; root, repository key and tracked folder stay null,
     * and the PAT is EncryptedString.NULL.
     */
    public static GitProperties createGitProperties(final CloneParams cloneParams, final ProjectMappingData mappingData,
                                                    final String group, final String displayName) {
        final GitProperties properties = new GitProperties();
        properties.setHosted(false);
        properties.setRepositoryKey(null);
        properties.setEnableFetches(null);
        properties.setOrigin(cloneParams.getOrigin());
        properties.setRoot(null);
        properties.setRealRoot(null);
        properties.setGroupName(group);
        properties.setDisplayName(displayName);
        properties.setEncryptedPassword(cloneParams.getPassword());
        properties.setEncryptedPat(EncryptedString.NULL);
        properties.setUsername(cloneParams.getUsername());
        properties.setSshKeyId(cloneParams.getKeyAssociation());
        properties.setGlobal(mappingData.isGlobal());
        properties.setGitViewerEnabled(mappingData.isGitViewerEnabled());
        properties.setRequireUserPat(mappingData.isRequireUserPat());
        properties.setSmartCommitsEnabled(mappingData.isSmartCommitsEnabled());
        properties.setSourcesDiffViewEnabled(mappingData.isSourcesDiffViewEnabled());
        properties.setTrackedFolderId(null);
        properties.setDisableSslVerification(cloneParams.getDisableSslVerification());
        return properties;
    }

    private void cloneRepo() {

        SshKeyView existentKeyEntry = null;
        EncryptedString oldPassPhrase = null;

        // key addition
        final EncryptedString key = cloneParams.getKeySource();
        // A non-empty key source is registered as a new key named after the origin's default
        // display name, so "repo" gives "repo key"; an origin with no display name is rejected
        // before any key is added.
        if (!key.isEmpty()) {
            final String defaultDisplayName = multipleGitRepositoryManager.getDefaultDisplayName(cloneParams.getOrigin());
            if (null == defaultDisplayName) {
                throw new InvalidOriginException(cloneParams.getOrigin());
            }

            final String keyName = defaultDisplayName + " key";
            final EncryptedString passPhrase = cloneParams.getPassphrase();

            addedKeyEntry = keyManager.addSshKey(keyName, key, passPhrase);
        } else {
            // passphrase editing
            if (!cloneParams.getPassphrase().isEmpty()) {
                final Integer id = cloneParams.getKeyAssociation();
                if (id != null) {

                    existentKeyEntry = keyManager.getKey(id);
                    if (existentKeyEntry != null) {
                        oldPassPhrase = keyManager.updatePassPhrase(existentKeyEntry, cloneParams.getPassphrase());
                    }
                }
            }
        }

        try {
            deployRepository();
        } catch (final GitPluginException gpe) {
            // deployment failed: delete the key if we added it, otherwise restore the old passphrase
            if (addedKeyEntry != null) {
                keyManager.deleteSshKey(addedKeyEntry.getID());
            } else {
                if (existentKeyEntry != null) {
                    keyManager.updatePassPhrase(existentKeyEntry, oldPassPhrase);
                }
            }

            throw gpe;
        }
    }

    private void deployRepository() throws GitPluginException {
        final Integer sshKeyId = properties.getSshKeyId();
        // Key sharing is checked only for a preassigned key id, and only when this run has added
        // no key.
        if (sshKeyId != null && addedKeyEntry == null) {

            final Map<Integer, Collection<SingleGitManager>> mappingRepositoriesForSshKeys
                    = multipleGitRepositoryManager.getMappingRepositoriesForSshKeys();
            // I. The key counts as associated if it is unmapped or already used by another repository
            final boolean isKeyAssociated = !mappingRepositoriesForSshKeys.containsKey(sshKeyId)
                    || mappingRepositoriesForSshKeys.get(sshKeyId).stream().anyMatch(
                    gitManager -> gitManager.getId() != null && !gitManager.getId().equals(repositoryId));

            // II. Check in advance whether some other repository is trying to associate the same key
            final boolean isTheCommonKeyUsedBySomeRepo =
                    isKeyAssociated ? false : multipleGitRepositoryManager.getOnFlyMappingRepositoriesForSshKeys().containsKey(sshKeyId);

            // The repository switches to a separate copy of the key only when the key is mapped to
            // nothing but this repository (or to managers without an id) and another repository is
            // claiming it at the same moment.
            if (!isKeyAssociated && isTheCommonKeyUsedBySomeRepo) {

                final int theSshKeyID = findOrCreateACopyOfKey(sshKeyId, mappingRepositoriesForSshKeys);

                setupSshKeyIdPermanently(theSshKeyID, properties, repositoryId);
            }

        }

        final GitPluginException ex = silentDeployRepository();

        if (ex == null) {
            return;
        }

        // A retry happens only when this run added a key that the properties don't point to yet.
        // For example, with properties on key 5 and added key 8, the id becomes 8 and deployment
        // runs once more, and its error replaces the first. Otherwise the first error is thrown.
        if ((addedKeyEntry != null) && !Integer.valueOf(addedKeyEntry.getID()).equals(properties.getSshKeyId())) {

            setupSshKeyIdPermanently(addedKeyEntry.getID(), properties, repositoryId);

            final GitPluginException exSsh = silentDeployRepository();

            if (exSsh != null) {
                throw exSsh;
            }

        } else {
            throw ex;
        }

    }

    /**
     * Writes the key id both to the properties used for deployment and to the repository's
     * GitManager, so the two stay in step.
     */
    private void setupSshKeyIdPermanently(final int sshKeyId, GProperties properties, final int repositoryId) {
        properties.setSshKeyId(sshKeyId);

        final GitManager gitManager = multipleGitRepositoryManager.getGitManager(repositoryId);
        gitManager.setSshKeyId(sshKeyId);
    }

    /**
     * Reuses a copy that SshKeysService finds for this key id. If there is none, it adds a key
     * with the original's private key and passphrase, with "copy" appended to the name, and keeps
     * it in addedKeyEntry so a failed clone deletes it.
     */
    private int findOrCreateACopyOfKey(final Integer sshKeyId, final Map<Integer, Collection<SingleGitManager>> mappingRepositoriesForSshKeys) {
        final SshKeysService helper = new SshKeysService(multipleGitRepositoryManager, keyManager);

        final SshKeyView copySshKey = helper.findCopyOfKeyWhichIsAssociatedAlready(sshKeyId, mappingRepositoriesForSshKeys);

        if (copySshKey == null) {
            final SshKeyView key = keyManager.getKey(sshKeyId);

            addedKeyEntry = keyManager.addSshKey(key.getKeyName() + "copy", key.getEncryptedPrivateKey(), key.getEncryptedPassPhrase());

            return addedKeyEntry.getID();
        } else {
            return copySshKey.getID();
        }

    }

    // returns the deployment error instead of throwing it
    private GitPluginException silentDeployRepository() {
        // Deploys with the current properties and origin type, then activates the returned
        // manager. A GitPluginException from either step is returned rather than thrown, so
        // deployRepository can decide whether to retry.
        try {

            final SingleGitManager gitManager
                    = multipleGitRepositoryManager.deployRepository(repositoryId, properties, false, uriType);
            gitManager.activate();
            return null;
        } catch (final GitPluginException gpe) {
            return gpe;
        }
    }
}
