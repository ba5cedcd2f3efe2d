/*
 * Walks every repository from MultipleGitRepositoryManager, builds its WebLink from the repository
 * entity and the template manager, and stores it back on the GitManager with setWebLink. Each
 * repository is handled independently. The method reports success even when some repositories
 * fail.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.weblinks.WebLink;
import com.alnodex.jira.git.services.weblinks.WebLinkTemplateManager;

import java.util.Collection;

public class MigrationFrom2_13_4 extends AbstractMigration {

    private final WebLinkTemplateManager webLinkTemplateManager;

    private final MultipleGitRepositoryManager multiManager;


    public MigrationFrom2_13_4(ClusterLockManager clusterLockService,
                               JiraPropertySetFactory jiraPropertySetFactory,
                               WebLinkTemplateManager webLinkTemplateManager,
                               MultipleGitRepositoryManager multiManager) {
        super(jiraPropertySetFactory, clusterLockService);
        this.webLinkTemplateManager = webLinkTemplateManager;
        this.multiManager = multiManager;
    }

    @Override
    protected String getMigrationKey() {
        return "git-plugin.migrated.repository.weblinking.to.json.files";
    }

    @Override
    protected String getMigrationName() {
        return "Move weblinking from AO to json files";
    }

    @Override
    protected boolean doMigration() {
        Collection<GitManager> repositories = multiManager.getGitManagerList();

        // Throwable, not just Exception, is caught per repository so that a failure in one
        // repository is logged with its name and id and the loop moves on to the rest.
        for (GitManager repo : repositories) {
            try {
                log.debug("migrating weblinking for repo: {}", repo.getDisplayName());

                // The link is derived from the stored entity, with templates resolved through
                // webLinkTemplateManager.
                WebLink webLink = GProperties.Util.getWebLinking(repo.getEntity(), webLinkTemplateManager);
                repo.setWebLink(webLink);
            } catch (Throwable ex) {
                log.error(String.format("Failed to migrate weblinking from AO to json for repository %s (repoId: %d)", repo.getDisplayName(), repo.getId()), ex);
            }
        }

        // True is returned after the loop regardless of per-repository failures, so those are only
        // visible in the error log.
        return true;
    }
}
