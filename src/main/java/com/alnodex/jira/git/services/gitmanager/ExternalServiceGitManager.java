/*
 * Concrete aggregated manager for an integration backed by an external hosting service, adding
 * only its own tracked-folder refusal and visitor dispatch to the base class.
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

public class ExternalServiceGitManager extends AggregatedGitManager {
    public ExternalServiceGitManager(GitRepositoryView entity,
                                     GitRepositoryDao dao,
                                     WebLinkDao webLinkDao,
                                     CachedRepositoryInfo cachedInfo,
                                     ApplicationProperties applicationProperties,
                                     GitManagerRegistry registry,
                                     ExternalServiceFactory externalServiceFactory,
                                     I18nHelper i18nHelper,
                                     JiraUtils jiraUtils,
                                     RepositoryStatusManager repositoryStatusManager,
                                     GlobalSettingsManager globalSettingsManager,
                                     Runnable setGlobalCallback) {
        super(entity, dao, webLinkDao, cachedInfo,
                applicationProperties,
                registry,
                externalServiceFactory,
                i18nHelper,
                jiraUtils,
                repositoryStatusManager,
                globalSettingsManager,
                setGlobalCallback);
    }

    @Override
    public void setTrackedFolderId(Integer trackedFolderId) {
        // Overrides the base refusal with a message specific to integrated repositories; either
        // way an aggregate can never become a sub-repository.
        throw new UnsupportedOperationException("Integrated repository can't be sub-repository");
    }

    @Override
    public void accept(Visitor visitor) {
        // Double dispatch: the visitor's overload for this manager type is chosen, which lets
        // collectors such as SubManagersCollector walk managers without type checks.
        visitor.visit(this);
    }
}
