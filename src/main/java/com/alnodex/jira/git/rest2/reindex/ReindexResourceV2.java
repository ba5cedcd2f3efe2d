/*
 * Serves the /reindex REST path: a POST queues a manual reindex and returns its task id, and a GET
 * reports that task's progress. Both paths run the same permission check on the repo id first. The
 * id returned by startReindex is the threadId that getReindexStatus later looks up in the shared
 * ReindexQueueManager.
 */
package com.alnodex.jira.git.rest2.reindex;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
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
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST endpoint for reindexing repository data.
 */
@Path("/reindex")
public class ReindexResourceV2 {

	/**
	 * The repository manager is used only to confirm that a given repo id exists, and the license
	 * manager only to decide whether anything is queued.
	 */
	private final MultipleGitRepositoryManager manager;
	private final PluginLicenseManager licenseManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final ReindexQueueManager reindexQueueManager;
    private final I18nHelper i18nHelper;

    public ReindexResourceV2(MultipleGitRepositoryManager manager, PluginLicenseManager licenseManager,
			GitPluginPermissionManager gitPluginPermissionManager, ReindexQueueManager reindexQueueManager,
			I18nHelper i18nHelper) {
		this.manager = manager;
		this.licenseManager = licenseManager;
		this.gitPluginPermissionManager = gitPluginPermissionManager;
		this.reindexQueueManager = reindexQueueManager;
		this.i18nHelper = i18nHelper;
	}

	/**
	 * The JSON body becomes a ReindexRequestV2, and the queued task id is wrapped in an
	 * IndexStatusResponse; when unlicensed, that id is the empty string.
	 */
	@POST @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    public Response start(ReindexRequestV2 reindexRequest) {
        String threadId = startReindex(reindexRequest.getRepoId(), reindexRequest.getPriority());
        IndexStatusResponse indexStatus = new IndexStatusResponse(threadId);
        return Response.ok(indexStatus).build();
    }

    /**
     * Uses the same default priority of 24 that startReindex applies to a null priority.
     */
    public String startReindex(Integer repoId) {
        return startReindex(repoId, 24);
    }

    public String startReindex(Integer repoId, Integer priority){
        // A null priority is allowed and defaulted below, but zero or a negative value is
        // rejected, so priority 0 raises WrongParameterValueException naming "priority".
        if (priority!=null && priority <=0)
            throw new WrongParameterValueException("git.error.parameter.value.not.supported", "priority");

        // This runs before the existence check, so a caller without reindex access gets
        // AccessDeniedException even for an unknown repo id; a null repoId is passed through as
        // is.
        if (!gitPluginPermissionManager.hasAccessToReindex(repoId))
            throw new AccessDeniedException();

        // A null repoId skips this lookup and is queued as 0 below.
        if (repoId!=null && manager.getGitManager(repoId)==null)
            throw new NoSuchRepoException(repoId);

        if (LicensingUtils.isLicensed(licenseManager)){
            // For a body of {"repoId": 5}, this queues repo 5 with source MANUAL and priority 24,
            // and the queue manager's returned string becomes the task id.
            return reindexQueueManager.putToQueueReindex(repoId==null?0:repoId, ReindexSource.MANUAL, priority==null? 24 : priority);
        }
        // No license means nothing is queued and callers receive an empty id.
        return "";
    }

    /**
     * The query parameter is named threadId to match the id that the POST response carries.
     */
    @GET @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    public Response getStatus(@QueryParam(value = "repoId") Integer repoId,
                              @QueryParam(value = "threadId") String taskId)
    {
        return Response.ok(getReindexStatus(repoId, taskId)).build();
    }

    /**
     * Passes a null repoId, so the permission check runs on null.
     */
    public IndexStatusResponse getReindexStatus(String taskId) throws GitPluginException {
        return getReindexStatus(null, taskId);
    }

    /**
     * The repoId only feeds the permission check; the queue item is found by taskId alone.
     */
    public IndexStatusResponse getReindexStatus(Integer repoId, String taskId) throws GitPluginException
    {
        if (taskId == null)
            throw new MissingRequiredParameterException("threadId");

        if (!gitPluginPermissionManager.hasAccessToReindex(repoId))
            throw new AccessDeniedException();

        IndexStatusResponse indexStatus = new IndexStatusResponse(taskId);

        ReindexingQueueItem reindexingQueueItem = reindexQueueManager.getReindexQueueItem(taskId);
        if (reindexingQueueItem != null)
        {
            indexStatus.setMessages(reindexingQueueItem.getMessages());
            indexStatus.setCompletionPercentage(reindexingQueueItem.getPercent());
            indexStatus.setFinished(reindexingQueueItem.isFinished());
            // An item that is queued but not yet started keeps its own messages and gets a
            // localized busy entry appended.
            if (!reindexingQueueItem.isStarted())
                indexStatus.getMessages().add(new ReindexLogEntry(i18nHelper.getText("git.repository.indexing.busy")));
        }
        else
        {
            // An unknown task id still yields a response, at 0 percent, unfinished, with a single
            // localized not-found message.
            indexStatus.setCompletionPercentage(0.0);
            indexStatus.setFinished(false);
            indexStatus.setMessages(Collections.singletonList(new ReindexLogEntry(i18nHelper.getText("git.repository.indexing.not.found"))));
        }

        return indexStatus;
    }
}
