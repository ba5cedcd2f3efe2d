/*
 * Immutable snapshot of one pull request entry, joined with data from its Jira issue.
 * createPullRequestData looks up the issue by the entry's issue id and passes the issue's key and
 * sub-task flag to the constructor. The constructor also builds the HTML link for that key. All
 * fields are set once and are read only through getters.
 */
package com.alnodex.jira.git.services.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.JiraKeyUtils;
import com.alnodex.jira.git.ao.model.PullRequestEntryV2;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Pull request information with the related issue.
 */
@XmlAccessorType
public class PullRequestData {

    private final int id;
    private final long issueId;
    private final String issueKey;
    private final boolean isSubTask;
    /** html representation of issue key */
    private final String issueLinkHtml;
    private final int repoId;
    private final String fromRef;
    private final String toRef;
    private final PullRequestEntryV2.State state;
    private final String author;
    private final Date createTime;

    /**
     * If the issue manager finds no issue for the id, the key stays null and the sub-task flag
     * false. The object is still built from the entry's own ids, refs, state, author and creation
     * time, so callers must accept a null key.
     */
    public static PullRequestData createPullRequestData(PullRequestEntryV2 entry, IssueManager issueManager) {
        Issue issue = issueManager.getIssueObject(entry.getIssueId());
        String issueKey = issue == null ? null : issue.getKey();
        boolean isSubTask = issue != null ? issue.isSubTask() : false;
        return new PullRequestData(entry.getID(), entry.getIssueId(), issueKey, isSubTask,
                entry.getRepoId(), entry.getFromRef(), entry.getToRef(), entry.getState(), entry.getAuthor(), entry.getCreateTime());
    }

    /**
     * The parameter isSubIssue fills the isSubTask field.
     */
    public PullRequestData(int id,
                           long issueId,
                           String issueKey,
                           boolean isSubIssue,
                           int repoId,
                           String fromRef,
                           String toRef,
                           PullRequestEntryV2.State state,
                           String author,
                           Date createTime) {
        this.id = id;
        this.issueId = issueId;
        this.issueKey = issueKey;
        this.isSubTask = isSubIssue;
        // The HTML link is built only for a non-null key. A null key leaves issueLinkHtml null, so
        // JiraKeyUtils never receives null.
        this.issueLinkHtml = issueKey == null ? null : JiraKeyUtils.linkBugKeys(issueKey);
        this.repoId = repoId;
        this.fromRef = fromRef;
        this.toRef = toRef;
        this.state = state;
        this.author = author;
        this.createTime = createTime;
    }

    public int getId() {
        return id;
    }

    public long getIssueId() {
        return issueId;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public boolean isSubTask() {
        return isSubTask;
    }

    public String getIssueLinkHtml() {
        return issueLinkHtml;
    }

    public int getRepoId() {
        return repoId;
    }


    public String getFromRef() {
        return fromRef;
    }

    public String getToRef() {
        return toRef;
    }

    public PullRequestEntryV2.State getState() {
        return state;
    }

    public String getAuthor() {
        return author;
    }

    public Date getCreateTime() {
        return createTime;
    }

}
