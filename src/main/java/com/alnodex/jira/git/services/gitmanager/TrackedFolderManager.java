/*
 * Manages a tracked folder: an aggregated repository entry whose sub repositories live beneath one
 * base directory. It reuses the aggregated manager's behavior, refuses to be placed inside another
 * tracked folder, and adds a filesystem check to activation so the folder cannot stay active
 * without an existing root directory.
 */
package com.alnodex.jira.git.services.gitmanager;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.ao.dao.GitRepositoryDao;
import com.alnodex.jira.git.ao.dao.GitRepositoryView;
import com.alnodex.jira.git.services.gitmanager.visitors.Visitor;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.CachedRepositoryInfo;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.weblinks.WebLinkDao;
import com.alnodex.jira.git.utils.JiraUtils;

import java.io.File;

public class TrackedFolderManager extends AggregatedGitManager {
    public TrackedFolderManager(GitRepositoryView entity, GitRepositoryDao dao, WebLinkDao webLinkDao,
                                CachedRepositoryInfo cachedInfo, ApplicationProperties applicationProperties, GitManagerRegistry registry,
                                ExternalServiceFactory externalServiceFactory, I18nHelper i18nHelper, JiraUtils jiraUtils,
                                RepositoryStatusManager repositoryStatusManager, GlobalSettingsManager globalSettingsManager, Runnable setGlobalCallback) {
        super(entity, dao, webLinkDao, cachedInfo, applicationProperties, registry, externalServiceFactory, i18nHelper, jiraUtils,
                repositoryStatusManager, globalSettingsManager, setGlobalCallback);
    }

    @Override
    GitManagerRegistry getRegistry() {
        // Exposes the registry field inherited from AggregatedGitManager through the
        // package-private accessor.
        return registry;
    }

    @Override
    public void setTrackedFolderId(Integer trackedFolderId) {
        // Every call fails because a tracked folder cannot itself belong to another tracked
        // folder; nesting is limited to one level.
        throw new UnsupportedOperationException("Folder depth above than 1 not allowed");
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    /**
     * Activate or deactivate depending on tracked folder existence
     */
    @Override
    public void activate() {
        // The superclass decides activation first. The checks below can only deactivate an active
        // folder, never activate an inactive one.
        super.activate();
        if (isActive()) {
            // Check if base directory exists. If it does not, then the repository cannot be in active status
            String rootPath = getAbsoluteRoot();
            // A null absolute root means no path is configured, and it is reported with its own
            // message before any filesystem access.
            if (rootPath == null) {
                deactivate(i18nHelper.getText("git.repository.inactive.error.no.root"));
                return;
            }
            File root = new File(rootPath);
            // The missing path is passed into the message so the inactive reason shows which
            // directory was looked for.
            if (!root.exists()) {
                deactivate(i18nHelper.getText("git.repository.inactive.error.root.not.exist", rootPath));
            }
        }
    }
}
