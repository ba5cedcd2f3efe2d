/*
 * Extends the global settings payload with indexing figures: thread and node counts, the next
 * indexing and GC run times as text, and the last run duration of each job in seconds.
 * IndexingQueueResource fills it through the setters for the task listing. Unknown JSON properties
 * are ignored when it is read.
 */
package com.alnodex.jira.git.rest.indexingqueue;

import com.alnodex.jira.git.rest.settings.GlobalSettings;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IndexingGlobalSettings extends GlobalSettings {

    private int indexingThreads;

    /**
     * Serialized under the JSON name indexingNodes instead of the field name, so clients must send
     * and read indexingNodes.
     */
    @JsonProperty("indexingNodes")
    private int indexingNodesCount;

    /**
     * These four fields have package access. The resource sets the times as strings already
     * formatted for the logged-in user, or null when no run is scheduled.
     */
    String nextGCTime;
    String nextIndexingTime;
    /**
     * Durations are whole seconds rounded up from milliseconds. A -1 from the service is passed
     * through unchanged.
     */
    long reindexJobLastDurationInSec;
    long gcAndRevisionValidationJobLastDurationInSec;

    public int getIndexingThreads() {
        return indexingThreads;
    }

    public void setIndexingThreads(int indexingThreads) {
        this.indexingThreads = indexingThreads;
    }

    public int getIndexingNodesCount() {
        return indexingNodesCount;
    }

    public void setIndexingNodesCount(int indexingNodesCount) {
        this.indexingNodesCount = indexingNodesCount;
    }

    public String getNextIndexingTime() {
        return nextIndexingTime;
    }

    public void setNextIndexingTime(String nextIndexingTime) {
        this.nextIndexingTime = nextIndexingTime;
    }

    public String getNextGCTime() {
        return nextGCTime;
    }

    public void setNextGCTime(String nextGCTime) {
        this.nextGCTime = nextGCTime;
    }

    public long getReindexJobLastDurationInSec() {
        return reindexJobLastDurationInSec;
    }

    public void setReindexJobLastDurationInSec(long reindexJobLastDurationInSec) {
        this.reindexJobLastDurationInSec = reindexJobLastDurationInSec;
    }

    public long getGcAndRevisionValidationJobLastDurationInSec() {
        return gcAndRevisionValidationJobLastDurationInSec;
    }

    public void setGcAndRevisionValidationJobLastDurationInSec(long gcAndRevisionValidationJobLastDurationInSec) {
        this.gcAndRevisionValidationJobLastDurationInSec = gcAndRevisionValidationJobLastDurationInSec;
    }
}
