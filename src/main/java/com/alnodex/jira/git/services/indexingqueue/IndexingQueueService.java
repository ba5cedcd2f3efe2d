/*
 * Defines the service behind the git indexing queue view. It lists and counts tasks with filters,
 * and reports the node count, the next scheduled runs and the durations of the last all-repository
 * runs. It also controls the queue by task id: clear it, cancel a task, move a task to the top, or
 * fetch a task's log. Static helpers translate between wire values and internal ones. The five
 * trigger filter strings map to and from ReindexSource, integer operation types map to response
 * names, and millisecond spans become seconds for display.
 */
package com.alnodex.jira.git.services.indexingqueue;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.alnodex.jira.git.exceptions.internal.InternalGitPluginErrorException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.rest.indexingqueue.ViewReindexQueueTask;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.async.ReindexingQueueItem;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

public interface IndexingQueueService {

    /**
     * Filter strings accepted by validateTrigger and produced by transformToTrigger; the two
     * methods map each of these five to one base ReindexSource and back again.
     */
    String TRIGGER_FILTER_MANUAL =  "MANUAL";
    String TRIGGER_FILTER_WEBHOOK =  "WEBHOOK";
    String TRIGGER_FILTER_SCHEDULED =  "SCHEDULED";
    String TRIGGER_FILTER_OBJECT_UPDATE =  "OBJECT_UPDATE";
    String TRIGGER_FILTER_INITIAL_REINDEX =  "INITIAL_REINDEX";

    List<ViewReindexQueueTask> getItems(
            DateTimeFormatter systemTimeFormatter,
            Integer offset,
            Integer limit,
            ReindexQueueManager.Status status,
            ReindexSource trigger,
            Integer operation,
            String node,
            String filter);

    int getItemsCount(
            ReindexQueueManager.Status status,
            ReindexSource trigger,
            Integer operation,
            String node,
            String filter);

    int getProcessingItemsCount();

    int getQueuedItemsCount();

    int getIndexingNodesCount();

    @Nullable
    Date getNextIndexingTime();

    @Nullable
    Date getNextGcTime();

    /**
     * Milliseconds the latest reindex of all repositories took, -1 while it runs or if none ran.
     */
    long getLastReindexAllDuration();

    /**
     * Milliseconds the latest GC of all repositories took, -1 while it runs or if none ran.
     */
    long getLastGcAllDuration();

    void clear();

    boolean cancel(String taskId);

    boolean top(String taskId);

    @Nullable
    ReindexingQueueItem log(String taskId);

    /**
     * Maps 1 to REINDEX, 2 to GIT_GC and 3 to REMOVE_REPOSITORY; null passes through as null and
     * any other number throws an internal error.
     */
    static String toResponseOperationType(Integer operationType) {
        if (operationType == null) return null;
        switch (operationType) {
            case 1:
                return "REINDEX";
            case 2:
                return "GIT_GC";
            case 3:
                return "REMOVE_REPOSITORY";
             default:
                throw new InternalGitPluginErrorException("Internal error. Unknown operation type");
        }
    }

    /** @return null or the matching ReindexSource */
    static ReindexSource validateTrigger(String inTrigger) {
        if (inTrigger == null) return null;
        // Case-sensitive match on the exact constant, e.g. "SCHEDULED" gives PERIODIC_JOB, while
        // "scheduled" or any unlisted string throws a parameter error that names the trigger
        // parameter.
        switch (inTrigger) {
            case TRIGGER_FILTER_MANUAL: return ReindexSource.MANUAL;
            case TRIGGER_FILTER_SCHEDULED: return ReindexSource.PERIODIC_JOB;
            case TRIGGER_FILTER_WEBHOOK: return ReindexSource.WEB_HOOK;
            case TRIGGER_FILTER_OBJECT_UPDATE: return ReindexSource.BRANCH_OPERATION;
            case TRIGGER_FILTER_INITIAL_REINDEX: return ReindexSource.INITIAL_REINDEX;
            default:
                throw new WrongParameterValueException("git.error.parameter.value.not.supported", "trigger");
        }
    }

    static String transformToTrigger(ReindexSource inTrigger) {
        // The source is first reduced to its base trigger, so only the five base values need a
        // case here; a source whose base is none of them throws.
        final ReindexSource baseTrigger = inTrigger.getTrigger();
        switch (baseTrigger) {
            case MANUAL: return TRIGGER_FILTER_MANUAL;
            case PERIODIC_JOB: return TRIGGER_FILTER_SCHEDULED;
            case WEB_HOOK: return TRIGGER_FILTER_WEBHOOK;
            case BRANCH_OPERATION: return TRIGGER_FILTER_OBJECT_UPDATE;
            case INITIAL_REINDEX: return TRIGGER_FILTER_INITIAL_REINDEX;
            default: throw new InternalGitPluginErrorException("Unknown base ReindexSource. Fix it.");
        }
    }

    /** whole seconds, with a minimal value of 1sec */
    static long ceilToSec(long inMSec) {
        // Integer division drops the remainder, so 999 ms gives 1, 1000 gives 1, 1999 gives 1 and
        // 2500 gives 2.
        return inMSec < 1000L ? 1L : inMSec / 1000L;
    }

}
