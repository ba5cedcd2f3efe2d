/*
 * Carries per-repository summary data: id, group and display name, commit count with the earliest
 * and latest commits, and indexing status with the last indexing time.
 */
package com.alnodex.jira.git.services.issuetabpanels.summary.bean;

import java.util.Date;

public class RepositoryInfo {
    /**
     * Null until set; holds the first and last commits found for this repository.
     */
    private ChangeInterval changeInterval;

    /**
     * Number of commits.
     */
    private int commitsNumber;

    private String group;
    private String displayName;

    /**
     * Primitive id, so an unset instance reports 0 rather than null.
     */
    private int repoId;

    private Date lastIndexedDate;
    /**
     * Boxed flag that stays null until setIndexing is called; isIndexing returns it as is, so
     * unboxing it directly throws a NullPointerException when unset.
     */
    private Boolean mIsIndexing;

    public Boolean isIndexing() {
        return mIsIndexing;
    }

    public void setIndexing(Boolean inIndexing) {
        mIsIndexing = inIndexing;
    }

    public Date getLastIndexedDate() {
        return lastIndexedDate;
    }

    public void setLastIndexedDate(Date lastIndexedDate) {
        this.lastIndexedDate = lastIndexedDate;
    }

    public int getRepoId() {
        return repoId;
    }

    public void setRepoId(int repoId) {
        this.repoId = repoId;
    }

    public ChangeInterval getChangeInterval() {
        return changeInterval;
    }

    public void setChangeInterval(ChangeInterval changeInterval) {
        this.changeInterval = changeInterval;
    }

    public int getCommitsNumber() {
        return commitsNumber;
    }

    public void setCommitsNumber(int commitsNumber) {
        this.commitsNumber = commitsNumber;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
