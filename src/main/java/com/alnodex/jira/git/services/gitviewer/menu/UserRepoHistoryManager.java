package com.alnodex.jira.git.services.gitviewer.menu;

import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Maintain repositories recently accessed by user.
 */
public interface UserRepoHistoryManager {

    /**
     * Add recently accessed repo to user history.
     *
     * @param user   the user.
     * @param repoId the repository id.
     */
    void addRepoToHistory(ApplicationUser user, int repoId);

    /**
     * Get current repository for the user.
     * If history is empty or contains no existing accessible repository returns <code>null</code> value.
     *
     * @param user the user.
     * @return current selected repository for the user.
     */
    SingleGitManager getCurrentRepo(@Nonnull ApplicationUser user);

    /**
     * Get the stream of repositories recently accessed by user.
     *
     * @param user the user.
     * @return the stream of recently accessed repositories.
     */
    Stream<SingleGitManager> getRepoHistoryStream(@Nonnull ApplicationUser user);

    /**
     * Get the stream of repositories recently accessed by user.
     * Method uses already cached permission map for the user.
     *
     * @param user    the user.
     * @param context current context with possibly cached map od accessed repositories.
     * @return the stream of recently accessed repositories.
     */
    Stream<SingleGitManager> getRepoHistoryStreamCached(@Nonnull ApplicationUser user, Map<String, Object> context);

    /**
     * Get the repositories recently accessed by user with checks prevent for deleted / disallowed repositories.
     * Method uses already cached permission map for the user.
     *
     * @param user    the user.
     * @param context current context with possibly cached map od accessed repositories.
     * @return list of recently accessed repositories.
     */
    @Nonnull
    List<SingleGitManager> getRepoHistoryWithPermissionChecks(@Nonnull ApplicationUser user, Map<String, Object> context);
}
