/*
 * Declares removal of a repository's index entries, either all of them or only one branch's.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.atlassian.jira.issue.index.IndexException;

import java.io.IOException;

public interface IndexManager {
    void remove(Integer repoId) throws IOException, IndexException;

    void removeEntriesByBranch(Integer repoId, String branchName) throws IOException, IndexException;
}
