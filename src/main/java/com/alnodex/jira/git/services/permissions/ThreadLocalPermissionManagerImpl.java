/*
 * Caches, per thread and per user key, the repositories the wrapped GitPluginPermissionManager
 * reports as accessible, so repeated permission lookups within one unit of work hit a map instead
 * of the delegate. Two ThreadLocals hold the shared state: a map from user key to repository
 * collection, and a flag recording that the thread's call stack has already been checked.
 * isolatedCache wraps an action with reset calls on both sides, and destroy also resets. Lookups
 * must run beneath GitThreadCacheDestroyFilter on the stack, otherwise the first lookup on a
 * thread fails.
 */
package com.alnodex.jira.git.services.permissions;

import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.action.GitThreadCacheDestroyFilter;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.exceptions.internal.InternalGitPluginErrorException;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class ThreadLocalPermissionManagerImpl implements ThreadLocalPermissionManager, DisposableBean {

    private static final Logger _log = LoggerFactory.getLogger(ThreadLocalPermissionManagerImpl.class);
    private static final String FILTER_CLASS_NAME = GitThreadCacheDestroyFilter.class.getName();

    /**
     * Marker cached in place of a real result when the delegate reports managers still loading; it
     * is matched by identity (==), so an ordinary empty collection from the delegate is never
     * mistaken for it.
     */
    private static final Collection<SingleGitManager> REPOSITORIES_ARE_LOADING = new ArrayList<>();

    private final ThreadLocal<Map<String, Collection<SingleGitManager>>> ACCESSED_REPOSITORIES_FOR_USER_TO_CLOSE = new ThreadLocal<>();
    private final ThreadLocal<Boolean> isValidated = new ThreadLocal<>();

    private final GitPluginPermissionManager permissionManager;

    public ThreadLocalPermissionManagerImpl(GitPluginPermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /**
     * Resetting both before and after keeps entries cached by earlier work on this thread out of
     * the action, and keeps the action's entries from outliving it, even when the supplier throws.
     */
    public <P> P isolatedCache(Supplier<P> inAction) {
        reset();
        try {
            return GitThreadCacheDestroyFilter.doOnBehalfOfTheFilter(inAction::get);
        } finally {
            reset();
        }
    }

    @Override
    public Collection<SingleGitManager> getAccessedRepositoriesForUser(ApplicationUser user) {
        validateCorrectUsage();

        String userKey = user.getKey();
        // A cached REPOSITORIES_ARE_LOADING marker makes later calls for the same user on this
        // thread rethrow straight away, without asking the delegate again, until reset clears the
        // map.
        Collection<SingleGitManager> cachedRes = getCachedAccessedRepositoriesForUser(userKey);
        if (cachedRes != null) {
            if (cachedRes == REPOSITORIES_ARE_LOADING) {
                throw new GitManagersAreNotLoadedException();
            }
            return cachedRes;
        }

        try {
            cachedRes = permissionManager.getAccessedRepositoriesForUser(user);
        } catch (GitManagersAreNotLoadedException ex) {
            // Caching the marker before rethrowing means one failed load per user per thread: e.g.
            // the first call throws and caches the marker, and the second call throws at the
            // identity check above.
            cacheAccessedRepositoriesForUser(userKey, REPOSITORIES_ARE_LOADING);
            throw ex;
        }

        cacheAccessedRepositoriesForUser(userKey, cachedRes);

        return cachedRes;
    }

    private void validateCorrectUsage() {
        if (isValidated.get() != null) {
            return;
        }

        // The flag is set before the stack scan, so only the first call per thread pays for
        // getStackTrace. If that scan throws, later calls on the same thread still skip the check
        // until reset removes the flag.
        isValidated.set(true); // consequent calls goes in super-cached mode.

        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (FILTER_CLASS_NAME.equals(element.getClassName())) {
                return;
            }
        }

        throw new InternalGitPluginErrorException("Wrong usage of ThreadLocalPermissionManagerImpl. " +
                "Please contact support@vendor.example.");
    }

    private Map<String, Collection<SingleGitManager>> getAccessedRepositoriesForUser() {
        Map<String, Collection<SingleGitManager>> res = ACCESSED_REPOSITORIES_FOR_USER_TO_CLOSE.get();
        if (res == null) {
            // Created lazily on first access; the map is synchronized, but it is reachable only
            // from the owning thread through the ThreadLocal.
            res = Collections.synchronizedMap(new HashMap<>());
            ACCESSED_REPOSITORIES_FOR_USER_TO_CLOSE.set(res);
        }
        return res;
    }

    private void cacheAccessedRepositoriesForUser(String userKey, Collection<SingleGitManager> gitManagers) {
        _log.debug("cacheAccessedRepositoriesForUser");

        Map<String, Collection<SingleGitManager>> managers = getAccessedRepositoriesForUser();

        // The lookup method returns before reaching this put when an entry exists, so a replaced
        // value is logged as unexpected rather than treated as normal.
        Collection<SingleGitManager> duplicateManagers = managers.put(userKey, gitManagers);
        if (null != duplicateManagers) {
            _log.warn("Unexpected GitManager substitution. userid: {}", userKey);
        }
    }

    private Collection<SingleGitManager> getCachedAccessedRepositoriesForUser(String userKey) {

        Map<String, Collection<SingleGitManager>> managers = getAccessedRepositoriesForUser();
        return managers.get(userKey);
    }

    @Override
    public void reset() {
        _log.debug("reset");
        // ThreadLocal.remove clears only the calling thread's values, so destroy here empties the
        // cache of whichever thread runs it.
        ACCESSED_REPOSITORIES_FOR_USER_TO_CLOSE.remove();
        isValidated.remove();
    }

    @Override
    public void destroy() {
        reset();
    }

}
