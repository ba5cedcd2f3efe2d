/*
 * Handles adding an SSH private key. Validation checks the key name, the passphrase length, and
 * that the key parses with the given passphrase; execution then stores the key. The key text comes
 * from the keySource field or, when that is empty, from a "keyFile" upload in a multipart request,
 * and parsePrivateKey chooses between the two. The action implements SshKey and passes itself to
 * KeyManager.addSshKey, so the name, key and passphrase it holds are what gets saved.
 */
package com.alnodex.jira.git.action.key;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.action.BaseGitActionSupport;
import com.alnodex.jira.git.action.NumberValidationUtil;
import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.ssh.KeyManager;
import com.alnodex.jira.git.services.ssh.bean.SshKey;
import com.alnodex.jira.git.utils.EncryptedString;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;
import javax.security.auth.login.CredentialException;
import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class AddSshKeyAction extends BaseGitActionSupport implements SshKey {
    private String keyName;
    // Starts as EncryptedString.NULL rather than null, so parsePrivateKey can call isEmpty without
    // a null check.
    @Nonnull
    private EncryptedString keySource = EncryptedString.NULL;
    @Nonnull
    private EncryptedString passPhrase = EncryptedString.NULL;

    private final KeyManager keyManager;
    private final MultipleGitRepositoryManager manager;

    // These limits are the upper bounds passed to NumberValidationUtil.isInRange, and they also
    // appear in the error text.
    private static final int KEY_NAME_MAX_LENGTH = 250;
    private static final int PASS_PHRASE_MAX_LENGTH = 250;

    private static final Logger logger = LoggerFactory.getLogger(AddSshKeyAction.class);

    public AddSshKeyAction(final PluginLicenseManager licenseManager,
                           KeyManager keyManager, MultipleGitRepositoryManager manager,
                           GitPluginPermissionManager gitPluginPermissionManager,
                           BuildProperties buildProperties, PluginAccessor pluginAccessor) {
        super(licenseManager, gitPluginPermissionManager, buildProperties, pluginAccessor);
        this.keyManager = keyManager;
        this.manager = manager;
    }

    // doExecute refuses to add a key while this returns true.
    public boolean getAreRepositoriesLoading() {
        return manager.areRepositoriesLoading();
    }

    @Override
    public void doValidation() {
        super.doValidation();
        // A blank name gets only the "must specify" error, because the length check runs only for
        // names that are not blank.
        if (StringUtils.isBlank(getKeyName())) {
            addError("keyName", getText("git.errors.you.must.specify.a.name.for.the.key"));
        } else if (!NumberValidationUtil.isInRange(getKeyName().length(), 1, AddSshKeyAction.KEY_NAME_MAX_LENGTH)) {
            addError("keyName", getText("git.errors.validation.the-field.string.max-length", "Key name", String.valueOf(KEY_NAME_MAX_LENGTH)));
        }
        // The passphrase is decrypted here only to measure its length; checkFormat below gets the
        // encrypted form.
        doPassPhraseValidation(passPhrase.decrypt());
        try {
            // parsePrivateKey may read an uploaded file, and its IOException falls to the outer
            // catch, where it is reported as a missing key.
            EncryptedString key = parsePrivateKey();
            if (key.isEmpty()) {
                addError("privateKey", getText("git.errors.you.must.specify.private.key"));
            } else {
                // try to get ssh identity instance to check the key and its passphrase matches.
                try {
                    // checkFormat builds an identity from the key and passphrase, and each
                    // exception type is mapped to a field error: credential or login failures mean
                    // a passphrase is needed, and security failures mean a temp file could not be
                    // written.
                    keyManager.checkFormat(key, getEncryptedPassPhrase());
                } catch (CredentialException | FailedLoginException ex) {
                    addError("passPhrase", getText("git.errors.ssh.key.passphrase.required"));
                } catch (SecurityException | GeneralSecurityException ex) {
                    logger.error("Not authorized to write temp file", ex);
                    addError("privateKey", getText("git.errors.security.write.file.violation"));
                } catch (StreamCorruptedException ex) {
                    addError("passPhrase", getText("git.errors.ssh.key.passphrase.wrong"));
                } catch (IOException | GitPluginException ex) {
                    logger.error("The key format is invalid", ex);
                    addError("privateKey", getText("git.errors.wrong.format.private.key"));
                }
            }
        } catch (IOException ex) {
            logger.error("Error during specifying a private key", ex);
            addError("privateKey", getText("git.errors.you.must.specify.private.key"));
        }
    }

    // A blank passphrase is skipped entirely, so keys without a passphrase pass this check; a
    // non-blank one must fall within 1..PASS_PHRASE_MAX_LENGTH.
    private void doPassPhraseValidation(String passphrase) {
        if (StringUtils.isNotBlank(passphrase)) {
            if (!NumberValidationUtil.isInRange(passphrase.length(), 1, PASS_PHRASE_MAX_LENGTH)) {
                addError("passPhrase", getText("git.errors.validation.the-field.string.max-length", "Passphrase", String.valueOf(PASS_PHRASE_MAX_LENGTH)));
            }
        }
    }

    @Override
    public String getKeyName() {
        return keyName;
    }

    @Override
    public void setKeyName(final String keyName) {
        this.keyName = keyName;
    }

    // Reads the whole "keyFile" upload with the platform default charset and returns null when no
    // file was sent.
    public String getSshKeyFile(MultiPartRequestWrapper multiPartRequestWrapper) throws IOException {
        File f = multiPartRequestWrapper.getFile("keyFile");
        if (f != null) {
            try (FileInputStream in = new FileInputStream(f)) {
                return IOUtils.toString(in, Charset.defaultCharset());
            }
        }
        return null;
    }

    // Kept overridable so tests can supply their own request instead of the servlet context one.
    @VisibleForTesting
    protected HttpServletRequest getRequest() {
        return ServletActionContext.getRequest();
    }

    @Nonnull
    private EncryptedString parsePrivateKey() throws IOException {
        // Text set through setKeySource takes precedence; the upload is read only when no key text
        // was given.
        if (keySource.isEmpty()) {
            HttpServletRequest request = getRequest();
            if (request instanceof MultiPartRequestWrapper) {
                return EncryptedString.make(getSshKeyFile((MultiPartRequestWrapper) request));
            } else {
                logger.debug("A private key is not passed in a multipart request");
                return EncryptedString.NULL;
            }
        } else {
            return keySource;
        }
    }

    /**
     * @deprecated Use {@link #setEncryptedPassPhrase(EncryptedString)} instead
     */
    @Deprecated
    public void setPassPhrase(final String passPhrase) {
        this.passPhrase = EncryptedString.make(passPhrase);
    }

    @Override @Nonnull
    public EncryptedString getEncryptedPassPhrase() {
        return passPhrase;
    }

    @Override
    public void setEncryptedPassPhrase(final @Nonnull EncryptedString passPhrase) {
        this.passPhrase = passPhrase;
    }

    @RequiresXsrfCheck
    @Override
    public String doExecute() throws Exception {
        // Permission is checked before anything else and leads to the "permissionviolation"
        // result.
        if (!hasPermissions()) {
            return "permissionviolation";
        }
        if (getAreRepositoriesLoading()) {
            // The loading error is attached to the keyName field so the form shows it.
            addError("keyName", getText("git.repositories.are.loading.title"));
            return ERROR;
        }
        // Validation does not keep its parsed key, so the key is parsed again and stored in
        // keySource before saving; an uploaded file then ends up in the same field as pasted text.
        keySource = parsePrivateKey();

        // KeyManager reads the name, key and passphrase back through this object's SshKey getters.
        keyManager.addSshKey(this);

        return getRedirect("GIJViewSshKeys.jspa");
    }

    // Takes pasted key text from the form; when it is non-empty, parsePrivateKey ignores any
    // upload.
    public void setKeySource(final String keySource) {
        this.keySource = EncryptedString.make(keySource);
    }

    @Nonnull @Override
    public EncryptedString getEncryptedPrivateKey() {
        return keySource;
    }

    @Override
    public void setEncryptedPrivateKey(final @Nonnull EncryptedString privateKey) {
        this.keySource = privateKey;
    }
}
