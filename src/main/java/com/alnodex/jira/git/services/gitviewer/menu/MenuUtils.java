/*
 * Keeps the permission manager's list of repositories a user can access for the length of one HTTP
 * request, stored as a request attribute. Repeated menu checks during the same request then share
 * one lookup. When the context has no request, it calls the permission manager on every call and
 * caches nothing.
 */
package com.alnodex.jira.git.services.gitviewer.menu;

import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuUtils {
    /**
     * Request-attribute key. The attribute is not keyed by user, so whichever list is stored first
     * is returned to every later call in the same request.
     */
    private static final String ACCESSED_REPOS_FOR_THE_USER = "com.alnodex.jira.git-menu-repositories";
    private final static Logger log = LoggerFactory.getLogger(MenuUtils.class);

    /**
     * Only static helpers; the private constructor prevents instances.
     */
    private MenuUtils() { }

    public static Collection<SingleGitManager> getAccessedRepositoriesForUserCached(final ApplicationUser user,
                                                                                    final GitPluginPermissionManager permissionManager,
                                                                                    final Map<String, Object> context) {
        if (context.get("request") != null) {
            final HttpServletRequest request = (HttpServletRequest) context.get("request");
            Collection<SingleGitManager> res = (Collection<SingleGitManager>) request.getAttribute(ACCESSED_REPOS_FOR_THE_USER);
            // A null attribute means the list has not been computed yet. If the permission manager
            // itself returns null, the attribute stays null and the lookup runs again on the next
            // call.
            if (res == null) {
                res = permissionManager.getAccessedRepositoriesForUser(user);
                request.setAttribute(ACCESSED_REPOS_FOR_THE_USER, res);
            }
            return res;
        } else {
            // Logged at warn level on every call made without a request; nothing is stored in this
            // case.
            log.warn("MenuUtils is used our of request context. None cache is used. Contact support@vendor.example.");
            return permissionManager.getAccessedRepositoriesForUser(user);
        }
    }
}
