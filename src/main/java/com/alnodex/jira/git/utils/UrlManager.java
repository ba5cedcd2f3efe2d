/*
 * Supplies JIRA base URLs, taken either from the current request or from configuration, and links
 * built on them to the plugin's pages and to issue pages.
 */
package com.alnodex.jira.git.utils;

public interface UrlManager {

    String getJiraBaseUrl();

    /**
     * @return Full url to JIRA instance
     */
    String getJiraFullUrl();

    String getJiraBaseUrlNotFromUserContext();

    String getAllRepositoriesLink();

    String getGitViewerCommitLink();

    String getGitViewerBrowseLink();

    String getCompareDiffLink();

    String getGlobalSettingsLink();

    String getIssuePageFullLink(String issueKey);

}
