/*
 * Implements JGit's ProgressMonitor by recording reindex progress as ProgressEntry objects in
 * insertion order, one per task begun plus one per error. beginTask makes a new entry current, and
 * update and endTask change only that current entry. Errors are appended without changing the
 * current entry. Readers get copies, and the monitor also tracks the repository being indexed and
 * a finished flag.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.lib.ProgressMonitor;

public class ReindexProgressMonitor implements ProgressMonitor {

    public static final int NONE_REPO_ID = 0;

    /**
     * Synchronized so entries can be added while readers copy them; toArray on this wrapper runs
     * under its lock.
     */
    private final Set<ProgressEntry> messages = Collections.synchronizedSet(new LinkedHashSet<ProgressEntry>());
    private boolean finished;
    private final Date startDate;
    private int currentTaskUnits;
    /**
     * A placeholder that is never added to messages, so updates made before the first beginTask
     * are not listed.
     */
    private ProgressEntry currentTaskEntry = new ProgressEntry("init",0.0);
    
    private Integer currentIndexingRepoId = NONE_REPO_ID;

    public ReindexProgressMonitor() {
        this.startDate = new Date();
    }

    public int getTasksCount() {
        return messages.size();
    }

    public Map<String, Double> getMessages() {
        Map<String,Double> result = new LinkedHashMap<>();
        // Keyed by message, so two tasks with the same name share one key: it keeps the first
        // position and holds the later percentage.
        for (ProgressEntry entry : messages.toArray(new ProgressEntry[0])) {
            result.put(entry.getMessage(), entry.getPrcntDouble());
        }
        return Collections.unmodifiableMap(result);
    }
    
    public Set<ProgressEntry> getEntries() {
        return new LinkedHashSet<>(Arrays.asList(messages.toArray(new ProgressEntry[0])));
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
        // Resets the repository id to NONE_REPO_ID whether the flag is being set or cleared.
        this.currentIndexingRepoId = NONE_REPO_ID;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    /**
     * @return percent of the last task
     */
    // some locial duplication with function that increases `prcnt`
    // but that function defines `prcnt` using values `completed` and `currentTaskUnits`
    // and other field
    public Double getPcntForLastStage() {
        ProgressEntry [] copy = messages.toArray(new ProgressEntry[0]);
        // Returns the most recently added entry's percentage, which may come from an error entry,
        // or 0.0 when nothing has been recorded.
        return (copy.length > 0)?copy[copy.length - 1].getPrcntDouble():0.0;
    }

    @Override
    public void start(int totalTasks) {
    }

    @Override
    public void beginTask(String taskName, int maxUnits) {
        this.currentTaskUnits = maxUnits;
        ProgressEntry progressEntry = new ProgressEntry(taskName,0.0);
        currentTaskEntry = progressEntry;
        messages.add(progressEntry);
    }

    @Override
    public void update(int completed) {
        ProgressEntry progressEntry = getCurrentProgressEntry();
        Integer cnt = progressEntry.getPrcntInteger();
        // prcntInteger holds the running count of completed units: with maxUnits 200, updates of
        // 50 and 30 give 80 units and 40.0 percent; with maxUnits 0 the percentage is 0.0.
        cnt += completed;
        progressEntry.setPrcntInteger(cnt);
        Double pcnt = (currentTaskUnits != 0)? (cnt*100. / currentTaskUnits):0.;
        progressEntry.setPrcntDouble(pcnt);
    }

    public void update(Double prcnt) {
        ProgressEntry progressEntry = getCurrentProgressEntry();
        progressEntry.setPrcntDouble(prcnt);
    }

    @Override
    public void endTask() {
        ProgressEntry progressEntry = getCurrentProgressEntry();
        // Only the percentage is forced to 100; the unit count stays where the updates left it.
        progressEntry.setPrcntDouble(100.);
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    public ProgressEntry getCurrentProgressEntry() {
        return this.currentTaskEntry;
    }
    
    public void addError(String error) {
        addError(error, null, false);
    }
    
    public void addError(Throwable ex) {
        // Falls back to toString when the exception has no message, and marks the entry as a
        // validation error as addValidationError does; addError(String) does not.
        addError((ex.getMessage() == null)?ex.toString():ex.getMessage(), ex, true);
    }
    
    public void addValidationError(String error) {
        addError(error, null, true);
    }
    
    public Integer getCurrentIndexingRepoId() {
        return currentIndexingRepoId;
    }
    
    public void setCurrentIndexingRepoId(Integer currentIndexingRepoId) {
        this.currentIndexingRepoId = currentIndexingRepoId;
    }

    private void addError(String error, Throwable ex, boolean isValidationError) {
        if (StringUtils.isEmpty(error)) {
            // Null or empty text becomes "Unknown error". The new entry is appended but does not
            // become the current task entry.
            error = "Unknown error";
        }
        ProgressEntry progressEntry = new ProgressEntry(error);
        progressEntry.setError(true);
        progressEntry.setValidationError(isValidationError);
        progressEntry.setException(ex);
        messages.add(progressEntry);
    }
}
