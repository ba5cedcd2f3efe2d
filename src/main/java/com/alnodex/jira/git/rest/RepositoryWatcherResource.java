/*
 * Lets the current user start or stop watching one repository with a PUT to /watch. The handler
 * first checks read permission on the repository, then stores the watch flag. The watcher count is
 * read only after that write, so the JSON reply reflects this request. The reply echoes the
 * requested flag rather than reading it back.
 */
package com.alnodex.jira.git.rest;

import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import javax.ws.rs.FormParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * This REST endpoint allows to start/stop watching on repositories.
 */
@Path("/watch")
public class RepositoryWatcherResource {

    /**
     * PROPERTY access makes the two annotated getters, not the private fields, the values that get
     * serialized.
     */
    @XmlAccessorType(XmlAccessType.PROPERTY)
    private static class WatchedResponse {
        private final boolean watched;
        private final int watchersCount;

        public WatchedResponse(boolean watched, int watchersCount) {
            this.watched = watched;
            this.watchersCount = watchersCount;
        }

        @XmlElement
        public boolean isWatched() {
            return watched;
        }

        @XmlElement
        public int getWatchersCount() {
            return watchersCount;
        }
    }
    private final RepositoryWatchManager repositoryWatchManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;

    public RepositoryWatcherResource(RepositoryWatchManager repositoryWatchManager, GitPluginPermissionManager gitPluginPermissionManager) {
        this.repositoryWatchManager = repositoryWatchManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response changeWatched(@FormParam("repoId") int repoId, @FormParam("watched") boolean watched) {
        // This runs before any change, so a caller rejected here leaves the watch state untouched;
        // the permission manager decides how the rejection is reported.
        gitPluginPermissionManager.checkReadPermissions(repoId);
        repositoryWatchManager.watchRepo(repoId, watched);
        // This is read after watchRepo so the count already includes the effect of this call.
        int cnt = repositoryWatchManager.getWatcherCount(repoId);
        final WatchedResponse result = new WatchedResponse(watched, cnt);
        return Response.ok(result).build();
    }
}
