/*
 * Supplies up to five repositories for the recent-repositories menu. It takes the user's
 * permission-checked history, keeps the entries GitViewerFilter accepts, and leaves them in
 * history order. The base RepositoriesLinkFactory turns the list into links. The list is empty
 * when the repository browser setting is not TRUE.
 */
package com.alnodex.jira.git.services.gitviewer.menu;

import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitviewer.GitViewerFilter;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.users.frontendsettings.UserFrontendSettingsManager;
import com.alnodex.jira.git.utils.UrlManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class RecentRepositoriesLinkFactory extends RepositoriesLinkFactory {

    /**
     * The cap is applied after filtering. For example, a history of eight repositories where two
     * fail the filter gives the first five of the remaining six.
     */
    private static final int MAX_ITEMS = 5;

    private final UserRepoHistoryManager userRepoHistoryManager;

    public RecentRepositoriesLinkFactory(final UserRepoHistoryManager userRepoHistoryManager, final UrlManager urlManager,
                                         final GlobalSettingsManager globalSettingsManager,
                                         final GitPluginPermissionManager permissionManager,
                                         final UserFrontendSettingsManager userFrontendSettingsManager) {

        super(urlManager, globalSettingsManager, permissionManager, userFrontendSettingsManager);
        this.userRepoHistoryManager = userRepoHistoryManager;
    }

    @Nonnull
    @Override
    protected List<SingleGitManager> getRepositories(@Nonnull final ApplicationUser user, final Map<String, Object> context) {

        // do not create menu item when Browser is disabled
        if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledRepoBrowser())) {
            // Only Boolean.TRUE counts as enabled, so a null setting also gives an empty list.
            return Collections.emptyList();
        }
        // This stream is not unordered, so the five accepted entries keep their history order. The
        // first of them is the same repository CurrentRepositoryLinkFactory picks from the same
        // method and filter, so it appears in both menus.
        return userRepoHistoryManager.getRepoHistoryWithPermissionChecks(user, context).stream()
                .filter(GitViewerFilter.INSTANCE)
                .limit(MAX_ITEMS)
                .collect(Collectors.toList());
    }
}
