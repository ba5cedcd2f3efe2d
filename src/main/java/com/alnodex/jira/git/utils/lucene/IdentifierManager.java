package com.alnodex.jira.git.utils.lucene;

import java.util.Optional;
import java.util.Set;

/**
 * Maps a repository to its git manager, and a manager to its mapped projects.
 */
public interface IdentifierManager
{
    Optional<Integer> getSingleGitManagerId(Integer repositoryId);

    Set<Long> getMappingProjectsForRepository(Integer managerId);
}
