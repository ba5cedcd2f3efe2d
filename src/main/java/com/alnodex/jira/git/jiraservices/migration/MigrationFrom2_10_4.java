/*
 * Moves each user's watched-repository list from a per-user setting into watcher rows created
 * through RepositoryWatcherDao. doMigration loads users, reads the comma-separated setting under
 * SETTINGS_KEY, and creates one row for each id that resolves to an existing repository. It then
 * deletes the setting. The key and display name returned here are handed to AbstractMigration
 * through the two overrides.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.ao.dao.RepositoryWatcherDao;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.users.settings.SettingsKey;
import com.alnodex.jira.git.services.users.settings.UserSettingsManager;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class MigrationFrom2_10_4 extends AbstractMigration {

    private final static SettingsKey SETTINGS_KEY = SettingsKey.REPOSITORY_WACTH_MANAGER;

    private final UserSearchService userSearchService;

    private final MultipleGitRepositoryManager gitRepositoryManager;

    private final UserSettingsManager userSettingsManager;

    private final RepositoryWatcherDao repoWatcherDao;

    public MigrationFrom2_10_4(JiraPropertySetFactory jiraPropertySetFactory,
                               ClusterLockManager clusterLockService,
                               UserSearchService userSearchService,
                               MultipleGitRepositoryManager gitRepositoryManager,
                               UserSettingsManager userSettingsManager,
                               RepositoryWatcherDao repoWatcherDao) {
        super(jiraPropertySetFactory, clusterLockService);
        this.userSearchService = userSearchService;
        this.gitRepositoryManager = gitRepositoryManager;
        this.userSettingsManager = userSettingsManager;
        this.repoWatcherDao = repoWatcherDao;
    }

    @Override
    protected String getMigrationKey() {
        return "git-plugin.migrated.repository.watchers.to.AO";
    }

    @Override
    protected String getMigrationName() {
        return "Move repository watchers to AO";
    }

    @Override
    protected boolean doMigration() {
        // The empty query with these Jira user search flags allows an empty query and includes
        // active but not inactive users. Inactive users' settings are therefore neither migrated
        // nor removed.
        Collection<ApplicationUser> users = userSearchService.findUsers("", new UserSearchParams(true, true, false));

        // With no user collection nothing is migrated or removed, and false is returned instead of
        // true.
        if (users == null) {
            log.error("--------------- NO USERS FOUND!");
            return false;
        }

        for (ApplicationUser user : users) {
            String property = (String) userSettingsManager.getSettings(user, SETTINGS_KEY);
            log.info("--------------- user '{}' --> '{}'", user.getName(), property);

            // Commons StringUtils.split returns null for a null setting and treats adjacent commas
            // as one separator. For example, "3,,7" yields ["3","7"], and an empty string yields
            // an empty array.
            String[] parts = StringUtils.split(property, ',');

            if (parts != null) {

                for (String part : parts) {
                    // The try wraps each token separately, so a bad token only skips itself. For
                    // example, "3,x,7" creates rows for 3 and 7 and logs one warning.
                    try {
                        Integer repoId = Integer.valueOf(part);
                        // A watcher row is created only if the manager knows the repository, so
                        // ids of deleted repositories are logged and dropped.
                        if (gitRepositoryManager.getGitManager(repoId) != null) {
                            repoWatcherDao.create(repoId, user.getKey());
                        } else {
                            log.error("Repository {} not found", repoId);
                        }
                    } catch (NumberFormatException e) {
                        log.warn("Watching repository user settings were saved incorrectly (must be a list of numbers): '{}'", property);
                    }
                }
            }

            // The setting is removed whether or not every token parsed or resolved, so unparseable
            // or unknown ids are discarded for good.
            userSettingsManager.removeSettings(user, SETTINGS_KEY);
        }

        return true;
    }
}
