/*
 * Implements the GitLab side of an external service. It picks the credential, validates settings,
 * scans projects and hands out per-repository API objects. One CachedGitLabApi is held in a
 * mutable field. It is built by validate, which replaces it each time, or lazily by getRepoApi and
 * scan when still null. Every GitLabRepoApi instance shares that field. Each repository operation
 * rereads the repository's stored properties from its folder before calling the shared API, and
 * merge request calls are refused when the stored repository has merge requests disabled.
 */
package com.alnodex.jira.git.services.integration.gitlab;

import com.alnodex.common.integration.GitLabApiPool;
import com.alnodex.jira.git.ao.dao.UserPatView;
import com.alnodex.jira.git.exceptions.MergeRequestsNotEnabledException;
import com.alnodex.jira.git.exceptions.operations.GitLabPropertiesNotInitializedException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.services.async.ScanningProgressMonitor;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.integration.ExternalApiService;
import com.alnodex.jira.git.services.integration.ExternalRepositoryHelper;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.RepoApi;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.ValidationUtil;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * External API service for GitLab integrations, backed by a {@link CachedGitLabApi}.
 */
public class GitLabApiService implements ExternalApiService {

    public static final String PRIVATE_GITLAB_SCAN_QUERY_STRING = "membership=true";
    /**
     * Ping limit reported by getMaxPingProjectCount; fastScan asks for one more than this.
     */
    private static final int MAX_GITLAB_REPOS_PING = 30;
    private static final int MAX_GITLAB_REPOS = Integer.MAX_VALUE;
    /**
     * Shared with clones, which receive the same object, so changes made through customizeParams
     * are visible to them.
     */
    private final ExternalServiceFactory.ExternalServiceProperties props;
    /**
     * password or pat
     */
    @Nonnull
    private final EncryptedString passwordOrPat;
    //true for PAT based authentication
    private final boolean loginPasswdAuthRefused;
    private final GlobalSettingsManager globalSettingsManager;
    private final ValidationUtil validationUtil;
    private final GitLabApiPool gitLabApiPool;
    /**
     * Null until validate, getRepoApi or scan first builds it.
     */
    private CachedGitLabApi api;

    /**
     * Repository-level API for one integrated GitLab repository, whose properties are read
     * from <code>folderWithExternalRepoProps</code>.
     */
    private class GitLabRepoApi implements RepoApi {

        /**
         * Stored as given and deserialized again on every call, so updated properties take effect
         * on the next call.
         */
        private final String folderWithExternalRepoProps;

        public GitLabRepoApi(String folderWithExternalRepoProps) {
            this.folderWithExternalRepoProps = folderWithExternalRepoProps;
        }

        /**
         * transform user-defined branch name to string to be used as a part of Query-Params in Commits REST Resource
         *
         * @param manager    {@link SingleGitManager} used to load git branches from git
         * @param branchName user-defined branch name or branch filter regexp
         * @return string to be used as a search param
         */
        @Override
        public String toQueryParam(SingleGitManager manager, String branchName) {
            //Nothing special for GitLab
            return branchName;
        }

        @Override
        public void createBranch(String creatingBranchName, String baseSha) {
            // Branch creation and deletion use the external id without checking whether merge
            // requests are enabled.
            api.createBranch(getExternalRepoProps().getExternalId(), creatingBranchName, baseSha);
        }

        @Override
        public void deleteBranch(String branchName, String commitId) {//commitId is unnecessary when integrate with GitLab
            api.deleteBranch(getExternalRepoProps().getExternalId(), branchName, commitId);
        }

        @Override
        public MergeRequest createMergeRequest(String sourceBranchName, String targetBranchName,
                                               String assigneeId, String title, String description) {
            // The merge request check runs before any remote call, so a disabled repository fails
            // fast with its name in the exception.
            return api.createMergeRequest(getRepoExternalIdForMergeRequests(), sourceBranchName, targetBranchName,
                    assigneeId,
                    title,
                    description);
        }

        @Override
        public Collection<MergeRequest> getMergeRequests() {
            return api.getMergeRequests(getRepoExternalIdForMergeRequests());
        }

        @Override
        public Collection<MergeRequest> getMergeRequestsUpdatedSince(Date since) {
            return api.getMergeRequestsUpdatedSince(getRepoExternalIdForMergeRequests(), since);
        }

        @Override
        public Collection<String> getMergeRequestCommits(String mergeRequestId) {
            return api.getMergeRequestCommits(getRepoExternalIdForMergeRequests(), mergeRequestId);
        }

        @Override
        public IntegrationType getIntegrationType() {
            // Taken from the service properties rather than fixed to GitLab.
            return props.getIntegrationType();
        }

        @Override
        public boolean checkRepositoryPermissionForAUser() {
            return api.checkRepositoryPermissionForAUser(getExternalRepoProps().getExternalId());
        }

        @Override
        public Collection<ExternalRepository> getUserRepositories() {
            // Lists without API path or filter and with no practical limit, ignoring the
            // configured path and filter used by scan.
            return api.getRepositories(null, null, Integer.MAX_VALUE);
        }

        @Nonnull
        private ExternalRepository getExternalRepoProps() {
            ExternalRepository externalRepoProps = ExternalRepositoryHelper.deserialize(folderWithExternalRepoProps);
            // A null result from deserialization is reported as uninitialized GitLab properties
            // instead of being returned.
            if (null == externalRepoProps) {
                throw new GitLabPropertiesNotInitializedException();
            }
            return externalRepoProps;
        }

        private String getRepoExternalIdForMergeRequests() {
            ExternalRepository externalRepoProps = getExternalRepoProps();
            if (!externalRepoProps.isPullRequestsEnabled()) {
                throw new MergeRequestsNotEnabledException(externalRepoProps.getName());
            }
            return externalRepoProps.getExternalId();
        }
    }

    public GitLabApiService(ExternalServiceFactory.ExternalServiceProperties props,
                            @Nonnull EncryptedString userPat,
                            ValidationUtil validationUtil,
                            GitLabApiPool gitLabApiPool,
                            GlobalSettingsManager globalSettingsManager) {
        // A service whose own properties hold no PAT is treated as legacy password-based.
        final boolean isLegacyGitlab = props.getPat().isEmpty();
        // A non-empty user PAT always wins. Otherwise legacy setups use the stored password and
        // others the stored PAT. For example, an empty user PAT with a stored PAT selects the
        // stored PAT.
        this.passwordOrPat = userPat.isEmpty() ? (isLegacyGitlab ? props.getPassword() : props.getPat()) : userPat;
        // Depends only on the service properties, so a user PAT on a legacy setup is still sent
        // with password login allowed.
        this.loginPasswdAuthRefused = !isLegacyGitlab;

        this.props = props;
        this.gitLabApiPool = gitLabApiPool;

        this.globalSettingsManager = globalSettingsManager;
        this.validationUtil = validationUtil;
    }

    @Override
    public void validate() {
        // Preconditions.checkArgument throws IllegalArgumentException with the given message.
        // These checks and the two below all run before any connection attempt.
        Preconditions.checkArgument(StringUtils.isNotBlank(passwordOrPat.decrypt()),
                "Password must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(props.getOrigin()),
                "Location must not be blank");
        if (!validationUtil.validateAPIPath(props.getApiPath(), IntegrationType.GITLAB)) {
            throw new WrongParameterValueException("git.repository.integration-setting.api-path.invalid");
        }
        if (!validationUtil.validateJmesspath(props.getApiFilter())) {
            throw new WrongParameterValueException("git.repository.integration-setting.api-filter.error.wrong-format");
        }
        // Each successful validate builds a fresh API, replacing any existing one, so connection
        // errors from the constructor surface here.
        api = new CachedGitLabApi(props.getOrigin(), props.getUsername(), passwordOrPat,
                props.isDisableSslVerification(), loginPasswdAuthRefused, gitLabApiPool);
    }

    @Override
    public Set<ExternalRepository> scan(ScanningProgressMonitor monitor) {
        return scan(MAX_GITLAB_REPOS);
    }

    @Override
    public Set<ExternalRepository> fastScan(ScanningProgressMonitor monitor) {
        // With the constant ping limit of 30 this requests up to 31 projects.
        return scan(getMaxPingProjectCount() + 1);
    }

    @Override
    public void customizeParams(GProperties inProps) {
        String origin = inProps.getOrigin();
        // A blank origin is filled from the service properties. Then the service properties take
        // the resulting origin, so both end with the same value. An API already built keeps the
        // origin it was created with.
        if (StringUtils.isBlank(origin)) {
            inProps.setOrigin(props.getOrigin());
        }
        inProps.setEnableFetches(Boolean.TRUE);

        props.setOrigin(inProps.getOrigin());
    }

    @Override
    public RepoApi getRepoApi(String folderWithExternalRepositoryInfo) {
        if (api == null) {
            api = new CachedGitLabApi(props.getOrigin(), props.getUsername(), passwordOrPat,
                    props.isDisableSslVerification(), loginPasswdAuthRefused, gitLabApiPool);
        }
        return new GitLabRepoApi(folderWithExternalRepositoryInfo);
    }

    @Override
    public IntegrationType isRepoApiSupported() {
        return IntegrationType.GITLAB;
    }

    @Override
    public ExternalApiService clone(UserPatView userPat) {
        // The clone shares the properties, pool and helpers but carries the user's PAT and no API,
        // so its first scan or getRepoApi connects anew.
        return new GitLabApiService(props, userPat.getEncryptedPat(), validationUtil, gitLabApiPool, globalSettingsManager);
    }

    @Override
    public int getMaxPingProjectCount() {
        return MAX_GITLAB_REPOS_PING;
    }

    private Set<ExternalRepository> scan(int maxPingProjectCount) {
        if (api == null) {
            api = new CachedGitLabApi(props.getOrigin(), props.getUsername(), passwordOrPat,
                    props.isDisableSslVerification(), loginPasswdAuthRefused, gitLabApiPool);
        }
        // Collected into a HashSet, so projects that are equal under ExternalRepository's equality
        // appear once, in no fixed order.
        return new HashSet<>(api.getRepositories(props.getApiPath(), props.getApiFilter(), maxPingProjectCount));
    }

}
