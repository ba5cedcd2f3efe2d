/*
 * Adapts MicrosoftApi to the ExternalApiService contract: it validates the connection settings,
 * scans the origin for repositories and hands out a RepoApi for each repository. One
 * ExternalServiceProperties object feeds every MicrosoftApi created here. customizeParams can
 * overwrite its origin, and later scans then use the new value. The inner MicrosoftRepoApi reads
 * the repository's stored properties from its folder on each call and builds a fresh MicrosoftApi
 * aimed at that repository's API URL, so nothing is cached between calls.
 */
package com.alnodex.jira.git.services.integration.microsoft;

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
import com.alnodex.jira.git.utils.ValidationUtil;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class MicrosoftApiService implements ExternalApiService {

    private class MicrosoftRepoApi implements RepoApi {
        /**
         * Folder holding the serialized ExternalRepository, which is deserialized again on every
         * call.
         */
        private final String folderWithExternalRepoProps;

        MicrosoftRepoApi(String folderWithExternalRepositoryInfo) {
            folderWithExternalRepoProps = folderWithExternalRepositoryInfo;
        }

        @Override
        public String toQueryParam(SingleGitManager manager, String branchName) {
            try {
                // Resolves the branch to its ref id through the local Git manager. A missing
                // branch and an I/O failure both become WrongParameterValueException, each with
                // its own message key.
                String refId = manager.getRefId(branchName);
                if (refId == null) {
                    throw new WrongParameterValueException("git.errors.external-service.base-branch-not-exists", branchName);
                }
                return refId;
            } catch (IOException e) {
                throw new WrongParameterValueException("git.errors.external-service.create.branch", branchName, e.getMessage());
            }
        }

        @Override
        public void createBranch(String creatingBranchName, String baseSha) {
            // The client is aimed at the repository's API URL rather than the server origin, so
            // MicrosoftApi's repoUrl-based calls reach this repository.
            String apiUrl = getExternalRepoProps().getApiUrl();
            MicrosoftApi client = new MicrosoftApi(apiUrl, properties);
            //external repo id cannot be used here, so url is used as Id. Ensure that MicrosoftApi uses repo URL only.
            client.createBranch(apiUrl, creatingBranchName, baseSha);
        }

        @Override
        public void deleteBranch(String branchName, String commitId) {
            String apiUrl = getExternalRepoProps().getApiUrl();
            MicrosoftApi client = new MicrosoftApi(apiUrl, properties);
            client.deleteBranch(apiUrl, branchName, commitId);
        }

        @Override
        public MergeRequest createMergeRequest(String sourceBranchName, String targetBranchName, String assigneeId, String title,
                                               String description) {
            ExternalRepository externalRepoProps = getExternalRepoProps();
            MicrosoftApi client = new MicrosoftApi(externalRepoProps.getApiUrl(), properties);
            // The stored external id is passed here, but MicrosoftApi still routes the request by
            // the API URL given to its constructor.
            return client.createMergeRequest(externalRepoProps.getExternalId(), sourceBranchName, targetBranchName, assigneeId, title, description);
        }

        @Override
        public Collection<MergeRequest> getMergeRequests() {
            String apiUrl = getExternalRepoProps().getApiUrl();
            MicrosoftApi client = new MicrosoftApi(apiUrl, properties);
            return client.getMergeRequests(apiUrl);
        }

        @Override
        public Collection<MergeRequest> getMergeRequestsUpdatedSince(Date since) {
            // Always throws UnsupportedOperationException, as the underlying MicrosoftApi does.
            throw new UnsupportedOperationException();
        }

        @Override
        public Collection<String> getMergeRequestCommits(String mergeRequestId) {
            String apiUrl = getExternalRepoProps().getApiUrl();
            MicrosoftApi client = new MicrosoftApi(apiUrl, properties);
            return client.getMergeRequestCommits(apiUrl, mergeRequestId);
        }

        @Override
        public IntegrationType getIntegrationType() {
            // Reports TFS_SERVER for every configured integration type, VSTS and Azure included.
            return IntegrationType.TFS_SERVER;
        }

        @Override
        public boolean checkRepositoryPermissionForAUser() {
            String apiUrl = getExternalRepoProps().getApiUrl();
            MicrosoftApi client = new MicrosoftApi(apiUrl, properties);
            // MicrosoftApi answers false here for every repository.
            return client.checkRepositoryPermissionForAUser(apiUrl);
        }

        @Override
        public Collection<ExternalRepository> getUserRepositories() {
            String apiUrl = getExternalRepoProps().getApiUrl();
            MicrosoftApi client = new MicrosoftApi(apiUrl, properties);
            // A null filter means no JMESPath filtering. For VSTS and Azure the API URL is not
            // used for listing, because the accounts of the user are scanned instead.
            return client.getRepositories(null, null, -1);
        }

        @Nonnull
        private ExternalRepository getExternalRepoProps() {
            // A null result means the folder holds no stored repository properties, which is
            // reported as GitHubPropertiesNotInitializedException.
            ExternalRepository externalRepoProps = ExternalRepositoryHelper.deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GitHubPropertiesNotInitializedException();
            }
            return externalRepoProps;
        }

    }

    /**
     * Connection settings shared by scans, clones and every RepoApi; customizeParams writes the
     * origin back into this object.
     */
    private final ExternalServiceFactory.ExternalServiceProperties properties;
    private final ValidationUtil validationUtil;

    public MicrosoftApiService(ExternalServiceFactory.ExternalServiceProperties properties, ValidationUtil validationUtil) {
        this.properties = properties;
        this.validationUtil = validationUtil;
    }

    @Override
    public void validate() {

        // A username is required for every integration type, even the ones that authenticate only
        // with a PAT.
        Preconditions.checkArgument(StringUtils.isNotBlank(properties.getUsername()), "Username must not be blank");

        // VSTS and Azure require a PAT. Other types accept a PAT or, when it is blank, a password.
        if (properties.getIntegrationType() == IntegrationType.VSTS || properties.getIntegrationType() == IntegrationType.AZURE) {
            Preconditions.checkArgument(StringUtils.isNotBlank(properties.getPat().decrypt()), "PAT must not be blank");
        } else {
            if (StringUtils.isBlank(properties.getPat().decrypt())) {
                Preconditions.checkArgument(StringUtils.isNotBlank(properties.getPassword().decrypt()), "Password must not be blank");
            }
        }

        Preconditions.checkArgument(StringUtils.isNotBlank(properties.getOrigin()), "Location must not be blank");
        // The API filter must pass JMESPath validation, and a failure is reported with a message
        // key instead of IllegalArgumentException.
        if(!validationUtil.validateJmesspath(properties.getApiFilter())) {
            throw new WrongParameterValueException("git.repository.integration-setting.api-filter.error.wrong-format");
        }
    }

    @Override
    public Set<ExternalRepository> scan(ScanningProgressMonitor monitor) {
        // A full scan passes -1 as the ping project count, while fastScan passes
        // getMaxPingProjectCount().
        return scan(-1);
    }

    @Override
    public Set<ExternalRepository> fastScan(ScanningProgressMonitor monitor) {
        return scan(getMaxPingProjectCount());
    }

    @Override
    public void customizeParams(GProperties props) {
        String origin = props.getOrigin();
        // A blank origin in props is filled from the service settings. The result is then copied
        // back into properties, so later scans and RepoApi clients use the same origin, and
        // fetches are always enabled.
        if(StringUtils.isBlank(origin)) {
            props.setOrigin(properties.getOrigin());
        }
        props.setEnableFetches(Boolean.TRUE);
        properties.setOrigin(props.getOrigin());
    }

    @Override
    public RepoApi getRepoApi(String folderWithExternalRepositoryInfo) {
        return new MicrosoftRepoApi(folderWithExternalRepositoryInfo);
    }

    @Override
    public IntegrationType isRepoApiSupported() {
        return IntegrationType.TFS_SERVER;
    }

    @Override
    public ExternalApiService clone(UserPatView userPat) {
        // Copies every setting except the PAT, which comes from the user's encrypted PAT, so the
        // clone's requests carry that PAT while this instance's properties stay unchanged.
        ExternalServiceFactory.ExternalServiceProperties newProperties = new ExternalServiceFactory.ExternalServiceProperties(properties.getIntegrationType()
                , properties.getOrigin(), properties.getUsername(), properties.getPassword()
                , userPat.getEncryptedPat(), properties.isDisableSslVerification(), properties.getApiPath()
                , properties.getApiFilter(), properties.getFolderDepth(), properties.getTfsCollection()
                , properties.getAwsRegion(), properties.isTrustFolderStat());
        return new MicrosoftApiService(newProperties, validationUtil);
    }

    private Set<ExternalRepository> scan(int maxPingProjectCount) {
        // Scans from the configured origin, and the HashSet collapses repositories that are equal
        // under ExternalRepository equality.
        MicrosoftApi client = new MicrosoftApi(properties.getOrigin(), properties);
        return new HashSet<>(client.getRepositories(properties.getApiPath(), properties.getApiFilter(), maxPingProjectCount));
    }

}
