/*
 * Active Objects upgrade task for model version 13 that moves stored secrets into encrypted
 * columns for three entities in turn: SSH keys, per-user credentials and repositories. Each step
 * migrates its schema, fills every empty encrypted column from its plain twin through
 * AESCipher.encrypt, and logs a count of rows processed without error. Only when a step saw no
 * error does it run a second pass that nulls the plain columns on every row of that entity. Errors
 * are caught and logged per row, so the task itself finishes even when encryption fails.
 */
package com.alnodex.jira.git.ao.upgrade.v13;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alnodex.jira.git.ao.model.GitRepository;
import com.alnodex.jira.git.ao.model.SshKeyEntry;
import com.alnodex.jira.git.ao.model.UserPatEntry;
import com.alnodex.jira.git.utils.AESCipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshKeyUpgradeV13 implements ActiveObjectsUpgradeTask {

    private static final Logger _log = LoggerFactory.getLogger(SshKeyUpgradeV13.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("13");
    }

    /**
     * The three steps are independent: an error in one leaves that entity's plain columns in place
     * but does not stop the others.
     */
    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        _log.info("Started migration patch. Current version in database is {}", currentVersion);

        // encrypt private keys
        upgradeSshKeys(ao);

        // encrypt users' repos passwords and PATs
        upgradeUserPats(ao);

        // encrypt repos passwords and PATs
        upgradeGitRepository(ao);
    }

    private void upgradeSshKeys(final ActiveObjects ao) {

        _log.info("Started migration of sshKeys");
        ao.migrate(SshKeyEntry.class);

        // migrate data
        long count = 0L;
        long errorNumber = 0L;
        for (SshKeyEntry iSshKey : ao.find(SshKeyEntry.class)) {

            // A null encrypted column marks a value not yet encrypted; an already filled one is
            // kept as it is, so rows encrypted earlier are not encrypted twice.
            if (iSshKey.getEPrivateKey() == null) {
                try {
                    String ePrivateKey = AESCipher.encrypt(iSshKey.getPrivateKey());
                    iSshKey.setEPrivateKey(ePrivateKey);
                } catch (Throwable ex) {
                    _log.error("Can't encrypt private key for [sshKeyId]={}", iSshKey.getID(), ex);
                    errorNumber++;
                    // Skipping here also skips the pass phrase and the save, so nothing from this
                    // row is written; an error count above zero blocks the cleanup below.
                    continue;
                }
            }

            if (iSshKey.getEPassPhrase() == null) {
                try {
                    String ePassphrase = AESCipher.encrypt(iSshKey.getPassPhrase());
                    iSshKey.setEPassPhrase(ePassphrase);
                } catch (Throwable ex) {
                    _log.error("Can't encrypt pass phrase for [sshKeyId]={}", iSshKey.getID(), ex);
                    errorNumber++;
                    continue;
                }
            }

            // One save per key writes both encrypted columns together; the count includes keys
            // whose columns were already filled.
            iSshKey.save();
            count++;
        }

        _log.info("Private keys migration finished. Successful patched entities: {}", count);

        // remove unencrypted private keys
        if (errorNumber == 0L) {
            for (SshKeyEntry iSshKey : ao.find(SshKeyEntry.class)) {
                iSshKey.setPrivateKey(null);
                iSshKey.setPassPhrase(null);
                iSshKey.save();
            }
        }

        _log.info("Private keys has been reorganized.");
    }

    private void upgradeUserPats(final ActiveObjects ao) {

        _log.info("Started migration of user's PATs");
        ao.migrate(UserPatEntry.class);

        // migrate data
        long count = 0L;
        long errorNumber = 0L;
        for (UserPatEntry userPat : ao.find(UserPatEntry.class)) {
            // Unlike SSH keys, each encrypted column is saved as soon as it is set, so a password
            // encrypted before a PAT failure stays stored.
            if (userPat.getEPassword() == null) {
                try {
                    String ePassword = AESCipher.encrypt(userPat.getPassword());
                    userPat.setEPassword(ePassword);
                    userPat.save();
                } catch (Throwable ex) {
                    _log.error("Can't encrypt password for [userPatId]={}", userPat.getID(), ex);
                    errorNumber++;
                    continue;
                }
            }

            if (userPat.getEPat() == null) {
                try {
                    String ePat = AESCipher.encrypt(userPat.getPat());
                    userPat.setEPat(ePat);
                    userPat.save();
                } catch (Throwable ex) {
                    _log.error("Can't encrypt pat for [userPatId]={}", userPat.getID(), ex);
                    errorNumber++;
                    continue;
                }
            }

            // Reached only when neither field failed.
            count++;

        }

        _log.info("Migration finished. Successful patched entities: {}", count);

        if (errorNumber == 0L) {
            for (UserPatEntry userPat : ao.find(UserPatEntry.class)) {
                userPat.setPassword(null);
                userPat.setPat(null);
                userPat.save();
            }
        }

        _log.info("Users' PATs has been reorganized.");
    }

    /**
     * Same two-pass pattern as for user credentials, applied to the password and PAT columns of
     * GitRepository.
     */
    private void upgradeGitRepository(final ActiveObjects ao) {

        _log.info("Started migration of Git Repositories");
        ao.migrate(GitRepository.class);

        // migrate data
        long count = 0L;
        long errorNumber = 0L;
        for (GitRepository repository : ao.find(GitRepository.class)) {

            if (repository.getEPassword() == null) {
                try {
                    String ePassword = AESCipher.encrypt(repository.getPassword());
                    repository.setEPassword(ePassword);
                    repository.save();
                } catch (Throwable ex) {
                    _log.error("Can't encrypt password for [gitRepositoryId]={}", repository.getID(), ex);
                    errorNumber++;
                    continue;
                }
            }

            if (repository.getEPat() == null) {
                try {
                    String ePat = AESCipher.encrypt(repository.getPat());
                    repository.setEPat(ePat);
                    repository.save();
                } catch (Throwable ex) {
                    _log.error("Can't encrypt pat for [gitRepositoryId]={}", repository.getID(), ex);
                    errorNumber++;
                    continue;
                }
            }

            count++;
        }

        _log.info("Migration finished. Successful patched entities: {}", count);

        // Re-reads every repository and clears both plain columns, but only if no row failed
        // above.
        if (errorNumber == 0L) {
            for (GitRepository repository : ao.find(GitRepository.class)) {
                repository.setPassword(null);
                repository.setPat(null);
                repository.save();
            }
        }

        _log.info("Repositories' PATs has been reorganized.");
    }
}
