/*
 * Implements ExternalApi for AWS CodeCommit by translating each call into a CodeCommit SDK request
 * on a client built once per instance for one region and one set of static credentials. Repository
 * listing pages through listRepositories and turns names into brief ExternalRepository values;
 * fillMetadata can later replace them with full metadata from batchGetRepositories in chunks of
 * 25. Pull request listing pages through the ids, then fetches each pull request and filters it by
 * last activity date. Service errors and connection errors are converted into the plugin's own
 * exceptions in the getRepositories, branch and create calls.
 */
package com.alnodex.jira.git.services.integration.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.ClientConfigurationFactory;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.retry.PredefinedBackoffStrategies;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.retry.RetryPolicy;
import com.amazonaws.services.codecommit.AWSCodeCommit;
import com.amazonaws.services.codecommit.AWSCodeCommitClientBuilder;
import com.amazonaws.services.codecommit.model.AWSCodeCommitException;
import com.amazonaws.services.codecommit.model.BatchGetRepositoriesRequest;
import com.amazonaws.services.codecommit.model.BatchGetRepositoriesResult;
import com.amazonaws.services.codecommit.model.CreateBranchRequest;
import com.amazonaws.services.codecommit.model.CreatePullRequestRequest;
import com.amazonaws.services.codecommit.model.DeleteBranchRequest;
import com.amazonaws.services.codecommit.model.GetPullRequestRequest;
import com.amazonaws.services.codecommit.model.ListPullRequestsRequest;
import com.amazonaws.services.codecommit.model.ListPullRequestsResult;
import com.amazonaws.services.codecommit.model.ListRepositoriesRequest;
import com.amazonaws.services.codecommit.model.ListRepositoriesResult;
import com.amazonaws.services.codecommit.model.PullRequest;
import com.amazonaws.services.codecommit.model.PullRequestTarget;
import com.amazonaws.services.codecommit.model.RepositoryMetadata;
import com.amazonaws.services.codecommit.model.RepositoryNameIdPair;
import com.amazonaws.services.codecommit.model.Target;
import com.alnodex.jira.git.exceptions.external.CantConnectToAwsException;
import com.alnodex.jira.git.exceptions.external.WrappedAwsAPIException;
import com.alnodex.jira.git.services.integration.ExternalApi;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.utils.EncryptedString;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsApi implements ExternalApi {
    private static final Logger log = LoggerFactory.getLogger(AwsApi.class);

    // page size for listing pull requests
    private static final int LIST_API_PAGE_SIZE = 100;
    // maximum number of repositories requested in one batchGetRepositories call
    private static final int BATCH_API_MAX_NUMBER_OF_REPOS = 25;
    // retry settings for the CodeCommit client
    private static final int MAX_ERROR_RETRY_COUNT = 10;
    /**
     * Base delay and cap for the exponential backoff between retries: 100 ms at first, never more
     * than 20000 ms.
     */
    private static final int ERROR_RETRY_DELAY_IN_MS = 100;
    private static final int MAX_BACKOFF_TIME_IN_MS = 20000;


    private static Function<RepositoryNameIdPair, ExternalRepository> TO_BRIEF_EXTERNAL_REPOSITORY(String awsRegion) {
        return new Function<RepositoryNameIdPair, ExternalRepository>() {
            @Nullable
            @Override
            public ExternalRepository apply(@Nullable RepositoryNameIdPair repo) {
                if (null == repo) {
                    return null;
                }
                String origin = "https://git-codecommit." + awsRegion + ".amazonaws.com/v1/repos/" + repo.getRepositoryName();
                String webUrl = "https://" + awsRegion + ".console.aws.amazon.com/codesuite/codecommit/repositories/" + repo.getRepositoryName();
                return new ExternalRepository(repo.getRepositoryName(), repo.getRepositoryName(), null, null, "master", webUrl, null, origin, null);
            }
        };
    }

    /**
     * Unlike the brief form, it uses the repository ARN as identifier and takes the description,
     * default branch and SSH and HTTP clone URLs from the metadata. Only the console web URL is
     * still built from the region.
     */
    private static Function<RepositoryMetadata, ExternalRepository> TO_EXTERNAL_REPOSITORY(String awsRegion) {
        return new Function<RepositoryMetadata, ExternalRepository>() {
            @Nullable
            @Override
            public ExternalRepository apply(@Nullable RepositoryMetadata repo) {
                if (null == repo) {
                    return null;
                }
                String webUrl = "https://" + awsRegion + ".console.aws.amazon.com/codesuite/codecommit/repositories/" + repo.getRepositoryName();
                return new ExternalRepository(repo.getArn(), repo.getRepositoryName(), null,
                        repo.getRepositoryDescription(), repo.getDefaultBranch(), webUrl, repo.getCloneUrlSsh(), repo.getCloneUrlHttp(), null);
            }
        };
    }


    private final String awsRegion;
    /**
     * Created in the constructor and shared by every call of this instance.
     */
    private final AWSCodeCommit client;


    /**
     * The password is decrypted here, once, and the client gets a 30 second request and connection
     * timeout.
     */
    public AwsApi(String awsRegion, String username, @Nonnull EncryptedString password) {
        this.awsRegion = awsRegion;
        this.client = createClient(awsRegion, username, password, 30, log);
    }

    public AwsApi(ExternalServiceFactory.ExternalServiceProperties properties) {
        this(properties.getAwsRegion(), properties.getUsername(), properties.getPassword());
    }


    /**
     * The retry condition below and the policy both use MAX_ERROR_RETRY_COUNT, and timeoutSeconds
     * is turned into milliseconds for both timeouts, so 30 becomes 30000.
     */
    protected AWSCodeCommit createClient(String awsRegion, String username, @Nonnull EncryptedString password,
                                         int timeoutSeconds, @Nullable final Logger log
    ) {
        // Retries retryable errors while retriesAttempted <= maxErrorRetry. The RetryPolicy below is also given
        // MAX_ERROR_RETRY_COUNT as its own limit.
        class CounterBasedRetryCondition implements RetryPolicy.RetryCondition {
            private final int maxErrorRetry;

            CounterBasedRetryCondition(int maxErrorRetry) {
                this.maxErrorRetry = maxErrorRetry;
            }

            @Override
            public boolean shouldRetry(AmazonWebServiceRequest originalRequest, AmazonClientException exception, int retriesAttempted) {

                log.debug("Exception caught during upload, retries attempted = {} out of {}", retriesAttempted,
                        maxErrorRetry, exception);

                // Both checks must pass: the counter allows attempts while retriesAttempted is 0
                // through 10, and the SDK default condition decides whether this kind of error is
                // retryable at all.
                return retriesAttempted <= maxErrorRetry
                        && PredefinedRetryPolicies.DEFAULT_RETRY_CONDITION.shouldRetry(originalRequest, exception, retriesAttempted);
            }
        }
        // The final true argument lets a max-retry value set on the ClientConfiguration take
        // precedence over the count given here.
        RetryPolicy policy = new RetryPolicy(
                new CounterBasedRetryCondition(MAX_ERROR_RETRY_COUNT),
                new PredefinedBackoffStrategies.ExponentialBackoffStrategy(ERROR_RETRY_DELAY_IN_MS, MAX_BACKOFF_TIME_IN_MS),
                MAX_ERROR_RETRY_COUNT,
                true);

        // Regions.fromName throws IllegalArgumentException for a region string it does not know,
        // so a bad region fails at construction.
        return AWSCodeCommitClientBuilder.standard()
                .withRegion(Regions.fromName(awsRegion))
                .withCredentials(
                        new AWSStaticCredentialsProvider(
                                new BasicAWSCredentials(username, password.decrypt())
                        )
                )
                .withClientConfiguration(
                        new ClientConfigurationFactory().getConfig()
                                .withRetryPolicy(policy)
                                .withRequestTimeout(timeoutSeconds * 1000)
                                .withConnectionTimeout(timeoutSeconds * 1000)
                )
                .build();
    }

    /**
     * The order of the catches matters, because AWSCodeCommitException is itself an
     * SdkClientException. Service errors must be matched first or they would be reported as
     * connection failures; anything else is wrapped generically.
     */
    @Override
    public Collection<ExternalRepository> getRepositories(String apiPath, String apiFilter, int maxPingProjectCount) {
        try {
            ListRepositoriesRequest request = new ListRepositoriesRequest();
            // apiPath, apiFilter and maxPingProjectCount are not used; every page of listRepositories
            // is requested.
            List<RepositoryNameIdPair> repos = new ArrayList<>();
            ListRepositoriesResult repoResult;
            // The first request goes out without a token; each page's token is copied into the
            // next request until a page returns none.
            do {
                repoResult = client.listRepositories(request);
                repos.addAll(repoResult.getRepositories());
                request.setNextToken(repoResult.getNextToken());
            } while (repoResult.getNextToken() != null);
            // Results carry only names and derived URLs; fillMetadata supplies the real metadata.
            return repos.stream()
                    .map(TO_BRIEF_EXTERNAL_REPOSITORY(awsRegion))
                    .collect(Collectors.toList());
        } catch (AWSCodeCommitException ex) {
            throw WrappedAwsAPIException.convertToGitPluginException(ex);
        } catch (SdkClientException ex) {
            throw new CantConnectToAwsException(ex);
        } catch (Throwable e) {
            throw new WrappedAwsAPIException(e);
        }
    }

    /**
     * Splits the input into lists of at most 25, so 60 repositories cost three batch calls of 25,
     * 25 and 10. Client exceptions are not converted here, unlike in getRepositories.
     */
    public Collection<ExternalRepository> fillMetadata(Collection<ExternalRepository> repos) {
        List<ExternalRepository> result = new ArrayList<>();
        Iterable<List<ExternalRepository>> reposList = Iterables.partition(repos, BATCH_API_MAX_NUMBER_OF_REPOS);
        for (List<ExternalRepository> reposI:reposList) {
            result.addAll(fillMetadata25(reposI));
        }
        return result;
    }

    /**
     * Fills repository metadata with one batchGetRepositories call to the CodeCommit-API, using repo names
     * as parameter. Callers pass at most 25 repositories at a time.
     * @param repos for filling
     * @return filled repos
     */
    private Collection<ExternalRepository> fillMetadata25(@Nonnull Collection<ExternalRepository> repos) {
        // An empty list is returned as is, without a call.
        if(repos.isEmpty()) {
            return repos;
        }
        // Only names are sent. The result is built from the returned metadata, not from the input
        // objects, so repositories CodeCommit does not return are absent from it.
        Collection<String> repoNames = repos.stream()
                .map(ExternalRepository.GET_NAME)
                .collect(Collectors.toList());
        BatchGetRepositoriesRequest batchRequest = new BatchGetRepositoriesRequest();
        batchRequest.setRepositoryNames(repoNames);
        BatchGetRepositoriesResult batchResult = client.batchGetRepositories(batchRequest);
        List<RepositoryMetadata> reposMetadata = batchResult.getRepositories();
        return reposMetadata.stream()
                .map(TO_EXTERNAL_REPOSITORY(awsRegion))
                .collect(Collectors.toList());
    }

    /**
     * The repository identifier is sent as the repository name, and baseSha becomes the commit the
     * new branch points to.
     */
    @Override
    public void createBranch(String externalRepoUID, String creatingBranchName, String baseSha) {
        try {
            CreateBranchRequest request = new CreateBranchRequest();
            request.setBranchName(creatingBranchName);
            request.setCommitId(baseSha);
            request.setRepositoryName(externalRepoUID);
            client.createBranch(request);
        } catch (AWSCodeCommitException ex) {
            throw WrappedAwsAPIException.convertToGitPluginException(ex);
        } catch (SdkClientException ex) {
            throw new CantConnectToAwsException(ex);
        }
    }

    /**
     * commitId is not sent; CodeCommit deletes the branch by repository and branch name only.
     */
    @Override
    public void deleteBranch(String externalRepoUID, String branchName, String commitId) {
        try {
            DeleteBranchRequest request = new DeleteBranchRequest();
            request.setBranchName(branchName);
            request.setRepositoryName(externalRepoUID);
            client.deleteBranch(request);
        } catch (AWSCodeCommitException ex) {
            throw WrappedAwsAPIException.convertToGitPluginException(ex);
        } catch (SdkClientException ex) {
            throw new CantConnectToAwsException(ex);
        }
    }

    /**
     * assigneeId is not sent. The request has a single target from source to target branch, and
     * the result is built from the returned pull request plus the two branch names passed in.
     */
    @Override
    public MergeRequest createMergeRequest(String externalRepoUID, String sourceBranchName, String targetBranchName,
                                           String assigneeId, String title,
                                           String description) {
        try {
            CreatePullRequestRequest request = new CreatePullRequestRequest();
            Target target = new Target();
            target.setRepositoryName(externalRepoUID);
            target.setDestinationReference(targetBranchName);
            target.setSourceReference(sourceBranchName);
            request.setTargets(Collections.singletonList(target));
            request.setTitle(title);
            request.setDescription(description);
            PullRequest mr = client.createPullRequest(request).getPullRequest();
            return new MergeRequest(mr, targetBranchName, sourceBranchName);
        } catch (AWSCodeCommitException ex) {
            throw WrappedAwsAPIException.convertToGitPluginException(ex);
        } catch (SdkClientException ex) {
            throw new CantConnectToAwsException(ex);
        }
    }

    @Nonnull
    @Override
    public Collection<MergeRequest> getMergeRequests(String externalRepoDesignator) {
        // A null date means no filtering, so every pull request is returned.
        return getPullRequestsUpdatedSince(externalRepoDesignator, /* updatedSince */null);
    }

    @Nonnull
    @Override
    public Collection<MergeRequest> getMergeRequestsUpdatedSince(String externalRepoDesignator, Date since) {
        return getPullRequestsUpdatedSince(externalRepoDesignator, since);
    }

    @Nonnull
    @Override
    public Collection<String> getMergeRequestCommits(String externalRepoDesignator, String externalMergeRequestId) {
        // Always empty for this integration.
        return Collections.emptyList();
    }

    @Override
    public boolean checkRepositoryPermissionForAUser(String externalRepoUID) {
        // Always false for this integration.
        return false;
    }


    // can fail
    private Collection<MergeRequest> getPullRequestsUpdatedSince(String externalRepoDesignator, @Nullable Date lastUpdate) {
        // Requests pages of up to 100 ids, then issues one getPullRequest call per id, so n pull
        // requests cost n extra calls. SDK exceptions propagate unconverted.
        ListPullRequestsRequest request = new ListPullRequestsRequest();
        request.setRepositoryName(externalRepoDesignator);
        request.setMaxResults(LIST_API_PAGE_SIZE);
        Collection<MergeRequest> res = new ArrayList<>();
        ListPullRequestsResult result;
        do {
            result = client.listPullRequests(request);
            for (String pullRequestId:result.getPullRequestIds()) {
                GetPullRequestRequest pullreqRequest = new GetPullRequestRequest();
                pullreqRequest.setPullRequestId(pullRequestId);
                PullRequest req = client.getPullRequest(pullreqRequest).getPullRequest();
                // A pull request is kept when its last activity is at or after lastUpdate. With a
                // limit of 10:00, activity at 10:00 is kept and activity at 09:59 is dropped.
                if(lastUpdate == null || !req.getLastActivityDate().before(lastUpdate)) {
                    // Only the first target of the pull request is used to build the MergeRequest.
                    PullRequestTarget pullRequestTarget = req.getPullRequestTargets().get(0);
                    MergeRequest pullreq = new MergeRequest(req, pullRequestTarget);
                    res.add(pullreq);
                }
            }
            request.setNextToken(result.getNextToken());
        } while (result.getNextToken() != null);
        return res;
    }
}
