/*
 * Exposes the indexing queue over REST under /indexing. Clients can list tasks with paging and
 * filters, clear the queue, cancel a task or move it to the top, and read a task's log. Every
 * endpoint first checks admin access and throws AccessDeniedException if it is missing, then
 * checks its required parameters. The listing turns query strings into typed filters with the
 * static validators. It then asks IndexingQueueService for the page, the filtered total and the
 * queue counts, and attaches a settings snapshot built by makeGlobalSettings.
 */
package com.alnodex.jira.git.rest.indexingqueue;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.rest.DefaultRestResponse;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexLogEntry;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.async.ReindexingQueueItem;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexingqueue.IndexingQueueService;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * Resource providing indexing queue information.
 */
@Path("/indexing")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON})
public class IndexingQueueResource {

    // Accepted values of the operationType query parameter. Each maps to a numeric code in
    // validateOperationType.
    public static final String GIT_GC_STR           = "GIT_GC";
    public static final String REINDEX_STR          = "REINDEX";
    public static final String REMOVE_REPOSITORY_STR = "REMOVE_REPOSITORY";

    // Pattern for log timestamps, down to milliseconds, applied in the requesting user's time
    // zone.
    public static final String LOGS_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private final GitPluginPermissionManager permissionManager;
    private final IndexingQueueService indexingQueueService;
    private final GlobalSettingsManager globalSettingsManager;
    private final DateTimeFormatter dateTimeFormatter;
    private final TimeZoneManager timeZoneManager;
    private final I18nHelper i18nHelper;

    public IndexingQueueResource(GitPluginPermissionManager permissionManager,
                                 IndexingQueueService indexingQueueService,
                                 GlobalSettingsManager globalSettingsManager,
                                 DateTimeFormatter dateTimeFormatter,
                                 TimeZoneManager timeZoneManager,
                                 I18nHelper i18nHelper) {
        this.permissionManager = permissionManager;
        this.indexingQueueService = indexingQueueService;
        this.globalSettingsManager = globalSettingsManager;
        this.dateTimeFormatter = dateTimeFormatter;
        this.timeZoneManager = timeZoneManager;
        this.i18nHelper = i18nHelper;
    }

    @Path("/tasks")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public TasksListResponse getTasks(@QueryParam("offset") Integer offset,
                               @QueryParam("limit") Integer limit,
                               @QueryParam("status") String inStatus,
                               @QueryParam("trigger") String inTrigger,
                               @QueryParam("operationType") String inOperationType,
                               @QueryParam("node") String inNode,
                               @QueryParam("filter") String filter) {
        if (!permissionManager.hasAdminAccess()) throw new AccessDeniedException();

        // Only limit is required. A null offset is treated as 0 both in the hasMore check and in
        // the response.
        if (limit == null) throw new MissingRequiredParameterException("limit");

        // Each filter becomes null when absent, which means no filtering on that field. An
        // unsupported value throws before any data is read.
        ReindexSource trigger = IndexingQueueService.validateTrigger(inTrigger);
        ReindexQueueManager.Status status = validateStatus(inStatus);
        Integer operation = validateOperationType(inOperationType);
        // One formatter, tied to the logged-in user and using ISO 8601 date-time style, is used
        // for both the task times and the next run times, so all times in the response share one
        // format.
        DateTimeFormatter systemTimeFormatter = dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.ISO_8601_DATE_TIME);
        List<ViewReindexQueueTask> tasks = indexingQueueService.getItems(systemTimeFormatter, offset, limit, status, trigger, operation, inNode, filter);
        // The count uses the same filters as the page but no offset or limit, so it gives the
        // total across all pages.
        int tasksTotalNumber = indexingQueueService.getItemsCount(status, trigger, operation, inNode, filter);
        // More pages exist when the rows seen so far fall short of the total. For example, offset
        // 20 with 10 tasks returned and a total of 35 gives 30 < 35, so hasMore is true.
        boolean hasMore = ((offset != null) ? offset : 0) + tasks.size() < tasksTotalNumber;

        // These two counts take no filter arguments, so they describe the whole queue and not only
        // the filtered page.
        int processingItems = indexingQueueService.getProcessingItemsCount();
        int queuedItems = indexingQueueService.getQueuedItemsCount();

        Date nextIndexingTime = indexingQueueService.getNextIndexingTime();
        Date nextGcTime = indexingQueueService.getNextGcTime();

        long reindexAllLastDurationInMSec = indexingQueueService.getLastReindexAllDuration();
        long gcLastDurationInMSec = indexingQueueService.getLastGcAllDuration();

        // The thread count argument is the constant 1. The node count comes from the service.
        IndexingGlobalSettings globalSettings = makeGlobalSettings(globalSettingsManager,
                indexingQueueService.getIndexingNodesCount(),
                1,
                (nextIndexingTime != null) ? systemTimeFormatter.format(nextIndexingTime) : null,
                (nextGcTime != null) ? systemTimeFormatter.format(nextGcTime) : null,
                (reindexAllLastDurationInMSec == -1) ? -1 : IndexingQueueService.ceilToSec(reindexAllLastDurationInMSec),
                (gcLastDurationInMSec == -1) ? -1 : IndexingQueueService.ceilToSec(gcLastDurationInMSec));

        return new TasksListResponse(true, tasksTotalNumber, (offset == null) ? 0 : offset, limit, tasks, hasMore,
                processingItems, queuedItems, globalSettings);
    }

    // Copies the scheduling settings (interval, cron and schedule type for both jobs) from
    // GlobalSettingsManager, then adds the indexing figures passed in. The caller supplies times
    // already formatted and durations already in seconds.
    public IndexingGlobalSettings makeGlobalSettings(GlobalSettingsManager globalSettingsManager,
                                                      int indexingNodesCount,
                                                      int indexingThreadsCount,
                                                      String nextIndexingTime,
                                                      String nextGcTime,
                                                      long reindexAllLastDuration,
                                                      long gcLastDuration) {
        IndexingGlobalSettings generalSettings = new IndexingGlobalSettings();

        generalSettings.setReindexJobRunIntervalInMins(globalSettingsManager.getReindexJobRunInterval());
        generalSettings.setReindexJobRunCron(globalSettingsManager.getReindexJobRunCron());
        generalSettings.setReindexJobRunScheduleType(globalSettingsManager.getReindexJobRunScheduleType());
        generalSettings.setGcAndRevisionValidationJobRunIntervalInMins(globalSettingsManager.getGcAndRevisionValidationJobRunInterval());
        generalSettings.setGcAndRevisionValidationJobRunCron(globalSettingsManager.getGcAndRevisionValidationJobRunCron());
        generalSettings.setGcAndRevisionValidationJobRunScheduleType(globalSettingsManager.getGcAndRevisionValidationJobRunScheduleType());

        // The project and status id lists are set to null so that this settings snapshot carries
        // only scheduling and indexing data.
        generalSettings.setCodeReviewProjectsIds(null);
        generalSettings.setCommitsProjectsIds(null);
        generalSettings.setRollupProjectsIds(null);

        generalSettings.setCodeReviewNeedsIssueStatusesIds(null);

        generalSettings.setIndexingNodesCount(indexingNodesCount);
        generalSettings.setIndexingThreads(indexingThreadsCount);
        generalSettings.setNextIndexingTime(nextIndexingTime);
        generalSettings.setNextGCTime(nextGcTime);

        generalSettings.setReindexJobLastDurationInSec(reindexAllLastDuration);
        generalSettings.setGcAndRevisionValidationJobLastDurationInSec(gcLastDuration);

        return generalSettings;
    }

    // Maps REINDEX to 1, GIT_GC to 2 and REMOVE_REPOSITORY to 3. Null means no filter. Any other
    // string throws WrongParameterValueException for operationType, and this includes an empty
    // string, which, unlike the status check, is not treated as absent.
    public static Integer validateOperationType(String operation) {
        if (operation == null) return null;

        switch (operation) {
            case REINDEX_STR:
                return 1;
            case GIT_GC_STR:
                return 2;
            case REMOVE_REPOSITORY_STR:
                return 3;
            default:
                throw new WrongParameterValueException("git.error.parameter.value.not.supported", "operationType");
        }
    }

    // A null, empty or whitespace-only value means no filter. Otherwise the text must match an
    // enum constant name exactly, case included. A mismatch becomes WrongParameterValueException
    // for status instead of an IllegalArgumentException.
    public static ReindexQueueManager.Status validateStatus(String inStatus) {
        if(StringUtils.isBlank(inStatus)) return null;

        try {
            return ReindexQueueManager.Status.valueOf(inStatus);
        }
        catch (IllegalArgumentException ex) {
            throw new WrongParameterValueException("git.error.parameter.value.not.supported", "status");
        }
    }

    @Path("/tasks/clear")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public DefaultRestResponse clear() {
        if (!permissionManager.hasAdminAccess()) throw new AccessDeniedException();

        // Delegates the whole clear to the service. The response is a default response with no
        // result data.
        indexingQueueService.clear();

        return new DefaultRestResponse();
    }

    @Path("/tasks/{taskId}/cancel")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response cancel(@PathParam("taskId") String taskId) {
        if (!permissionManager.hasAdminAccess()) throw new AccessDeniedException();

        if (StringUtils.isBlank(taskId)) throw new MissingRequiredParameterException("taskId");

        // The service reports whether the cancel took place. False becomes HTTP 400 with localized
        // title and advice texts, and true becomes HTTP 200 with a default body.
        boolean wasPerformed = indexingQueueService.cancel(taskId);
        return wasPerformed ?
                Response.ok(new DefaultRestResponse()).build() :
                Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(
                            new CancelIndexingQueueTaskErrorResponse(
                                    i18nHelper.getText("bbb.gp.indexing.queue.cancel.task.error"),
                                    i18nHelper.getText("bbb.gp.indexing.queue.cancel.task.error.advice")
                            )
                    )
                    .build();
    }

    @Path("/tasks/{taskId}/top")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public DefaultRestResponse top(@PathParam("taskId") String taskId) {
        if (!permissionManager.hasAdminAccess()) throw new AccessDeniedException();

        if (StringUtils.isBlank(taskId)) throw new MissingRequiredParameterException("taskId");

        // The outcome goes only into the success flag of the body. The HTTP status is the same
        // whether or not the move succeeded.
        boolean isSuccessful = indexingQueueService.top(taskId);

        final DefaultRestResponse res = new DefaultRestResponse();
        res.setSuccess(isSuccessful);
        return res;
    }

    @Path("/tasks/{taskId}/log")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public DefaultRestResponse log(@PathParam("taskId") String taskId) {
        if (!permissionManager.hasAdminAccess()) throw new AccessDeniedException();

        if (StringUtils.isBlank(taskId)) throw new MissingRequiredParameterException("taskId");

        // The service returns the queue item for the id, or null when there is none. Null is
        // reported as a wrong taskId.
        ReindexingQueueItem reindexingQueueItem = indexingQueueService.log(taskId);
        if ( reindexingQueueItem == null ) {
            throw new WrongParameterValueException("taskId");
        }

        List<ReindexLogEntry> messages = reindexingQueueItem.getMessages();

        // Log times are shown in the current user's time zone.
        final TimeZone timeZoneforUser = timeZoneManager.getTimeZoneforUser(permissionManager.getCurrentUser());
        // A new SimpleDateFormat is built on each request because instances are not thread-safe
        // and must not be shared between requests.
        final DateFormat userDateTimeTextFormatter = new SimpleDateFormat(LOGS_DATETIME_FORMAT);
        userDateTimeTextFormatter.setTimeZone(timeZoneforUser);

        // Each log entry is wrapped together with its formatted insertion time, and the original
        // order is kept.
        return new ReindexQueueLogs(
                messages.stream()
                        .map(e -> new ReindexQueueLogs.IndexingQueueLogEntry(e, userDateTimeTextFormatter))
                        .collect(Collectors.toList())
        );
    }

}
