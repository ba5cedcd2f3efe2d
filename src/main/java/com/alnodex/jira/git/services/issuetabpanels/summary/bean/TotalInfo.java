/*
 * Holds aggregate totals for a summary: first and last commit dates, line counts through
 * HasLineCounts, commit and comment counts, and numbers of added, changed and deleted files.
 */
package com.alnodex.jira.git.services.issuetabpanels.summary.bean;

import com.alnodex.common.git.diff.bean.HasLineCounts;

import java.util.Date;

public class TotalInfo implements HasLineCounts {
    /**
     * Dates stay null until set, unlike the counters below, so a summary with no commits has no
     * dates.
     */
    private Date firstCommitDate;
    private Date lastCommitDate;

    /**
     * Counters start at zero so a total with no input reads 0; each setter replaces the value
     * rather than adding, so any summing happens before the call.
     */
    private Long linesAdded = 0L;
    private Long linesChanged = 0L;
    private Long linesDeleted = 0L;

    /**
     * Commit and comment counts also start at zero, as boxed Integers.
     */
    private Integer commitCount = 0;
    private Integer commentCount = 0;

    /**
     * File counts split by kind of change, parallel to the added, changed and deleted line counts.
     */
    private Integer filesAdded = 0;
    private Integer filesChanged = 0;
    private Integer filesDeleted = 0;

    public Date getFirstCommitDate() {
        return firstCommitDate;
    }

    public void setFirstCommitDate(Date firstCommitDate) {
        this.firstCommitDate = firstCommitDate;
    }

    public Date getLastCommitDate() {
        return lastCommitDate;
    }

    public void setLastCommitDate(Date lastCommitDate) {
        this.lastCommitDate = lastCommitDate;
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

    public Integer getFilesAdded() {
        return filesAdded;
    }

    public void setFilesAdded(Integer filesAdded) {
        this.filesAdded = filesAdded;
    }

    public Integer getFilesChanged() {
        return filesChanged;
    }

    public void setFilesChanged(Integer filesChanged) {
        this.filesChanged = filesChanged;
    }

    public Integer getFilesDeleted() {
        return filesDeleted;
    }

    public void setFilesDeleted(Integer filesDeleted) {
        this.filesDeleted = filesDeleted;
    }

    public Integer getCommitCount() {
        return commitCount;
    }

    public void setCommitCount(Integer commitCount) {
        this.commitCount = commitCount;
    }

    public Integer getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(Integer commentCount) {
        this.commentCount = commentCount;
    }
}
