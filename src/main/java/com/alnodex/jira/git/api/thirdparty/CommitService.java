package com.alnodex.jira.git.api.thirdparty;

import com.atlassian.annotations.ExperimentalApi;
import com.atlassian.annotations.Internal;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.SimpleWarningCollection;
import com.atlassian.jira.util.WarningCollection;
import com.alnodex.jira.git.api.thirdparty.model.Commit;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A service interface to access {@link com.alnodex.jira.git.api.thirdparty.model.Commit commit info} for an issue.
 */
@ExperimentalApi
public interface CommitService {
    /**
     * Returns commit info for the given issue and user.
     * Returned data may miss some commits if user lacks permission to fully access the containing repository.
     *
     * @param loggedInApplicationUser  user permission to check (can be null for anonymous)
     * @param issue                    an issue used to search data for commit links
     * @param checkOtherIssuesAccess   check if user has access to all other issues mentioned in commit messages
     * @return service outcome with a list of commits in return value
     */
    @Nonnull
    GetCommitsResult getCommitsForUser(@Nullable ApplicationUser loggedInApplicationUser, @Nonnull Issue issue, boolean checkOtherIssuesAccess);

    /**
     * Besides the commits, records whether access to every containing repository was verified.
     */
    @ExperimentalApi
    class GetCommitsResult extends AbstractServiceOutcome<Collection<? extends Commit>> {
        /**
         * Boxed so error results can leave it unset. A null value reads as false.
         */
        private final Boolean allRepositoryAccessVerified;

        /**
         * Starts with empty error and warning collections, and stores the commit collection as
         * given.
         */
        @Internal
        public static GetCommitsResult ok(@Nonnull Collection<? extends Commit> commits, boolean allRepositoryAccessVerified) {
            return new GetCommitsResult(new SimpleErrorCollection(), new SimpleWarningCollection(), commits, allRepositoryAccessVerified);
        }

        @Internal
        public static GetCommitsResult okWithWarnings(@Nonnull Collection<? extends Commit> commits, @Nonnull WarningCollection warningCollection, boolean allRepositoryAccessVerified) {
            return new GetCommitsResult(new SimpleErrorCollection(), warningCollection, commits, allRepositoryAccessVerified);
        }

        /**
         * Error results carry null commits, so get and getReturnedValue return null. Warnings are
         * empty.
         */
        @Internal
        public static GetCommitsResult error(@Nonnull String errorMessage) {
            return error(errorMessage, null);
        }

        @Internal
        public static GetCommitsResult error(@Nonnull String errorMessage, @Nullable ErrorCollection.Reason reason) {
            ErrorCollection errors = getErrorCollection(errorMessage, reason);

            return new GetCommitsResult(errors, new SimpleWarningCollection(), null, null);
        }

        /**
         * Only errors: no commits, empty warnings, and the flag unset, which reads as false.
         */
        @Internal
        public GetCommitsResult(@Nonnull ErrorCollection errorCollection) {
            this(errorCollection, new SimpleWarningCollection(), null, null);
        }

        /**
         * The error collection starts empty, and the boolean is boxed into the flag.
         */
        @Internal
        public GetCommitsResult(@Nonnull WarningCollection warningCollection, Collection<? extends Commit> commits, boolean allRepositoryAccessVerified) {
            this(new SimpleErrorCollection(), warningCollection, commits, allRepositoryAccessVerified);
        }

        /**
         * Does not check that the errors, commits and flag agree; each factory picks a consistent
         * combination.
         */
        @Internal
        public GetCommitsResult(@Nonnull ErrorCollection errorCollection, @Nonnull WarningCollection warningCollection, Collection<? extends Commit> commits, Boolean allRepositoryAccessVerified) {
            super(errorCollection, warningCollection, commits);
            this.allRepositoryAccessVerified = allRepositoryAccessVerified;
        }

        /**
         * Null, as set by every error path, is reported as false.
         */
        public boolean isAllRepositoryAccessVerified() {
            return Boolean.TRUE.equals(allRepositoryAccessVerified);
        }
    }
}
