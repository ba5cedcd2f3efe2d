/*
 * Enumerates the viewer's tabs, each keyed by an id. The action URL "/secure/<id>.jspa" and the
 * alias are derived from that id once, at construction. getById turns request text into a tab and
 * fails on bad input, while getByIdOrDefault falls back to BROWSE_GIT.
 */
package com.alnodex.jira.git.services.gitviewer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum GitViewerTab {

    BROWSE_GIT("GIJBrowseGit"),
    COMMITS("GIJCommits"),
    COMPARE_DIFF("GIJCompareDiffGit"),
    COMPARE_COMMITS("GIJCompareCommitsGit"),
    COMPARE_SUMMARY("GIJCompareSummaryGit"),
    COMPARE_ISSUES("GIJCompareIssuesGit");

    private static final String ACTIONS_URL_PATTERN = "/secure/%s.jspa";
    private static final String ALIAS_PATTERN = "%s";

    private static final GitViewerTab DEFAULT_TAB = BROWSE_GIT;

    private static Logger log = LoggerFactory.getLogger(GitViewerTab.class);

    private final String tabId;
    private final String url;
    private final String alias;

    GitViewerTab(String tabId) {
        this.tabId = tabId;
        // For example, COMMITS gets the url "/secure/GIJCommits.jspa". The alias pattern is plain
        // "%s", so the alias always equals the id.
        this.url = String.format(ACTIONS_URL_PATTERN, tabId);
        this.alias = String.format(ALIAS_PATTERN, tabId);
    }

    public String getId() {
        return tabId;
    }

    @Override
    public String toString() {
        return String.format("{id: %s, url: %s}", tabId, url);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Linear scan with case-sensitive equals, so "gijcommits" does not match. Throws
     * IllegalArgumentException for a null, empty or unknown id.
     */
    public static GitViewerTab getById(final String tabId) {
        if (tabId == null || "".equals(tabId)) {
            throw new IllegalArgumentException("TabId cannot be null or empty!");
        }

        for (GitViewerTab tab : GitViewerTab.values()) {
            if (tab.tabId.equals(tabId)) {
                return tab;
            }
        }

        throw new IllegalArgumentException("Cannot create enum from " + tabId + " tabId!");
    }

    /**
     * Does not propagate getById's exception for bad input. Null or empty returns the default
     * without a lookup; an unknown id is logged at debug and also yields BROWSE_GIT.
     */
    public static GitViewerTab getByIdOrDefault(final String tabId) {
        if (tabId == null || "".equals(tabId)) {
            return DEFAULT_TAB;
        }

        try {
            return GitViewerTab.getById(tabId);
        } catch (IllegalArgumentException e) {
            log.debug("Try to get GitViewerTab instance by incorrect GitViewerTab id: {}", tabId, e);
            return DEFAULT_TAB;
        }
    }

    public String getAlias() {
        return alias;
    }
}
