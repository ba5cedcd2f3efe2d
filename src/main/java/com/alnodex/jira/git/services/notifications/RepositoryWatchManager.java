/*
 * Stores per-repository watch subscriptions keyed by user key through RepositoryWatcherDao. The
 * current user comes from GitPluginPermissionManager. Listing watchers also deletes entries whose
 * user can no longer be found.
 */
package com.alnodex.jira.git.services.notifications;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.alnodex.jira.git.ao.dao.RepositoryWatcherDao;
import com.alnodex.jira.git.ao.model.RepoWatcherEntry;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RepositoryWatchManager {
    private final GitPluginPermissionManager    gitPluginPermissionManager;
    private final RepositoryWatcherDao              repoWatcherDao;

	public RepositoryWatchManager(GitPluginPermissionManager    gitPluginPermissionManager,
                                          RepositoryWatcherDao              repoWatcherDao) {
        super();
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.repoWatcherDao = repoWatcherDao;
    }

	public boolean isRepoWatchedByMe(Integer repoId) {
        return isRepoWatchedByUser(repoId, gitPluginPermissionManager.getCurrentUser());
    }

	public boolean isRepoWatchedByUser(Integer repoId, ApplicationUser user) {
        // A user watches a repository exactly when an entry exists for that repository id and the
        // user's key.
        return repoWatcherDao.getByRepositoryIdAndUserId(repoId, user.getKey()) != null;
    }

	/**
	 * Counts stored entries, which can include users that no longer exist until getWatchers prunes
	 * them.
	 */
	public int getWatcherCount(Integer repoId) {
        return repoWatcherDao.getCountForRepositoryId(repoId);
    }

	public Collection<ApplicationUser> getWatchers(Integer repoId) {
        final List<ApplicationUser> result = new ArrayList<ApplicationUser>();
        // collect existing users and drop entries of users that no longer exist
        repoWatcherDao.streamByRepositoryId(repoId, watcher -> {
            // Users are resolved by key. A null result means the entry is orphaned, and it is
            // deleted inside the stream callback.
            final ApplicationUser user = UserUtils.getUserManager().getUserByKey(watcher.getUserId());
            if (user != null) {
                result.add(user);
            } else {
                repoWatcherDao.delete(watcher);
            }
        });
        return result;
    }

	/**
	 * Idempotent: an entry is created only if absent and deleted only if present, so repeating a
	 * call changes nothing.
	 */
	public void watchRepo(Integer repoId, boolean watch) {
        final ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        final RepoWatcherEntry watcher = repoWatcherDao.getByRepositoryIdAndUserId(repoId, currentUser.getKey());
        if (watch && (watcher == null)) {
            repoWatcherDao.create(repoId, currentUser.getKey());
        }
        if (!watch && (watcher != null)) {
            repoWatcherDao.delete(watcher);
        }
    }
}
