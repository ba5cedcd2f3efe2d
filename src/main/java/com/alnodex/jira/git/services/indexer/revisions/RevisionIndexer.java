/*
 * Contract for a service that runs index updates for a repository, optionally asynchronously, and
 * removes a repository's entries. It also reports progress, start date, running state and the ids
 * of queued repositories.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.alnodex.jira.git.services.gitmanager.SingleGitManager;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;

public interface RevisionIndexer {
    Double getProgress();

    ReindexProgressMonitor getProgressMonitor();

    public Date getStartDate();
    
    boolean isRunning();

    void destroy();

    String removeEntries(Integer repoId);

    String updateIndex(String reindexId, @Nonnull SingleGitManager manager, Locale locale, int operationFlags, boolean isMainNode, boolean tagsChanged, boolean async);

    Collection<Integer> getQueuedRepositories();
}
