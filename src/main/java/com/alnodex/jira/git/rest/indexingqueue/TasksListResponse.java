/*
 * Carries one page of queue tasks together with whole-queue counts of processing and queued items
 * and the indexing settings snapshot. Paging data goes to PaginatedResponse with the items
 * published under the name "tasks". The extra fields are final and read only through their
 * getters.
 */
package com.alnodex.jira.git.rest.indexingqueue;

import com.alnodex.jira.git.rest.PaginatedResponse;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Collections;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class TasksListResponse extends PaginatedResponse<ViewReindexQueueTask> {

    private final int processingItems;
    private final int queuedItems;
    private final IndexingGlobalSettings generalSettings;

    @VisibleForTesting
    public TasksListResponse() {
        // Builds an empty, successful page with all counts at zero. Settings are null, so NON_NULL
        // serialization omits them.
        this(true, 0, 0, 0, Collections.emptyList(), false, 0, 0, null);
    }

    public TasksListResponse(Boolean success,
                             Integer total,
                             Integer offset,
                             Integer limit,
                             Collection<ViewReindexQueueTask> items,
                             Boolean hasMore,
                             int processingItems,
                             int queuedItems,
                             IndexingGlobalSettings generalSettings) {
        super(success, total, offset, limit, "tasks", items, hasMore, null);
        this.processingItems = processingItems;
        this.queuedItems = queuedItems;
        this.generalSettings = generalSettings;
    }

    public int getProcessingItems() {
        return processingItems;
    }

    public int getQueuedItems() {
        return queuedItems;
    }

    public IndexingGlobalSettings getGeneralSettings() {
        return generalSettings;
    }
}
