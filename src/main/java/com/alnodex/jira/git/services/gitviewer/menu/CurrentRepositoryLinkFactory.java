/*
 * Picks the one repository shown as the current-repository menu link. It takes the user's
 * permission-checked repository history, keeps the entries GitViewerFilter accepts, and returns
 * the first of them. The base RepositoriesLinkFactory turns the returned list into menu items;
 * this subclass only chooses which repository goes in. The list is empty when the repository
 * browser setting is not TRUE.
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

/**
 * Factory for creating last git repository menu items. Menu item should be used only for Git browser.
 */
public class CurrentRepositoryLinkFactory extends RepositoriesLinkFactory {

    /**
     * Source of the history; its order decides which repository counts as current.
     */
    private final UserRepoHistoryManager userRepoHistoryManager;

    public CurrentRepositoryLinkFactory(final UrlManager urlManager,
                                        final GlobalSettingsManager globalSettingsManager,
                                        final GitPluginPermissionManager permissionManager,
                                        final UserRepoHistoryManager userRepoHistoryManager,
                                        final UserFrontendSettingsManager userFrontendSettingsManager) {

        super(urlManager, globalSettingsManager, permissionManager, userFrontendSettingsManager);
        this.userRepoHistoryManager = userRepoHistoryManager;
    }

    @Nonnull
    @Override
    protected List<SingleGitManager> getRepositories(@Nonnull final ApplicationUser user, final Map<String, Object> context) {
        // do not create menu item when Browser is disabled
        if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledRepoBrowser())) {
            // Only Boolean.TRUE passes the check above, so a null setting is treated as disabled.
            return Collections.emptyList();
        }
        // Filtering comes before limit(1), so the result is the first accepted entry, not just the
        // first history entry. For example, a history [A, B] where A fails the filter gives [B],
        // and an empty history gives an empty list.
        return userRepoHistoryManager.getRepoHistoryWithPermissionChecks(user, context).stream()
                .filter(GitViewerFilter.INSTANCE)
                .limit(1)
                .collect(Collectors.toList());
    }
}
