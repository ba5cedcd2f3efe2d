/*
 * REST endpoints under /wizard that test a Git origin before a repository is added. Both are open
 * only to admins and need an XSRF check. check-connection takes JSON and only probes the URL,
 * reporting into CheckConnectionResult which credentials or SSL settings are needed. validate
 * takes multipart form data, resolves the private key and passphrase through KeyManager, and runs
 * a full validation with WizardConnectionValidator. It then asks MultipleGitRepositoryManager
 * whether the repository already exists. Each request uses its own validator, and both use the
 * global Git operations timeout.
 */
package com.alnodex.jira.git.rest.wizard;

import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.alnodex.jira.git.exceptions.AdminAccessDeniedException;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.ssh.KeyManager;
import com.alnodex.jira.git.services.ssh.factories.sshd.SshdSessionFactoryFactory;
import com.alnodex.jira.git.services.wizard.WizardConnectionValidator;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.ProxyManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path ("/wizard")
public class WizardResource {

    // A Boolean passed to the CloneResponse constructor unboxes to the boolean overload; it cannot
    // convert to Long, so the threadId constructor is never chosen here.
    private static final Boolean NEED_PASSPHRASE = Boolean.TRUE;
    
    private final GitPluginPermissionManager permissionManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final KeyManager keyManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final JiraUtils jiraUtils;

    public WizardResource(GitPluginPermissionManager gitPluginPermissionManager, MultipleGitRepositoryManager multipleGitRepositoryManager,
            KeyManager keyManager,
            GlobalSettingsManager globalSettingsManager, JiraUtils jiraUtils) {
        this.permissionManager = gitPluginPermissionManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.keyManager = keyManager;
        this.globalSettingsManager = globalSettingsManager;
        this.jiraUtils = jiraUtils;
        // Runs on each construction of the resource, before any request is served.
        ProxyManager.setProxyIfNeeded();
    }

    @POST
    @Path ("check-connection")
    @Consumes ( MediaType.APPLICATION_JSON )
    @Produces ( MediaType.APPLICATION_JSON )
    @RequiresXsrfCheck
    public Response checkConnection(CheckConnectionRequest request) {
        if (!permissionManager.hasAdminAccess(permissionManager.getCurrentUser())) {
            throw new AdminAccessDeniedException();
        }

        final CheckConnectionResult result = new CheckConnectionResult();

        // A new validator per call keeps URL, credentials and SSL settings from leaking between
        // requests.
        final WizardConnectionValidator validator = new WizardConnectionValidator(jiraUtils);
        validator.setUrl(request.getOrigin());
        validator.setDisableSslVerification(request.isDisableSslVerification());
        validator.setGitOperationsTimeoutSeconds(globalSettingsManager.getGitOperationsTimeout());
        // validateOrigin writes its findings straight into result, which is returned as is.
        validator.validateOrigin(result);

        // An empty username is skipped, so usernameFromUrl stays null and NON_NULL-style clients
        // see no value.
        if (StringUtils.isNotEmpty(validator.getHttpUser())) {
            result.setUsernameFromUrl(validator.getHttpUser());
        }

        return Response.ok(result).build();
    }

    @POST
    @Path ("validate")
    @Consumes ( MediaType.MULTIPART_FORM_DATA )
    @Produces ( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
    @RequiresXsrfCheck
    public Response validateRepoOrigin(@MultipartFormParam("origin") FilePart partOrigin,
                                 @MultipartFormParam("doCheckOnly") FilePart partDoCheckOnly,
                                 @MultipartFormParam("keyAssociation") FilePart partSshKeyId, @MultipartFormParam("keyFile") FilePart keyFile,
                                 @MultipartFormParam("keySource") FilePart keySource, @MultipartFormParam("username") FilePart partUsername,
                                 @MultipartFormParam("passphrase") FilePart partPassphrase, @MultipartFormParam("password") FilePart partPassword,
                                 @MultipartFormParam("disableSslVerification") FilePart partDisableSslVerification) {
        if (!permissionManager.hasAdminAccess(permissionManager.getCurrentUser())) {
            throw new AdminAccessDeniedException();
        }
        // The origin, username, password, passphrase and disableSslVerification parts are
        // dereferenced directly and so must be present. Only keyAssociation, keySource and keyFile
        // may be missing.
        final String origin = partOrigin.getValue();
        // A non-numeric key id makes Integer.valueOf throw NumberFormatException.
        final Integer sshKeyId = null != partSshKeyId ? Integer.valueOf(partSshKeyId.getValue()) : null;
        final String username = partUsername.getValue();
        final EncryptedString password = EncryptedString.make(partPassword.getValue());
        EncryptedString passphrase = EncryptedString.make(partPassphrase.getValue());
        final boolean disableSslVerification = Boolean.parseBoolean(partDisableSslVerification.getValue());

        final CloneResponse response = new CloneResponse();

        final WizardConnectionValidator validator = new WizardConnectionValidator(jiraUtils);
        // Same resolution as CloneParams.Builder.key: a pasted key first, else KeyManager loads
        // one from the stored key id or the uploaded file. A stored passphrase fills in only when
        // none was typed.
        EncryptedString privateKey = EncryptedString.make(null != keySource ? keySource.getValue() : null);
        if (privateKey.isEmpty()) {
            privateKey = keyManager.getPrivateKey(sshKeyId, keyFile);
            if (null != sshKeyId && passphrase.isEmpty()) {
                passphrase = keyManager.getKey(sshKeyId).getEncryptedPassPhrase();
            }
        }
        // Instead of failing, the call returns 200 with needPassphrase true and success false,
        // before any network validation, so the client can prompt and resend.
        if (passphrase.isEmpty() && keyManager.needPassphrase(privateKey)) {
            return Response.ok(
                    new CloneResponse(NEED_PASSPHRASE)).build();
        }
        // Success is set before validation runs; the response reports success whenever validate
        // and validateRepoExistence return normally.
        response.setSuccess(true);

        // Unlike CloneParams, the loaded private key is passed on even when a stored key id is
        // given. The SSH session factory is built fresh for this validation from the repository
        // and key managers.
        validator.setUrl(origin)
                .setPrivateKey(privateKey)
                .setPassphrase(passphrase)
                .setHttpUser(username)
                .setHttpPassword(password)
                .setGitOperationsTimeoutSeconds(globalSettingsManager.getGitOperationsTimeout())
                .setDisableSslVerification(disableSslVerification)
                .validate(new SshdSessionFactoryFactory(multipleGitRepositoryManager, keyManager));
        // Runs only after validate returns, using the configured validator and the original key
        // id.
        multipleGitRepositoryManager.validateRepoExistence(validator, sshKeyId);
        return Response.ok(response).build();

    }

}
