/*
 * Holds one developer's name, identity, profile link, Jira-user flag and line totals, exposing the
 * counts through HasLineCounts so it can be handled through that interface alongside FileInfo and
 * TotalInfo.
 */
package com.alnodex.jira.git.services.issuetabpanels.summary.bean;

import com.alnodex.common.git.diff.bean.HasLineCounts;

public class DeveloperInfo implements HasLineCounts {

    private String developerName;
    private String identity;
    private String profileUrl;

    /**
     * Counts start at zero rather than null, so a developer with no recorded changes reports 0;
     * each setter replaces the value instead of adding to it.
     */
    private Long linesAdded = 0L;
    private Long linesChanged = 0L;
    private Long linesDeleted = 0L;
    /**
     * Primitive flag, false until setIsJiraUser is called.
     */
    private boolean isJiraUser;

    public String getDeveloperName() {
        return developerName;
    }

    public void setDeveloperName(String developerName) {
        this.developerName = developerName;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    @Override
    public Long getLinesAdded() {
        return linesAdded;
    }

    @Override
    public void setLinesAdded(Long linesAdded) {
        this.linesAdded = linesAdded;
    }

    @Override
    public Long getLinesChanged() {
        return linesChanged;
    }

    @Override
    public void setLinesChanged(Long linesChanged) {
        this.linesChanged = linesChanged;
    }

    @Override
    public Long getLinesDeleted() {
        return linesDeleted;
    }

    @Override
    public void setLinesDeleted(Long linesDeleted) {
        this.linesDeleted = linesDeleted;
    }

    public boolean isJiraUser() {
        return isJiraUser;
    }

    public void setIsJiraUser(boolean isJiraUser) {
        this.isJiraUser = isJiraUser;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }
}
