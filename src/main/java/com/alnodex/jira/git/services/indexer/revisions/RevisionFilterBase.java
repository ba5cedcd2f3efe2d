/*
 * Decides whether a repository's git data is suppressed for a set of project keys. Global
 * repositories are never suppressed. For others, the project ids mapped to the repository are
 * turned into keys and cached per repository id in a map the caller supplies. The data is
 * suppressed unless one requested key is among those keys.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.utils.lucene.ProjectKeysAssistent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RevisionFilterBase implements ProjectKeysAssistent {

    protected final ProjectManager projectManager;
    protected final MultipleGitRepositoryManager multipleGitRepositoryManager;

    public RevisionFilterBase(MultipleGitRepositoryManager multipleGitRepositoryManager, ProjectManager projectManager) {
        this.projectManager = projectManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
    }

    public boolean shouldBeSuppressedByLimitGitDataSetting(Collection<String> projectKeys, GitManager manager, Map<Integer,Set<String>> projectMappingsPerRepo) {
        // Boolean.TRUE.equals treats a null isGlobal as not global.
        if (Boolean.TRUE.equals(manager.isGlobal())) {
            return false;
        }
        Set<String> mappingProjectKeys = projectMappingsPerRepo.get(manager.getId());
        if (mappingProjectKeys == null) {
            Set<Long> mappingProjectIds = multipleGitRepositoryManager.getMappingProjectsForRepository(manager.getId());
            mappingProjectKeys = convertToKeys(mappingProjectIds);
            projectMappingsPerRepo.put(manager.getId(), mappingProjectKeys);
        }
        return shouldBeSuppressedByLimitGitDataSetting(projectKeys, mappingProjectKeys);
    }

    @Override
    public Set<String> convertToKeys(Set<Long> mappingProjectIds) {
        Set<String> projectKeys = new HashSet<>();
        for (Long id : mappingProjectIds) {
            Project project = projectManager.getProjectObj(id);
            // Ids for which projectManager returns no project are skipped rather than failing.
            if (project != null) {
                projectKeys.add(project.getKey());
            }
        }
        return projectKeys;
    }

    @Override
    public boolean shouldBeSuppressedByLimitGitDataSetting(Collection<String> projectKeys, Collection<String> mappingProjectKeys) {
        // For example, keys {ABC} against the mapping {ABC, XYZ} return false (not suppressed); an
        // empty projectKeys collection always returns true.
        for (String projectKey : projectKeys) {
            if (mappingProjectKeys.contains(projectKey)) {
                return false;
            }
        }
        return true;
    }

}
