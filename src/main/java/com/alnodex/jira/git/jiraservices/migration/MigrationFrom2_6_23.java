/*
 * Seeds the Roll Up tab settings from the Code Review tab settings. Project-level settings are
 * handled first: the ids of projects with the code-review flag are handed to the roll-up flag. The
 * global flag is copied after that. Neither step depends on the other's result, and the migration
 * always reports success.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.globalsettings.ProjectSettingsField;
import com.alnodex.jira.git.services.globalsettings.ProjectSettingsManager;

import java.util.Collection;

public class MigrationFrom2_6_23 extends AbstractMigration {

    private final ProjectSettingsManager projectSettingsManager;

    private final GlobalSettingsManager globalSettingsManager;

    public MigrationFrom2_6_23(JiraPropertySetFactory jiraPropertySetFactory,
                               ProjectSettingsManager projectSettingsManager,
                               ClusterLockManager clusterLockService,
                               GlobalSettingsManager globalSettingsManager) {
        super(jiraPropertySetFactory, clusterLockService);
        this.projectSettingsManager = projectSettingsManager;
        this.globalSettingsManager = globalSettingsManager;
    }

    @Override
    protected String getMigrationKey() {
        return "git-plugin.migrated.codereviewtab.renamed.to.rollup";
    }

    @Override
    protected String getMigrationName() {
        return "Set initial value for Roll Up tab settings";
    }

    @Override
    protected boolean doMigration() {
        // Project settings go first and global settings second; an exception in the first call
        // would prevent the global copy.
        migrateProjectSettings();

        migrateGlobalSettings();

        return true;
    }


    private void migrateProjectSettings() {
        // The project ids come from the boolean code-review field, and the same collection is
        // passed to the roll-up field. The exact effect on projects outside the collection is
        // decided by setProjectsForBooleanField.
        Collection<Long> codeReviewProjectsIds = projectSettingsManager.getProjectsIdsForBooleanField(ProjectSettingsField.SHOW_CODE_REVIEW_ISSUE_TAB);
        projectSettingsManager.setProjectsForBooleanField(ProjectSettingsField.SHOW_ROLL_UP_ISSUE_TAB, codeReviewProjectsIds);
    }

    private void migrateGlobalSettings() {
        // The flag is a Boolean that may be null. The debug line prints "null" in that case, and
        // the value is passed on unchanged to setShowRollUpIssueTab.
        Boolean showCommitTab = globalSettingsManager.getShowCodeReviewIssueTab();
        log.debug("showCommitTab: {}", (showCommitTab == null ? "null" : showCommitTab));
        globalSettingsManager.setShowRollUpIssueTab(showCommitTab);
    }

}
