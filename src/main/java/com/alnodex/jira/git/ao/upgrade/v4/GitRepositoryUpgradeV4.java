/*
 * Upgrade task for model version 4 that clears the origin of each repository whose tracked folder
 * parent has a non-external integration type. It builds the set of non-external type names once.
 * For every repository with a tracked folder id, it looks up the parent's type, first in a per-run
 * map and otherwise through getById. When the type's name is in that set, it saves the repository
 * with a null origin. Repositories with no parent id, or whose parent is not found, are left
 * alone.
 */
package com.alnodex.jira.git.ao.upgrade.v4;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alnodex.jira.git.ao.model.GitRepository;
import com.alnodex.jira.git.services.integration.IntegrationType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link GitRepository} migration that clears the origin of every {@link GitRepository} whose parent
 * aggregated repository is internal (e.g. {@link IntegrationType#FILESPACE}).
 */
public class GitRepositoryUpgradeV4 implements ActiveObjectsUpgradeTask {

    private static final Logger _log = LoggerFactory.getLogger(GitRepositoryUpgradeV4.class);

    /**
     * Filled once, when the class loads, from IntegrationType.isExternal, and holds enum constant
     * names.
     */
    private static final Set<String> TRACKED_FOLDER_TYPES = getInternalIntegrationTypes();

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("4");
    }

    @Override
    public void upgrade(ModelVersion current, ActiveObjects ao) {
        _log.info("Started migration patch. Current version in database is {}", current);

        // Apply DB schema modifications
        ao.migrate(GitRepository.class);

        // Update values for existing entities
        long count = 0;
        // Caches parent types by id so sibling repositories do not each query the parent again,
        // e.g. two repositories under parent 7 cost one lookup. A cached null type reads as a miss
        // and is fetched again.
        final Map<Integer, IntegrationType> cachedRepositoriesInfo = new HashMap<Integer, IntegrationType>();
        for (GitRepository repository : ao.find(GitRepository.class)) {
            if (repository != null) {
                final Integer trackedFolderId = repository.getTrackedFolderId();

                IntegrationType trackedFolderIntegrationType = null;
                if (trackedFolderId != null) {

                    // Get the aggregated repository integration type, and do nothing if it cannot be found
                    trackedFolderIntegrationType = cachedRepositoriesInfo.get(trackedFolderId);
                    if (trackedFolderIntegrationType == null) {

                        final GitRepository trackedFolder = getById(ao, trackedFolderId);
                        if (trackedFolder == null) {
                            // A parent id with no matching row skips this repository without
                            // saving or counting it.
                            continue;
                        }

                        trackedFolderIntegrationType = trackedFolder.getIntegrationType();
                        cachedRepositoriesInfo.put(trackedFolderId, trackedFolderIntegrationType);
                    }

                    // If aggregated repository integration type is internal, then ensure that:
                    // - origin has no value
                    if (trackedFolderIntegrationType != null
                            && TRACKED_FOLDER_TYPES.contains(trackedFolderIntegrationType.name().toUpperCase())) {
                        // The count includes only repositories whose origin was cleared.
                        repository.setOrigin(null);
                        repository.save();
                        count++;
                    }

                }
            }
        }

        _log.info("Migration finished. Successful patched entities: {}", count);
    }

    /**
     * Collects the name() of each constant whose isExternal() is false; upgrade matches these
     * against name().toUpperCase().
     */
    private static Set<String> getInternalIntegrationTypes() {
        final Set<String> result = new HashSet<String>();
        for (IntegrationType type : IntegrationType.values()) {
            if (!type.isExternal()) {
                result.add(type.name());
            }
        }
        return result;
    }

    /**
     * Returns whatever ao.get yields for the id; upgrade treats a null result as a missing parent.
     */
    public GitRepository getById(ActiveObjects ao, int id) {
        return ao.get(GitRepository.class, id);
    }

}
