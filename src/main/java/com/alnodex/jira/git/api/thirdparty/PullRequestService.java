package com.alnodex.jira.git.api.thirdparty;

import com.atlassian.annotations.ExperimentalApi;
import com.atlassian.annotations.Internal;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.SimpleWarningCollection;
import com.atlassian.jira.util.WarningCollection;
import com.alnodex.jira.git.api.thirdparty.model.PullRequest;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A service interface to access {@link com.alnodex.jira.git.api.thirdparty.model.PullRequest pull request info} for an issue.
 */
@ExperimentalApi
public interface PullRequestService {
    /**
     * Returns pull request info for the given issue and user.
     *
     * @param loggedInApplicationUser user permission to check (can be null for anonymous)
     * @param issue an issue used to search data for pull request links
     * @return service outcome with a list of pull requests in return value
     */
    @Nonnull
    GetPullRequestResult getPullRequestsForUser(@Nullable ApplicationUser loggedInApplicationUser, @Nonnull Issue issue);

    /**
     * Same shape as the commit result, but with no access-verified flag.
     */
    @ExperimentalApi
    class GetPullRequestResult extends AbstractServiceOutcome<Collection<? extends PullRequest>> {

        /**
         * Starts with empty error and warning collections, and stores the collection as given.
         */
        @Internal
        public static GetPullRequestResult ok(@Nonnull Collection<? extends PullRequest> pullRequests) {
            return new GetPullRequestResult(new SimpleErrorCollection(), new SimpleWarningCollection(), pullRequests);
        }

        @Internal
        public static GetPullRequestResult okWithWarnings(@Nonnull Collection<? extends PullRequest> pullRequests, @Nonnull WarningCollection warningCollection) {
            return new GetPullRequestResult(new SimpleErrorCollection(), warningCollection, pullRequests);
        }

        @Internal
        public static GetPullRequestResult error(@Nonnull String errorMessage) {
            return error(errorMessage, null);
        }

        /**
         * Error results carry no pull requests, so get and getReturnedValue return null. Warnings
         * are empty.
         */
        @Internal
        public static GetPullRequestResult error(@Nonnull String errorMessage, @Nullable ErrorCollection.Reason reason) {
            ErrorCollection errors = getErrorCollection(errorMessage, reason);

            return new GetPullRequestResult(errors, new SimpleWarningCollection(), null);
        }

        /**
         * Does not check that the errors and the value agree; callers choose the combination.
         */
        @Internal
        public GetPullRequestResult(@Nonnull ErrorCollection errorCollection, @Nonnull WarningCollection warningCollection, Collection<? extends PullRequest> pullRequests) {
            super(errorCollection, warningCollection, pullRequests);
        }
    }
}
