package com.alnodex.jira.git.services.integration;

import com.alnodex.jira.git.ao.dao.UserPatView;
import com.alnodex.jira.git.services.async.ScanningProgressMonitor;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.utils.EncryptedString;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * A configured connection to one external repository service. Optional capabilities have no-op or
 * sentinel defaults, so an implementation overrides only what it supports.
 */
public interface ExternalApiService {

    /**
     * Validate the service configuration.
     */
    void validate();

    /**
     * Populate the entity with discovered repositories.
     *
     * @param progressMonitor - external progress monitor, nullable
     */
    Set<ExternalRepository> scan(@Nullable ScanningProgressMonitor progressMonitor);

    /**
     * <p>Fast variant of the scanning flow.</p>
     *
     * <p>Populate the entity with discovered repositories.</p>
     *
     * @param progressMonitor - external progress monitor, nullable
     */
    Set<ExternalRepository> fastScan(@Nullable ScanningProgressMonitor progressMonitor);

    void customizeParams(GProperties params);

    /**
     * Value used by services that do not override this method.
     */
    default int getMaxPingProjectCount(){
        return -1;
    }

    RepoApi getRepoApi(String repoProjectKey);

    /**
     * Despite its name, this returns an IntegrationType, not a boolean.
     */
    IntegrationType isRepoApiSupported();
    /**
     * An overload taking a UserPatView. It is separate from Object.clone(), which takes no
     * arguments.
     */
    ExternalApiService clone(UserPatView userPat);

    // github app helpers, blank methods by default

    /**
     * Suspend/resume existing github app installation.
     * Supported only for github apps, does nothing otherwise.
     *
     * @param suspend should be true to suspend, false to remove the suspension
     */
    default void suspendGithubAppInstallation(boolean suspend){}

    /**
     * Delete existing github app installation.
     * Supported only for github apps, does nothing otherwise.
     */
    default void deleteGithubAppInstallation(){}

    /**
     * Return cached gh app installation access token.
     *
     * @return non-blank token or encrypted null
     */
    default EncryptedString getCachedGithubAppAccessToken(){
        // The EncryptedString.NULL sentinel rather than a Java null, so callers of the default
        // need no null check.
        return EncryptedString.NULL;
    }
}
