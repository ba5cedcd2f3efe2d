/*
 * Filters revisions in place by the limit-git-data rule, dropping each revision whose repository
 * is neither global nor mapped to one of the given projects.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.atlassian.jira.project.ProjectManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RevisionFilter<T extends Revision> extends RevisionFilterBase {

    public RevisionFilter(MultipleGitRepositoryManager multipleGitRepositoryManager, ProjectManager projectManager) {
        super(multipleGitRepositoryManager, projectManager);
    }

    public List<T> filterByLimitGitDataSetting(Collection<String> projectKeys, List<T> logEntries) {
        if (logEntries.isEmpty()) {
            return logEntries;
        }
        // One cache for the whole loop, so each repository's project mapping is looked up once per
        // call.
        Map<Integer,Set<String>> projectMappingsPerRepo = new HashMap<>();
        Iterator<T> logEntriesIterator = logEntries.iterator();
        while (logEntriesIterator.hasNext()) {
            T logEntry = logEntriesIterator.next();
            SingleGitManager manager = multipleGitRepositoryManager.getSingleGitManager(logEntry.getRepositoryId());
            if (shouldBeSuppressedByLimitGitDataSetting(projectKeys, manager, projectMappingsPerRepo)) {
                // Removal goes through the iterator, so logEntries must be a mutable list; the
                // caller's own list is changed and returned.
                logEntriesIterator.remove();
            }
        }
        return logEntries;
    }
}
