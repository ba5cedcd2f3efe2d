/*
 * Holds the progress view of one reindex queue entry. The started and finished flags and both
 * times come from the stored entity at construction. Type, percent, status message and log
 * messages are filled in afterwards through setters and addMessages, and updateFinished merges in
 * further finish times.
 */
package com.alnodex.jira.git.services.async;

import com.alnodex.jira.git.ao.model.ReindexQueueEntity;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReindexingQueueItem {
    private final String entityId;
    private final boolean started;
    private boolean finished;
    private final long startTime;
    private long finishTime;
    private double percent;
    private RepositoryStatus.Type type;

    /**
     * Synchronized wrapper; getMessages hands out this live list, so a caller iterating it must
     * synchronize on the list itself.
     */
    private final List<ReindexLogEntry> messages = Collections.synchronizedList(new ArrayList<>());

    private String statusMessage;

    @Override
    public String toString() {
        return "entityId='" + entityId + '\'';
    }


    public ReindexingQueueItem(ReindexQueueEntity r) {
        entityId = r.getEntityId();
        // A start time of zero or less counts as not started; the same rule applies to the finish
        // time below.
        started = r.getStartTime() > 0;
        startTime = r.getStartTime();
        finished = r.getFinishTime() > 0;
        finishTime = r.getFinishTime();

        percent = 0.0;
    }


    public String getEntityId() {
        return entityId;
    }


    public RepositoryStatus.Type getType() {
        return type;
    }

    public void setType(RepositoryStatus.Type type) {
        this.type = type;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    public List<ReindexLogEntry> getMessages() {
        return messages;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public void updateFinished(long finishTime) {
        // The flag can only go from true to false and the time only grows. Example: an entity
        // finish time of 100 gives finished=true. updateFinished(0) then sets finished=false and
        // keeps 100, and updateFinished(200) leaves finished false but stores 200.
        this.finished &= finishTime > 0;
        if (finishTime > this.finishTime)
            this.finishTime = finishTime;
    }

    public long getDuration() {
        // Plain difference of the stored times; with start 50 and finish 0 this gives -50.
        return finishTime - startTime;
    }


    public void addMessages(List<ReindexLogEntry> messages) {
        this.messages.addAll(messages);
    }
}
