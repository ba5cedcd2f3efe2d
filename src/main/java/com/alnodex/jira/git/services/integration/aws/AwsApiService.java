/*
 * Connects the plugin's external-service contract to AWS CodeCommit, with every remote call going
 * through AwsApi. The outer service checks credentials and region, lists repositories, and sets
 * fetch options on a repository's properties. getRepoApi hands out an inner AwsRepoApi bound to a
 * folder; that folder's stored repository info is read again on every call to get the CodeCommit
 * repository name. Each operation builds a new AwsApi from the one shared properties object, which
 * customizeParams also updates. clone keeps all settings except the credentials, which it takes
 * from a user's personal-token record.
 */
package com.alnodex.jira.git.services.integration.aws;

import com.amazonaws.regions.Regions;
import com.alnodex.jira.git.ao.dao.UserPatView;
import com.alnodex.jira.git.exceptions.operations.GitHubPropertiesNotInitializedException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.services.async.ScanningProgressMonitor;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.integration.ExternalApiService;
import com.alnodex.jira.git.services.integration.ExternalRepositoryHelper;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.RepoApi;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.services.props.GProperties;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

/**
 * API to work with Aws Code Commit service
 */
public class AwsApiService implements ExternalApiService {

    /**
     * Shared configuration handed as-is to every AwsApi built here; customizeParams writes the
     * effective origin back into it.
     */
    private final ExternalServiceFactory.ExternalServiceProperties properties;

    /**
     * Non-static so that each call can build an AwsApi from the enclosing service's properties.
     */
    private class AwsRepoApi implements RepoApi {

        /**
         * Folder holding the serialized ExternalRepository; it is read again on each call, never
         * cached.
         */
        private final String folderWithExternalRepoProps;

        AwsRepoApi(String folderWithExternalRepositoryInfo) {
            this.folderWithExternalRepoProps = folderWithExternalRepositoryInfo;
        }

        /**
         * Resolves a branch name to its ref id through the local git manager. A missing branch and
         * an IOException both surface as WrongParameterValueException, with different message keys
         * and the branch name as argument.
         */
        @Override
        public String toQueryParam(SingleGitManager manager, String branchName) {
            try {
                String refId = manager.getRefId(branchName);
                if (refId == null) {
                    throw new WrongParameterValueException("git.errors.external-service.base-branch-not-exists", branchName);
                }
                return refId;
            } catch (IOException e) {
                throw new WrongParameterValueException("git.errors.external-service.create.branch", branchName, e.getMessage());
            }
        }

        /**
         * The CodeCommit repository name comes from the stored repository info, and the new branch
         * starts at baseSha.
         */
        @Override
        public void createBranch(String creatingBranchName, String baseSha) {
            ExternalRepository externalRepoProps = getExternalRepoProps();
            AwsApi api = new AwsApi(properties);
            api.createBranch(externalRepoProps.getName(), creatingBranchName, baseSha);
        }

        /**
         * Like createBranch, the target repository is the one named in the stored info; commitId
         * is passed through unchanged.
         */
        @Override
        public void deleteBranch(String branchName, String commitId) {
            ExternalRepository externalRepoProps = getExternalRepoProps();
            AwsApi api = new AwsApi(properties);
            api.deleteBranch(externalRepoProps.getName(), branchName, commitId);
        }

        @Override
        public MergeRequest createMergeRequest(String sourceBranchName, String targetBranchName, String assigneeId, String title, String description) {
            ExternalRepository externalRepoProps = getExternalRepoProps();
            AwsApi api = new AwsApi(properties);
            return api.createMergeRequest(externalRepoProps.getName(), sourceBranchName, targetBranchName, assigneeId, title, description);
        }

        @Override
        public Collection<MergeRequest> getMergeRequests() {
            ExternalRepository externalRepoProps = getExternalRepoProps();
            AwsApi api = new AwsApi(properties);
            return api.getMergeRequests(externalRepoProps.getName());
        }

        /**
         * Filtering by update time is left to AwsApi; only the repository name and the date are
         * supplied.
         */
        @Override
        public Collection<MergeRequest> getMergeRequestsUpdatedSince(Date since) {
            ExternalRepository externalRepoProps = getExternalRepoProps();
            AwsApi api = new AwsApi(properties);
            return api.getMergeRequestsUpdatedSince(externalRepoProps.getName(), since);
        }

        @Override
        public Collection<String> getMergeRequestCommits(String mergeRequestId) {
            ExternalRepository externalRepoProps = getExternalRepoProps();
            AwsApi api = new AwsApi(properties);
            return api.getMergeRequestCommits(externalRepoProps.getName(), mergeRequestId);
        }

        @Override
        public IntegrationType getIntegrationType() {
            return IntegrationType.AWS;
        }

        @Override
        public boolean checkRepositoryPermissionForAUser() {
            ExternalRepository externalRepoProps = getExternalRepoProps();
            AwsApi api = new AwsApi(properties);
            return api.checkRepositoryPermissionForAUser(externalRepoProps.getName());
        }

        /**
         * Needs no stored repository info, so it works before the folder's info exists; it passes
         * no path or filter and the same -1 count as scan.
         */
        @Override
        public Collection<ExternalRepository> getUserRepositories() {
            AwsApi api = new AwsApi(properties);
            return api.getRepositories(null, null, -1);
        }

        /**
         * Deserializes the folder's info on every call, so later changes to it take effect at
         * once. A null result stops the operation with GitHubPropertiesNotInitializedException
         * before any AwsApi call is made.
         */
        @Nonnull
        private ExternalRepository getExternalRepoProps() {
            ExternalRepository externalRepoProps = ExternalRepositoryHelper.deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GitHubPropertiesNotInitializedException();
            }
            return externalRepoProps;
        }
    }

    public AwsApiService(ExternalServiceFactory.ExternalServiceProperties properties) {
        this.properties = properties;
    }

    /**
     * Runs its checks in order and throws on the first failure: username, then the decrypted
     * password, then the region, which must also be a name that Regions.fromName accepts. Its
     * IllegalArgumentException is turned into the invalid-region parameter error.
     */
    @Override
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(properties.getUsername()), "Username must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(properties.getPassword().decrypt()), "Password must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(properties.getAwsRegion()), "Region must not be blank");
        try {
            Regions.fromName(properties.getAwsRegion());
        } catch (IllegalArgumentException ex) {
            throw new WrongParameterValueException("git.repository.awsRegion.invalid");
        }
    }

    /**
     * Full scan in two passes: list repositories by the configured path and filter with no count
     * cap, then let fillMetadata complete each entry. The HashSet merges entries that
     * ExternalRepository treats as equal.
     */
    @Override
    public Set<ExternalRepository> scan(ScanningProgressMonitor monitor) {
        AwsApi api = new AwsApi(properties);
        Collection<ExternalRepository> reposWithoutMasterBranchAndArn = api.getRepositories(properties.getApiPath(), properties.getApiFilter(), -1);
        Collection<ExternalRepository> repos = api.fillMetadata(reposWithoutMasterBranchAndArn);
        return new HashSet<>(repos);
    }

    /**
     * Skips fillMetadata and caps the listing at getMaxPingProjectCount(), so the results carry
     * only what the listing call returns.
     */
    @Override
    public Set<ExternalRepository> fastScan(ScanningProgressMonitor monitor) {
        AwsApi api = new AwsApi(properties);
        return new HashSet<>(api.getRepositories(this.properties.getApiPath(),
                this.properties.getApiFilter(),
                getMaxPingProjectCount()));
    }

    /**
     * The order matters: props first gets the configured origin if its own is blank, and that
     * result is then copied back into the shared properties, so both end up with the same origin.
     * Fetches are always enabled for this integration.
     */
    @Override
    public void customizeParams(GProperties props) {
        String origin = props.getOrigin();
        if (StringUtils.isBlank(origin)) {
            // No origin given: fall back to the configured one
            props.setOrigin(properties.getOrigin());
        }
        props.setEnableFetches(Boolean.TRUE);
        properties.setOrigin(props.getOrigin());
    }

    @Override
    public RepoApi getRepoApi(String folderWithExternalRepositoryInfo) {
        return new AwsRepoApi(folderWithExternalRepositoryInfo);
    }

    @Override
    public IntegrationType isRepoApiSupported() {
        return IntegrationType.AWS;
    }

    /**
     * Builds a fresh properties object, so the original service is left unchanged; only the
     * username, encrypted password and encrypted token come from userPat.
     */
    @Override
    public ExternalApiService clone(UserPatView userPat) {
        ExternalServiceFactory.ExternalServiceProperties newProperties = new ExternalServiceFactory.ExternalServiceProperties(properties.getIntegrationType(),
                properties.getOrigin(),
                userPat.getUsername(),
                userPat.getEncryptedPassword(),
                userPat.getEncryptedPat(),
                properties.isDisableSslVerification(),
                properties.getApiPath(),
                properties.getApiFilter(),
                properties.getFolderDepth(),
                properties.getTfsCollection(),
                properties.getAwsRegion(),
                properties.isTrustFolderStat());
        return new AwsApiService(newProperties);
    }
}
