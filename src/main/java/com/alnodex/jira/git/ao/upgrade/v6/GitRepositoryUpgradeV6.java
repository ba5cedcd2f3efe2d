/*
 * An ActiveObjects upgrade task for model version 6 that fills empty merge request and branch link
 * formats on repository rows that carry a tracked folder id. upgrade migrates the GitRepository
 * table and walks every row. For each candidate it looks up the integration type of the tracked
 * folder row through getIntegrationTypeFromCache, which reads through a per-run map keyed by
 * folder id. It passes that type and the repository's id, display name and origin to
 * ExternalServiceFactoryImpl.buildWebLinking, then copies only the still-empty formats from the
 * returned WebLink before saving. A failure on one repository is logged and skipped, and any other
 * failure is logged without leaving upgrade.
 */
package com.alnodex.jira.git.ao.upgrade.v6;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alnodex.jira.git.ao.model.GitRepository;
import com.alnodex.jira.git.services.integration.ExternalServiceFactoryImpl;
import com.alnodex.jira.git.services.integration.IntegrationPropertiesHolder;
import com.alnodex.jira.git.services.integration.IntegrationPropertiesHolderImpl;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.weblinks.WebLink;
import com.alnodex.jira.git.services.weblinks.WebLinkTemplateManager;
import com.alnodex.jira.git.services.weblinks.WebLinkTemplateManagerImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills in missing merge request and branch link formats of repositories
 * that belong to a tracked folder, using the tracked folder's integration type.
 */
public class GitRepositoryUpgradeV6 implements ActiveObjectsUpgradeTask
{
    /**
     * Protected, so GitRepositoryUpgradeV8 logs through this same logger.
     */
    protected static final Logger _log = LoggerFactory.getLogger(GitRepositoryUpgradeV6.class);
    /**
     * Maps a tracked folder id to the integration type of that folder's own GitRepository row. A
     * null type stored here reads the same as a missing entry, so that folder is fetched again on
     * each use.
     */
    private Map<Integer, IntegrationType> cachedRepositoriesInfo = new HashMap<>();

    @Override
    public ModelVersion getModelVersion()
    {
        return ModelVersion.valueOf("6");
    }

    @Override
    public void upgrade(ModelVersion current, ActiveObjects ao)
    {
        try
        {
            _log.info("Started migration patch V6. Current version in database is {}", current);
            // Both helpers are built once per run and shared by every repository processed below.
            WebLinkTemplateManager webLinkTemplateManager = new WebLinkTemplateManagerImpl();
            IntegrationPropertiesHolder integrationPropertiesHolder = new IntegrationPropertiesHolderImpl();
            // Brings the table in line with the GitRepository entity before any of its fields are
            // read or written.
            ao.migrate(GitRepository.class);
            long count = 0L;
            String origin = null;
            // Cleared at the start of each run so folder types cached by an earlier run are not
            // reused.
            cachedRepositoriesInfo = new HashMap<>();
            for (GitRepository repository : ao.find(GitRepository.class))
            {
                if (repository != null)
                {
                    Integer trackedFolderId = repository.getTrackedFolderId();
                    // A row qualifies only with a tracked folder id and at least one format that
                    // is null or empty. For example, merge request format set and branch link
                    // format "" is processed, and only the branch link is filled.
                    if (trackedFolderId != null
                            && (StringUtils.isEmpty(repository.getMergeRequestFormat())
                                || StringUtils.isEmpty(repository.getBranchLinkFormat())))
                    {
                        _log.info("processing repository [repoId]={}", repository.getID());
                        origin = repository.getOrigin();

                        // Resolved before the origin check, so the folder row is fetched even for
                        // a repository that is then skipped for a null origin.
                        IntegrationType trackedFolderIntegrationType = getIntegrationTypeFromCache(ao, trackedFolderId);

                        if (origin == null)
                        {
                            _log.info("Origin is null. Can't set mergeRequestFormat for repository [repoId]={}",
                                    repository.getID());
                        }
                        else if (trackedFolderIntegrationType == null)
                        {
                            _log.info("TrackedFolderIntegrationType = null. Can't set mergeRequestFormat for " +
                                            "repository [repoId]={}",
                                    repository.getID());
                        }
                        else
                        {
                            try
                            {
                                ExternalRepository pojoWithOrigin =
                                        new ExternalRepository(String.valueOf(repository.getID()),
                                                repository.getDisplayName(), origin);
                                WebLink webLink =
                                        ExternalServiceFactoryImpl.buildWebLinking(trackedFolderIntegrationType,
                                                pojoWithOrigin, integrationPropertiesHolder, webLinkTemplateManager);

                                // A null WebLink leaves the row unsaved and uncounted.
                                if (webLink != null)
                                {
                                    // Each field is checked again so that an existing non-empty
                                    // value is never replaced.
                                    if (StringUtils.isEmpty(repository.getMergeRequestFormat()))
                                    {
                                        repository.setMergeRequestFormat(webLink.getMergeRequestFormat());
                                    }
                                    if (StringUtils.isEmpty(repository.getBranchLinkFormat()))
                                    {
                                        repository.setBranchLinkFormat(webLink.getBranchLinkFormat());
                                    }
                                    repository.save();
                                    count++;
                                }
                            }
                            catch (Throwable ex)
                            {
                                // The exception is the trailing SLF4J argument, so its stack trace
                                // is logged. The loop then moves on to the next repository.
                                _log.info("Can't set mergeRequestFormat for repository [repoId]={}",
                                        repository.getID(), ex);
                            }
                        }
                    }
                }
            }
            // The count covers only the rows saved above.
            _log.info("Migration V6 finished. Successfully patched entities: {}", count);
        }
        catch (Throwable ex)
        {
            // The error is logged and upgrade returns normally; it does not rethrow.
            _log.error("Migration finished with an error.", ex);
        }
    }

    private IntegrationType getIntegrationTypeFromCache(ActiveObjects ao, Integer trackedFolderId)
    {
        IntegrationType trackedFolderIntegrationType = cachedRepositoriesInfo.get(trackedFolderId);
        // Only a cache miss or a cached null reaches the database.
        if (trackedFolderIntegrationType == null)
        {
            GitRepository trackedFolder = getById(ao, trackedFolderId);
            // A missing folder row caches nothing and returns null, which the caller logs and
            // skips.
            if (trackedFolder != null)
            {
                trackedFolderIntegrationType = trackedFolder.getIntegrationType();
                cachedRepositoriesInfo.put(trackedFolderId, trackedFolderIntegrationType);
            }
        }
        return trackedFolderIntegrationType;
    }

    /**
     * Unboxes the Integer id; the caller has already excluded null.
     */
    private GitRepository getById(final ActiveObjects ao, final int id)
    {
        return ao.get(GitRepository.class, id);
    }
}
