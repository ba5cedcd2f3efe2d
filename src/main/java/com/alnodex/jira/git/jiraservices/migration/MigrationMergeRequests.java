/*
 * Makes no changes. doMigration only reports whether no Git manager has an integration type that
 * maps to a non-null grouping key. Any manager whose type has such a key makes the migration
 * report false.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;

public class MigrationMergeRequests extends AbstractMigration {
    /**
     * Public, so code outside this class can refer to the same property key.
     */
    public static final String MIGRATION_KEY = "git-plugin.migrated.merge.requests.3886";

    private final MultipleGitRepositoryManager multipleGitRepositoryManager;

    public MigrationMergeRequests(JiraPropertySetFactory jiraPropertySetFactory,
                                  ClusterLockManager clusterLockService,
                                  MultipleGitRepositoryManager multipleGitRepositoryManager) {
        super(jiraPropertySetFactory, clusterLockService);
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
    }

    @Override
    protected String getMigrationKey() {
        return MIGRATION_KEY;
    }

    @Override
    protected String getMigrationName() {
        return "Migrate merge/pull requests to the Lucene indexes";
    }

    @Override
    protected boolean doMigration() {
        // Managers with a null integration type never block success. A single manager whose type
        // maps to a grouping key makes noneMatch, and so the result, false.
        return multipleGitRepositoryManager.getGitManagerList().stream().noneMatch(gitManager ->
                gitManager.getIntegrationType() != null && gitManager.getIntegrationType().transformToGroupingKey() != null);
    }
}
