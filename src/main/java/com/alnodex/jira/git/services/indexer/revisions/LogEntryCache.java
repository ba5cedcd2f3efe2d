/*
 * Looks up JGit commits by cache key, and can remove a single entry or reset everything.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import java.util.Optional;

import org.eclipse.jgit.revwalk.RevCommit;

public interface LogEntryCache {

    Optional<RevCommit> get(LogEntryCacheImpl.LogEntryCacheKey key);

    void remove(LogEntryCacheImpl.LogEntryCacheKey key);

    void reset();

}
