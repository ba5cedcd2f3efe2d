/*
 * Picks the project permission key that counts as git read access: VIEW_DEV_TOOLS if Jira's
 * project permissions include it, otherwise BROWSE_PROJECTS. Loading uses double-checked locking
 * on a static lock with volatile fields. An empty permission list is not treated as loaded, so the
 * lookup repeats on later calls.
 */
package com.alnodex.jira.git.services.permissions;

import com.atlassian.jira.permission.ProjectPermission;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;

import java.util.Collection;

public class ProjectPermissionsCache {

    /**
     * The lock is static, so it is shared by every instance, and it guards only the load.
     */
    private static final Object SYNC = new Object();//SYNC value for multithreaded access

    private final PermissionManager permissionManager;
    private volatile Collection<ProjectPermission> cached;
    private volatile ProjectPermissionKey cachedProjectPermissionKey;

    public ProjectPermissionsCache(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public ProjectPermissionKey getProjectPermissionKey() {
        // The outer check skips locking once loaded. The inner check stops a thread that waited
        // for the lock from repeating a load another thread finished.
        if (null == cached || cached.isEmpty()) {
            synchronized (SYNC) {
                if (null == cached || cached.isEmpty()) {
                    Collection<ProjectPermission> loaded = permissionManager.getAllProjectPermissions();
                    if (loaded.isEmpty()) {//if the cache is empty - then Permissions are still not loaded: need to ask for them again at the next time check
                        cached = loaded;
                        // While the list is empty, VIEW_DEV_TOOLS is returned as the answer for
                        // now.
                        return cachedProjectPermissionKey = ProjectPermissions.VIEW_DEV_TOOLS;
                    } else {
                        cachedProjectPermissionKey = ProjectPermissions.BROWSE_PROJECTS;
                        for (ProjectPermission projectPermission : loaded) {
                            if (projectPermission.getProjectPermissionKey().equals(ProjectPermissions.VIEW_DEV_TOOLS)) {
                                cachedProjectPermissionKey = ProjectPermissions.VIEW_DEV_TOOLS;
                                break;
                            }
                        }
                        // The non-empty collection is published after the key is set. A thread
                        // that sees it on the fast path therefore also sees the key written before
                        // it.
                        cached = loaded;
                        return cachedProjectPermissionKey;
                    }
                }
            }
        }
        return cachedProjectPermissionKey;
    }
}
