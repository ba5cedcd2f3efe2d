/*
 * Stores and reads each user's personal access token and AWS credentials for each repository
 * through a DAO, keyed by the Jira user id and the repository id. Saving a token also asks the
 * permission manager to refresh its cache for that repository and user. The permission manager is
 * looked up from OSGi on first use. cleanup() first deletes rows whose repository no longer has a
 * git manager, then rows whose user no longer exists. Each pass catches any Throwable and only
 * logs it, so a failure in one pass does not stop the other.
 */
package com.alnodex.jira.git.services.gitviewer.management;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.alnodex.jira.git.ao.dao.UserPatDao;
import com.alnodex.jira.git.ao.dao.UserPatView;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.utils.EncryptedString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPatsManagerImpl implements UserPatsManager {
    private final static Logger log = LoggerFactory.getLogger(UserPatsManagerImpl.class);

    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final UserManager userManager;
    private final UserPatDao userPatDao;

    /**
     * Not final and not set by the constructor; filled by getGitRepositoryPermissionManager on
     * first use and reused after that.
     */
    private GitRepositoryPermissionManager gitRepositoryPermissionManager;

    public UserPatsManagerImpl(final MultipleGitRepositoryManager multipleGitRepositoryManager,
                               final UserManager userManager,
                               final UserPatDao userPatDao) {

        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.userManager = userManager;
        this.userPatDao = userPatDao;
    }

    @Override
    public Map<Integer, UserPatView> getPats(final ApplicationUser user) {
        // The DAO takes the user id first and the repository id second, here and in every other
        // call in this class.
        final List<UserPatView> userPats = userPatDao.getPats(user.getId());
        final Map<Integer, UserPatView> res = new HashMap<>();
        // Builds a map of repository id to token view. If two views share a repository id, the one
        // later in the list replaces the earlier one: views for repo 7 and then repo 7 again leave
        // only the second.
        for (UserPatView userPat : userPats) {
            res.put(userPat.getRepoId(), userPat);
        }
        return res;
    }

    @Override
    public int getPatsCount() {
        return userPatDao.getPatsCount();
    }

    @Override
    public UserPatView getPat(final Integer repoId, final ApplicationUser user) {
        return userPatDao.getPat(user.getId(), repoId);
    }

    @Override
    public boolean hasPat(final Integer repoId, final ApplicationUser user) {
        final UserPatView pat = getPat(repoId, user);
        // A stored row that reports itself empty counts as having no token, so both a null row and
        // an empty row give false.
        return pat != null && !pat.isEmpty();
    }

    @Override
    public void setPat(final Integer repoId, final EncryptedString pat, final ApplicationUser user) {
        userPatDao.setPat(user.getId(), repoId, pat);
        // Runs only after the DAO write returns; if the write throws, no cache update is
        // requested.
        getGitRepositoryPermissionManager().requestCacheUpdate(repoId, user);
    }

    @Override
    public void setAwsCredentials(final Integer repoId, final String accessKey, final EncryptedString secretKey, final ApplicationUser user) {
        // Unlike setPat, this does not request a permission cache update.
        userPatDao.setAwsCredentials(user.getId(), repoId, accessKey, secretKey);
    }

    @Override
    public void cleanup() {
        // The repository pass runs first. Rows it deletes are already gone when the user pass
        // reads its distinct user ids, so those ids are not checked again.
        cleanupRepositories();
        cleanupUsers();
    }

    private void cleanupUsers() {
        try {
            log.debug("cleanup users job has started");
            int count = 0;
            // iterate over all users from user_pats DB
            final Set<Long> userIds = userPatDao.getUserIdsDistinct();
            for (Long userId : userIds) {
                // clear PATs of removed user
                if (!userManager.getUserById(userId).isPresent()) {
                    log.debug("  clearing users' PATs for userId={}", userId);
                    userPatDao.removeByUserId(userId);
                    count++;
                }
            }
            log.debug("cleanup users job is finished. Number of repositories processed: {}", count);
        } catch (Throwable ex) {
            log.error("Cleanup users fell. ", ex);
        }
    }

    private void cleanupRepositories() {
        try {
            log.debug("cleanup repositories job has started");
            int count = 0;
            // iterate over all repositories from user_pats DB
            final Set<Integer> repoIds = userPatDao.getRepositoryIdsDistinct();
            for (Integer repoId : repoIds) {
                // clear user's PATs for removed repository
                if (multipleGitRepositoryManager.getGitManager(repoId) == null) {
                    log.debug("  clearing users' PATs for repoId={}", repoId);
                    userPatDao.removeByRepoId(repoId);
                    count++;
                }
            }
            log.debug("cleanup repositories job is finished. Number of repositories processed: {}", count);
        } catch (Throwable ex) {
            log.error("Cleanup repositories fell. ", ex);
        }
    }

    /**
     * Lazily resolves the permission manager from the OSGi container.
     **/
    public GitRepositoryPermissionManager getGitRepositoryPermissionManager() {
        // Resolved on first use instead of in the constructor. A null result is not cached, so the
        // lookup runs again on the next call.
        if(gitRepositoryPermissionManager == null) {
            gitRepositoryPermissionManager = ComponentAccessor.getOSGiComponentInstanceOfType(GitRepositoryPermissionManager.class);
        }
        return gitRepositoryPermissionManager;
    }

}
