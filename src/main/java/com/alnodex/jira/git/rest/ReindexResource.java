/*
 * REST endpoints under /index start repository reindexing, report a task's progress, and let
 * admins reset the index of one or all repositories. Each start or reset call puts a task on
 * ReindexQueueManager and returns an IndexStatusResponse carrying the task id. The client then
 * polls restGetStatus with that id. startReindex and getStatus are public so they can also be
 * called without going through HTTP.
 */
package com.alnodex.jira.git.rest;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.exceptions.repository.NoSuchRepoException;
import com.alnodex.jira.git.jiraservices.licensing.LicensingUtils;
import com.alnodex.jira.git.rest.publicmodels.IndexStatusResponse;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexLogEntry;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.async.ReindexingQueueItem;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.util.Collections;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/index")
public class ReindexResource {

    private final MultipleGitRepositoryManager manager;
    private final PluginLicenseManager licenseManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final ReindexQueueManager reindexQueueManager;
    private final I18nHelper i18nHelper;

    public ReindexResource(MultipleGitRepositoryManager manager,
            PluginLicenseManager licenseManager,
            GitPluginPermissionManager gitPluginPermissionManager,
            ReindexQueueManager reindexQueueManager,
            I18nHelper i18nHelper) {
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.manager = manager;
        this.licenseManager = licenseManager;
        this.reindexQueueManager = reindexQueueManager;
        this.i18nHelper = i18nHelper;
    }

    /**
     * Form-based entry point for a manual reindex; it returns only the task id, which may be empty
     * when nothing was queued.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Deprecated
    public Response restStartReindex(@FormParam("repoId") Integer repoId) {

        String threadId = startReindex(repoId);

        IndexStatusResponse indexStatus = new IndexStatusResponse(threadId);

        return Response.ok(indexStatus).build();
    }

    /**
     * The permission check runs before anything else. A null repoId means all repositories and is
     * queued as 0, so the existence check applies only when an id is given. Without a valid
     * license nothing is queued and "" is returned.
     */
    public String startReindex(Integer repoId) {
        if (!gitPluginPermissionManager.hasAccessToReindex(repoId)){
            throw new AccessDeniedException();
        }
        if (repoId != null && null == manager.getGitManager(repoId)) {
            throw new NoSuchRepoException(repoId);
        }
        return LicensingUtils.isLicensed(licenseManager) ? reindexQueueManager.putToQueueReindex(
                null == repoId ? 0 : repoId,
                ReindexSource.MANUAL,
                24
        ) : "";
    }

    @GET
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response restGetStatus(@QueryParam("repoId") Integer repoId, @QueryParam("threadId") String taskId) {
        IndexStatusResponse indexStatus = getStatus(repoId, taskId);
        return Response.ok(indexStatus).build();
    }

    /**
     * threadId is required and is checked before permissions, so a missing id is reported as a
     * missing parameter even for users without reindex access.
     */
    public IndexStatusResponse getStatus(Integer repoId, String taskId) throws GitPluginException {
        if (null == taskId) {
            throw new MissingRequiredParameterException("threadId");
        }
        if (!gitPluginPermissionManager.hasAccessToReindex(repoId)){
            throw new AccessDeniedException();
        }

        IndexStatusResponse indexStatus = new IndexStatusResponse(taskId);
        ReindexingQueueItem reindexingQueueItem = reindexQueueManager.getReindexQueueItem(taskId);
        if (reindexingQueueItem != null) {
            indexStatus.setMessages(reindexingQueueItem.getMessages());
            indexStatus.setCompletionPercentage(reindexingQueueItem.getPercent());
            indexStatus.setFinished(reindexingQueueItem.isFinished());

            // A queued task that has not started yet gets an extra "busy" message added to the
            // list it reports.
            if (!reindexingQueueItem.isStarted()) {
                indexStatus.getMessages().add(new ReindexLogEntry(i18nHelper.getText("git.repository.indexing.busy")));
            }
        } else {
            // An unknown task id still yields a normal response: 0%, not finished, and a single
            // "not found" message.
            indexStatus.setCompletionPercentage(0.0);
            indexStatus.setFinished(false);
            indexStatus.setMessages(Collections.singletonList(new ReindexLogEntry(i18nHelper.getText("git.repository.indexing.not.found"))));
        }

        return indexStatus;
    }

    /**
     * Admin-only reset of one repository; the id is required and must name an existing repository
     * before the task is queued.
     */
    @Path("/reset/{id}")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resetIndex(@PathParam("id") Integer repoId) {
        if (!gitPluginPermissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }
        if (null == repoId) {
            throw new MissingRequiredParameterException("repoId");
        }
        if (null == manager.getGitManager(repoId)) {
            throw new NoSuchRepoException(repoId);
        }

        String threadId = reindexQueueManager.putToQueueReindex(
                repoId,
                1,
                ReindexSource.ON_RESET_REPOSITORY,
                24
        );
        IndexStatusResponse indexStatus = new IndexStatusResponse(threadId);
        return Response.ok(indexStatus).build();
    }

    /**
     * Under JAX-RS matching rules the literal "all" segment takes precedence over the {id}
     * template on resetIndex. The reset is refused while repositories are still loading, and 0 is
     * passed to cover every repository.
     */
    @Path("/reset/all")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resetIndexAll() {
        if (!gitPluginPermissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }
        if (manager.areRepositoriesLoading()) {
            throw new GitManagersAreNotLoadedException();
        }

        String threadId = reindexQueueManager.putToQueueReindex(
                0,
                1,
                ReindexSource.ON_RESET_REPOSITORY,
                24
        );
        IndexStatusResponse indexStatus = new IndexStatusResponse(threadId);
        return Response.ok(indexStatus).build();
    }
}
