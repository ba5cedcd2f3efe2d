package com.alnodex.jira.git.services.indexer.revisions;

import com.atlassian.jira.issue.index.IndexException;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.annotation.Nonnull;

public interface RevisionIndexUpdater {

    /**
     * Only the main-node variant can throw URISyntaxException. isReindexOptional exists only on the
     * main-node variant, isMainNode and tagsChanged only on the local variant.
     */
    void updateIndexMainNode(@Nonnull String reindexId, @Nonnull SingleGitManager manager, ReindexProgressMonitor monitor, Locale locale, int operationFlags, boolean isReindexOptional) throws IOException, IndexException, URISyntaxException;

    void updateIndexLocally(@Nonnull String reindexId, @Nonnull SingleGitManager manager, ReindexProgressMonitor monitor, Locale locale, int operationFlags, boolean isMainNode, boolean tagsChanged) throws IOException, IndexException;

    void remove(Integer repoId) throws IOException, IndexException;

    void removeEntriesByBranch(Integer repoId, String branch) throws IOException, IndexException;

}
