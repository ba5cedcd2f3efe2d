package com.alnodex.jira.git.ao.upgrade.v5;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alnodex.jira.git.ao.model.GitRepository;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link GitRepository} migration that ensures that:
 * <ul>
 *     <li>either the aggregated repository (with id = 0) exists,</li>
 *     <li>or all sub-repositories that are mistakenly bound to the FileSpace
 *     are unbinded (field trackedFolderId is reset to empty value).</li>
 * </ul>
 */
public class GitRepositoryUpgradeV5 implements ActiveObjectsUpgradeTask {

    private static final Logger _log = LoggerFactory.getLogger(GitRepositoryUpgradeV5.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("5");
    }

    @Override
    public void upgrade(ModelVersion current, ActiveObjects ao) {
        _log.info("Started migration patch. Current version in database is {}", current);

        // Apply DB schema modifications
        ao.migrate(GitRepository.class);

        // Check for the existence of FileSpace and collect sub-repositories bound to it.
        final Integer zeroInt = Integer.valueOf(0);
        GitRepository repoWith0Id = null;
        final List<GitRepository> subReposByMistake = new ArrayList<GitRepository>();
        // A single pass both finds the repository with id 0 and collects every repository bound to
        // id 0.
        for (GitRepository repository : ao.find(GitRepository.class)) {
            if (repository != null) {
                if (zeroInt.equals(repository.getID())) {
                    repoWith0Id = repository;
                    _log.info("Repo with id = 0 exists");
                }
                if (zeroInt.equals(repository.getTrackedFolderId())) {
                    subReposByMistake.add(repository);
                }
            }
        }

        long count = 0;

        // FileSpace with id = 0 -- just do nothing,
        // no FileSpace -- reset all wrong binded sub-repositories

        if (!subReposByMistake.isEmpty() && repoWith0Id == null) {
            // Children are unbound only when no repository with id 0 exists. If it exists, or no
            // child points at 0, nothing is written and the count stays 0.
            _log.info("An aggregated repository with id=0 doesn't exist, but found {} repositories having trackedFolderId=0. Fixing it...",
                    subReposByMistake.size());
            for (GitRepository repository : subReposByMistake) {
                // Reset the tracked folder id
                repository.setTrackedFolderId(null);
                repository.save();
                count++;
                _log.info("- trackedFolderId has been reset for the repo: id = {}", repository.getID());
            }
        }

        _log.info("Migration finished. Successful patched entities: {}", count);
    }

}
