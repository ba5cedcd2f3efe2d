package com.alnodex.jira.git.services.indexer.revisions;

import com.atlassian.jira.issue.index.IndexException;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.annotation.Nonnull;

public interface RevisionIndexUpdater {

    /**
     * Only the main-node variant can throw URISyntaxException. removeDeleted exists only on the
     * local variant.
     */
    void updateIndexMainNode(@Nonnull String indexerType, @Nonnull SingleGitManager manager, ReindexProgressMonitor monitor, Locale locale, int previousQueuedRepositories, boolean isPartialIndexing) throws IOException, IndexException, URISyntaxException;

    void updateIndexLocally(@Nonnull String indexerType, @Nonnull SingleGitManager manager, ReindexProgressMonitor monitor, Locale locale, int previousQueuedRepositories, boolean isPartialIndexing, boolean removeDeleted) throws IOException, IndexException;

    void remove(Integer repoId) throws IOException, IndexException;

    void removeEntriesByBranch(Integer repoId, String branch) throws IOException, IndexException;

}
