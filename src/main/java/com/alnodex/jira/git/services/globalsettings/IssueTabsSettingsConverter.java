/*
 * Moves per-repository issue-tab visibility flags into a global switch plus a per-project list,
 * once per instance. convertIssueTabsSettings holds a cluster lock, skips all work if the global
 * converted flag is already true, and otherwise runs convertProperty for the code review key and
 * then the commits key. When any repository had a key set to true, the matching global tab is
 * turned off. convertProperty reads each repository's property set and collects the projects of
 * viewer-enabled repositories whose flag is explicitly false.
 */
package com.alnodex.jira.git.services.globalsettings;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts per-repository settings for issue tabs' visibility - 'git.repository.code.review.issue.tab.disabled' and
 * 'git.repository.commit.issue.tab.disabled' - into global settings + project settings.
 */
public class IssueTabsSettingsConverter {
    private static final String GIT_COMMITS_ISSUE_TAB_DISABLED = "git.repository.commit.issue.tab.disabled";
    private static final String GIT_CODE_REVIEW_ISSUE_TAB_DISABLED = "git.repository.code.review.issue.tab.disabled";

    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final ProjectSettingsManager projectSettingsManager;
    private final JiraPropertySetFactory jiraPropertySetFactory;
    private final GlobalSettingsManager globalSettingsManager;
    private final ClusterLock lock;
    private final Logger log = LoggerFactory.getLogger(IssueTabsSettingsConverter.class);

    public IssueTabsSettingsConverter(MultipleGitRepositoryManager multipleGitRepositoryManager, ProjectSettingsManager projectSettingsManager, JiraPropertySetFactory jiraPropertySetFactory, GlobalSettingsManager globalSettingsManager, ClusterLockManager lockManager) {
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.projectSettingsManager = projectSettingsManager;
        this.jiraPropertySetFactory = jiraPropertySetFactory;
        this.globalSettingsManager = globalSettingsManager;
        // The lock name is fixed per class, so every caller competes for the same lock and
        // conversions cannot overlap.
        this.lock = lockManager.getLock(IssueTabsSettingsConverter.class.getName() + ".lock");
    }

    public void convertIssueTabsSettings() {
        lock.lock();
        try {
            log.debug("globalSettingsManager.getIssueTabsSettingsConverted(): {}", globalSettingsManager.getIssueTabsSettingsConverted());
            // Both null and false count as not yet converted; checking inside the lock means a
            // later caller sees the flag set by an earlier one and does nothing.
            if (!Boolean.TRUE.equals(globalSettingsManager.getIssueTabsSettingsConverted())) {
                boolean restrictCodeReview = convertProperty(GIT_CODE_REVIEW_ISSUE_TAB_DISABLED, ProjectSettingsField.SHOW_CODE_REVIEW_ISSUE_TAB);
                log.debug("restrictCodeReview: {}", restrictCodeReview);
                if (restrictCodeReview) {
                    globalSettingsManager.setShowCodeReviewIssueTab(false);
                }
                boolean restrictCommits = convertProperty(GIT_COMMITS_ISSUE_TAB_DISABLED, ProjectSettingsField.SHOW_COMMITS_ISSUE_TAB);
                log.debug("restrictCommits: {}", restrictCommits);
                if (restrictCommits) {
                    globalSettingsManager.setShowCommitsIssueTab(false);
                }

                // Set only after both properties convert; if either throws, the flag stays unset,
                // finally still releases the lock, and the next call starts again.
                globalSettingsManager.setIssueTabsSettingsConverted(true);
            }
        } finally {
            lock.unlock();
        }
        log.debug("globalSettingsManager.getIssueTabsSettingsConverted(): {}", globalSettingsManager.getIssueTabsSettingsConverted());
    }

    /**
     * Returns true if at least one repository has the key set to true, and only then writes the
     * project list for the field.
     */
    private boolean convertProperty(String repoPropertyKey, ProjectSettingsField projectSettingsField) {
        Set<Long> projectsEnabledSomewhere = new HashSet<Long>();
        boolean doesUserCare = false;
        for (GitManager repo : multipleGitRepositoryManager.getGitManagerList()) {
            PropertySet propertySet = jiraPropertySetFactory.buildCachingPropertySet("jira.plugins.git.repo", (long) repo.getId().intValue());
            Boolean issueTabDisabled = propertySet.getBoolean(repoPropertyKey);
            log.debug("issueTabDisabled {} for repo {}", issueTabDisabled, repo.getFullDisplayName());
            // This runs before the viewer check, so a repository with the viewer off can still
            // make the result true.
            if (BooleanUtils.isTrue(issueTabDisabled)) {
                doesUserCare = true;
            }
            if (!Boolean.TRUE.equals(repo.isGitViewerEnabled())) {
                continue;
            }
            Collection<Long> projects = multipleGitRepositoryManager.getMappingProjectsForRepository(repo.getId());
            // An absent property gives null, which adds nothing. Example: repo A true mapped to
            // {10}, repo B false mapped to {20, 30}; the result is true and the field gets {20,
            // 30}, so project 10 gets no tab.
            if (BooleanUtils.isFalse(issueTabDisabled)) {
                projectsEnabledSomewhere.addAll(projects);
            }
        }
        // When no repository disabled the tab, project settings are left as they were and the
        // caller leaves the global tab unchanged.
        if (doesUserCare) {
            Set<Long> enabledProjects = new HashSet<Long>(projectsEnabledSomewhere);
            log.debug("Setting projects {} for boolean field {}", enabledProjects, projectSettingsField.getName());
            projectSettingsManager.setProjectsForBooleanField(projectSettingsField, enabledProjects);
        }
        return doesUserCare;
    }
}
