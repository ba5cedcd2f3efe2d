/*
 * Records repository ids in Jira's user history under a dedicated item type and reads them back as
 * repository managers, dropping entries whose repository lookup returns null or that fail access
 * checks. The two stream methods differ only in where they get the user's set of accessible
 * repositories: a thread-local permission manager, or a per-request context map through MenuUtils.
 * getCurrentRepo takes the first surviving entry of the uncached stream. The list method checks
 * each entry only against the cached accessible set and makes no per-repository read check.
 */
package com.alnodex.jira.git.services.gitviewer.menu;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserHistoryManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.ThreadLocalPermissionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public class UserRepoHistoryManagerImpl implements UserRepoHistoryManager {

    /**
     * Separates these history items from other item types in the same user history; the entity id
     * stored under it is the repository id as a decimal string.
     */
    private static final UserHistoryItem.Type REPO_ITEM_TYPE = new UserHistoryItem.Type("gp-gv-repo");

    private final UserHistoryManager userHistoryManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final GitPluginPermissionManager permissionManager;
    private final ThreadLocalPermissionManager threadPermissionManager;

    public UserRepoHistoryManagerImpl(
            final UserHistoryManager userHistoryManager,
            final MultipleGitRepositoryManager multipleGitRepositoryManager,
            final GitPluginPermissionManager permissionManager,
            final ThreadLocalPermissionManager threadPermissionManager
            ) {
        this.userHistoryManager = userHistoryManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.permissionManager = permissionManager;
        this.threadPermissionManager = threadPermissionManager;
    }

    @Override
    public void addRepoToHistory(final ApplicationUser user, final int repoId) {
        // The id is written as text and read back with Integer.parseInt, so anything stored under
        // this type must stay numeric.
        userHistoryManager.addItemToHistory(REPO_ITEM_TYPE, user, Integer.toString(repoId));
    }

    /**
     * Get the repository to be displayed as the current repository
     * for the current user (repository selected).
     *
     * @param user the user
     * @return the current user selected repository.
     */
    @Override
    public SingleGitManager getCurrentRepo(@Nonnull final ApplicationUser user) {
        // Streams are lazy, so findFirst stops lookups and permission checks at the first
        // surviving entry; null when the history is empty or every entry is deleted or denied.
        return getRepoHistoryStream(user).findFirst().orElse(null);
    }

    /**
     * {@inheritDoc}
     * <p>
     * The stream returned by the method contains read permission checks for the specific repositories.
     */
    @Override
    public Stream<SingleGitManager> getRepoHistoryStream(@Nonnull final ApplicationUser user) {
        // Fetched once before the pipeline is built, then probed with contains for each history
        // entry.
        final Collection<SingleGitManager> accessedManagers = threadPermissionManager.getAccessedRepositoriesForUser(user);
        return userHistoryManager.getHistory(REPO_ITEM_TYPE, user).stream()
                .map(item -> processRepoHistoryItem(user, item))
                .filter(Objects::nonNull)
                .filter(accessedManagers::contains);
    }

    /**
     * {@inheritDoc}
     * <p>
     * The stream returned by the method contains read permission checks for the specific repositories.
     */
    @Override
    public Stream<SingleGitManager> getRepoHistoryStreamCached(@Nonnull final ApplicationUser user, final Map<String, Object> context) {
        // Get all accessed repositories for the user.
        final Collection<SingleGitManager> accessedManagers = MenuUtils.getAccessedRepositoriesForUserCached(user,
                permissionManager, context);
        // Same pipeline as the uncached variant, so an entry must pass both the per-repository
        // read check and membership in the context-cached set.
        return userHistoryManager.getHistory(REPO_ITEM_TYPE, user).stream()
                .map(item -> processRepoHistoryItem(user, item))
                .filter(Objects::nonNull)
                .filter(accessedManagers::contains);
    }

    private SingleGitManager processRepoHistoryItem(final ApplicationUser user, final UserHistoryItem historyItem) {
        // A non-numeric entity id makes parseInt throw NumberFormatException, which propagates out
        // of the stream.
        final int repoId = Integer.parseInt(historyItem.getEntityId());
        final SingleGitManager repo = multipleGitRepositoryManager.getSingleGitManager(repoId);
        // Skip repositories that no longer exist or that the user cannot read.
        if (repo != null) {
            if (permissionManager.hasReadAccessByRepository(repoId, user)) {
                return repo;
            }
        }
        return null;
    }

    @Nonnull
    @Override
    public List<SingleGitManager> getRepoHistoryWithPermissionChecks(@Nonnull ApplicationUser user, Map<String, Object> context) {
        final List<UserHistoryItem> history = userHistoryManager.getHistory(REPO_ITEM_TYPE, user);
        final List<SingleGitManager> returnList = new ArrayList<>();
        // When the history is empty the accessible set is never computed and an empty list is
        // returned.
        if (!history.isEmpty()) {
            // Get all accessed repositories for the user.
            final Collection<SingleGitManager> accessedManagers = MenuUtils.getAccessedRepositoriesForUserCached(user,
                    permissionManager, context);
            for (UserHistoryItem userHistoryItem : history) {
                final int repoId = Integer.parseInt(userHistoryItem.getEntityId());
                SingleGitManager repo = multipleGitRepositoryManager.getSingleGitManager(repoId);
                // Skip repositories that no longer exist or that the user cannot access.
                if (repo != null) {
                    // Membership in the cached set is the only access test here;
                    // hasReadAccessByRepository is not called, unlike the stream variants.
                    if (accessedManagers.contains(repo)) {
                        returnList.add(repo);
                    }
                }
            }
        }
        // Never null; entries keep the order returned by getHistory.
        return returnList;
    }
}
