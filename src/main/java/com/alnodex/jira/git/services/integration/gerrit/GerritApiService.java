/*
 * Implements ExternalApiService for Gerrit: it validates the connection properties, scans the
 * server for projects, adjusts repository settings, and hands out a GerritRepoApi bound to one
 * repository's stored description. All remote work goes through GerritApi. Each call builds a
 * fresh GerritApi from the shared properties field, so when customizeParams changes the origin,
 * every later call uses the new value. clone produces a separate service with the same server
 * settings but a given user's credentials.
 */
package com.alnodex.jira.git.services.integration.gerrit;

import com.alnodex.jira.git.ao.dao.UserPatView;
import com.alnodex.jira.git.exceptions.operations.GerritPropertiesNotInitializedException;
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

import org.apache.commons.lang3.StringUtils;

public class GerritApiService implements ExternalApiService {

    private final ExternalServiceFactory.ExternalServiceProperties properties;

    /**
     * Handles per-repository operations. Each method reloads the stored ExternalRepository from
     * the folder and delegates to a new GerritApi, so nothing is cached between calls.
     */
    private class GerritRepoApi implements RepoApi {

        private final String folderWithExternalRepoProps;

        GerritRepoApi(String folderWithExternalRepositoryInfo) {
            folderWithExternalRepoProps = folderWithExternalRepositoryInfo;
        }

        @Override
        public String toQueryParam(SingleGitManager manager, String branchName) {
            try {
                final String refId = manager.getRefId(branchName);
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
            ExternalRepository externalRepoProps = getExternalRepoProps();
            GerritApi api = new GerritApi(properties);
            // Branch operations address the project by its external id inside the REST URL, while
            // the merge-request methods below pass the repository name.
            api.createBranch(getGerritBranchApiUrlUrl(externalRepoProps.getExternalId()), creatingBranchName, baseSha);
        }

        @Override
        public void deleteBranch(String branchName, String commitId) {
            ExternalRepository externalRepoProps = getExternalRepoProps();
            GerritApi api = new GerritApi(properties);
            api.deleteBranch(getGerritBranchApiUrlUrl(externalRepoProps.getExternalId()), branchName, commitId);
        }

        @Override
        public MergeRequest createMergeRequest(String sourceBranchName, String targetBranchName, String assigneeId, String title, String description) {
            ExternalRepository externalRepoProps = getExternalRepoProps();
            GerritApi api = new GerritApi(properties);
            return api.createMergeRequest(externalRepoProps.getName(), sourceBranchName, targetBranchName, assigneeId, title, description);
        }

        @Override
        public Collection<MergeRequest> getMergeRequests() {
            ExternalRepository externalRepoProps = getExternalRepoProps();
            GerritApi api = new GerritApi(properties);
            return api.getMergeRequests(externalRepoProps.getName());
        }

        @Override
        public Collection<MergeRequest> getMergeRequestsUpdatedSince(Date since) {
            ExternalRepository externalRepoProps = getExternalRepoProps();
            GerritApi api = new GerritApi(properties);
            return api.getMergeRequestsUpdatedSince(externalRepoProps.getName(), since);
        }

        @Override
        public Collection<String> getMergeRequestCommits(String mergeRequestId) {
            ExternalRepository externalRepoProps = getExternalRepoProps();
            GerritApi api = new GerritApi(properties);
            return api.getMergeRequestCommits(externalRepoProps.getName(), mergeRequestId);
        }

        @Override
        public IntegrationType getIntegrationType() {
            return IntegrationType.GERRIT;
        }

        @Override
        public boolean checkRepositoryPermissionForAUser() {
            ExternalRepository externalRepoProps = getExternalRepoProps();
            GerritApi api = new GerritApi(properties);
            return api.checkRepositoryPermissionForAUser(externalRepoProps.getName());
        }

        @Override
        public Collection<ExternalRepository> getUserRepositories() {
            GerritApi api = new GerritApi(properties);
            // The null filter means no JMESPath filtering, so this returns the client's project
            // list unfiltered, unlike scan, which applies the configured filter.
            return api.getRepositories(null, null, -1);
        }

        @Nonnull
        private ExternalRepository getExternalRepoProps() {
            // A null result means the folder holds no usable repository description. It is
            // reported as uninitialised Gerrit properties instead of failing later on a null
            // value.
            ExternalRepository externalRepoProps = ExternalRepositoryHelper.deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null) {
                throw new GerritPropertiesNotInitializedException();
            }
            return externalRepoProps;
        }

        private String getGerritBranchApiUrlUrl(String repoId) {
            // appendIfMissing adds a slash only when the origin lacks one. An origin of X or X/
            // with id 7 both give X/a/projects/7/branches.
            return String.format(GERRIT_BRANCH_API_URL, StringUtils.appendIfMissing(properties.getOrigin(), "/"), repoId);
        }
    }

    /**
     * The first placeholder is the origin ending in a slash, and the second is the project id. The
     * a/ prefix is Gerrit's authenticated REST path, which matches the Basic credentials GerritApi
     * sends.
     */
    private static final String GERRIT_BRANCH_API_URL = "%sa/projects/%s/branches";

    public GerritApiService(ExternalServiceFactory.ExternalServiceProperties properties) {
        this.properties = properties;
    }

    @Override
    public void validate() {
        // Each check throws IllegalArgumentException with its message at the first blank value.
        // The password is checked after decryption.
        Preconditions.checkArgument(StringUtils.isNotBlank(properties.getOrigin()),
                "Location must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(properties.getUsername()),
                "Username must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(properties.getPassword().decrypt()),
                "Password must not be blank");
    }

    @Override
    public Set<ExternalRepository> scan(ScanningProgressMonitor monitor) {
        final GerritApi client = new GerritApi(properties);
        // Copying into a HashSet drops repositories that are equal under ExternalRepository's
        // equals.
        return new HashSet<>(client.getRepositories(properties.getApiPath(), properties.getApiFilter(), -1));
    }

    @Override
    public Set<ExternalRepository> fastScan(ScanningProgressMonitor monitor) {
        // A fast scan is the same full listing that scan performs.
        return scan(monitor);
    }

    @Override
    public void customizeParams(GProperties props) {
        // set default value
        String origin = props.getOrigin();
        // A blank origin in the repository settings is filled from the service's origin; a
        // non-blank one is kept.
        if (StringUtils.isBlank(origin)) {
            props.setOrigin(properties.getOrigin());
        }
        // always enable fetches
        props.setEnableFetches(Boolean.TRUE);

        // This is written back last so the service and the settings agree. With a blank props
        // origin it copies the same value back; otherwise the repository's origin replaces the
        // service's and is used by every GerritApi built afterwards.
        properties.setOrigin(props.getOrigin());
    }

    @Override
    public RepoApi getRepoApi(String folderWithExternalRepositoryInfo) {
        return new GerritRepoApi(folderWithExternalRepositoryInfo);
    }

    @Override
    public IntegrationType isRepoApiSupported() {
        return IntegrationType.GERRIT;
    }

    @Override
    public ExternalApiService clone(UserPatView userPat) {
        // Server-wide settings are copied from this service, while the username, password and
        // token come from the user's PAT record, so the clone authenticates as that user. A new
        // properties object is built, so this service's properties are left as they are.
        ExternalServiceFactory.ExternalServiceProperties newProperties = new ExternalServiceFactory.ExternalServiceProperties(
                properties.getIntegrationType(),
                properties.getOrigin(),
                userPat.getUsername(), userPat.getEncryptedPassword(),
                userPat.getEncryptedPat(),
                properties.isDisableSslVerification(),
                properties.getApiPath(),
                properties.getApiFilter(),
                properties.getFolderDepth(),
                properties.getTfsCollection(),
                properties.getAwsRegion(),
                properties.isTrustFolderStat()
        );
        return new GerritApiService(newProperties);
    }
}
