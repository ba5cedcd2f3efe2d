/*
 * Decides whether a repository's commits may be shown for a given set of project keys, and caches
 * each answer per repository. hasPermisionOnProject resolves the repository to a single git
 * manager id and then checks the caches. On a cache miss it loads the projects mapped to that
 * manager, converts them to keys, and asks the ProjectKeysAssistent whether the limit-git-data
 * setting suppresses them.
 */
package com.alnodex.jira.git.utils.lucene;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class ProjectPermissionChecker
{
    public static final String FIELD_REPOSITORY = "repository";
    public static final float SCORE_VALUE = 10;

    private IdentifierManager manager;
    private ProjectKeysAssistent assistent;
    private Collection<String> projects = new ArrayList<>();

    /**
     * Per-instance caches. Once a repository lands in one of them, its answer never changes for
     * this checker. The lookups scan a list.
     */
    private List<Integer> reposWithPermisions = new ArrayList<>();
    private List<Integer> reposWithoutPermisions = new ArrayList<>();

    public ProjectPermissionChecker(Collection<String> projects, IdentifierManager manager, ProjectKeysAssistent assistent) {
        this.projects.addAll(projects);
        this.manager = manager;
        this.assistent = assistent;
    }

    public boolean hasPermisionOnProject(int repository) {
        // The manager id is looked up before the caches are read, so this call happens on every
        // invocation. A repository without a single manager id is always denied and never cached.
        Optional<Integer> managerId = manager.getSingleGitManagerId(repository);
        if (!managerId.isPresent()) {
            return false;
        }
        if (reposWithPermisions.contains(repository)) {
            return true;
        }
        if (reposWithoutPermisions.contains(repository)) {
            return false;
        }
        Set<Long> mappingProjectIds = manager.getMappingProjectsForRepository(managerId.get());
        Set<String> list = assistent.convertToKeys(mappingProjectIds);
        // A repository mapped to no projects is never suppressed. It is granted and cached,
        // whatever the setting returns.
        if (assistent.shouldBeSuppressedByLimitGitDataSetting(projects, list) && !list.isEmpty()) {
            reposWithoutPermisions.add(repository);
            return false;
        } else {
            reposWithPermisions.add(repository);
            return true;
        }

    }

}
