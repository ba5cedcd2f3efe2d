/*
 * Read-only view of a stored review comment, returned to clients through JAXB via its public
 * getters. buildCommentData turns a ReviewCommentV2 row into this view. It resolves the linked
 * Jira issue into link HTML, formats the time for the current user and looks up author details.
 * ConversationsMap groups these objects by file and line numbers.
 */
package com.alnodex.jira.git.services.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.JiraKeyUtils;
import com.alnodex.jira.git.ao.model.ReviewCommentV2;
import com.alnodex.jira.git.services.users.AuthorInfo;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * PUBLIC_MEMBER binds public getters and setters and public fields, so the getters below define
 * the serialized form.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CommentData
{

    /**
     * Looks up the issue only when the comment has a created-issue id; the issue link HTML stays
     * null otherwise, and the constructor turns that into an empty string.
     */
    public static CommentData buildCommentData(ReviewCommentV2 c, GitJiraUsersUtil gitJiraUsersUtil,
                                               IssueManager issueManager)
    {
        Issue issue = (c.getCreatedIssueId() == null ? null : issueManager.getIssueObject(c.getCreatedIssueId()));
        // linkBugKeys turns the issue key into link HTML; replacing each double quote with a
        // single quote leaves the result free of double quotes.
        String issueLinkHtml = issue == null ? null : JiraKeyUtils.linkBugKeys(issue.getKey()).replace("\"", "\'");

        // The comment time is formatted to ISO for the current user, and the author is resolved by
        // Jira user name.
        return new CommentData(c.getID(), c.getCommentText(), gitJiraUsersUtil.formatToIsoForCurrentUser(c.getCommentTime()),
            c.getCreatedIssueId(), c.getRepoId(), c.getFilename(), c.getCommit(), c.getOldLineNumber(), c.getNewLineNumber(),
            gitJiraUsersUtil.getAuthorInfoByJiraName(c.getAuthor()), issueLinkHtml);
    }

    private final int id;
    private final String text;
    private final String timeIso;
    private final Long issueId;
    private final int repoId;
    private final String filename;
    private final String commitId;
    /**
     * Unlike the other fields, both line numbers are mutable. ConversationsMap computes its keys
     * from them when it is built, so a later setter call does not move a comment to another
     * conversation.
     */
    private Long oldLineNumber;
    private Long newLineNumber;
    private final AuthorInfo authorInfo;
    private final String issueLinkHtml;

    public CommentData(int id, String text, String timeIso, Long issueId, int repoId, String filename, String commitId,
                       Long oldLineNumber, Long newLineNumber, AuthorInfo authorInfo, String issueLinkHtml)
    {
        this.id = id;
        this.text = text;
        this.timeIso = timeIso;
        this.issueId = issueId;
        this.repoId = repoId;
        this.filename = filename;
        this.commitId = commitId;
        this.oldLineNumber = oldLineNumber;
        this.newLineNumber = newLineNumber;
        this.authorInfo = authorInfo;
        // A null link becomes an empty string, so getIssueLinkHtml never returns null.
        this.issueLinkHtml = (issueLinkHtml == null ? "" : issueLinkHtml);
    }

    public AuthorInfo getAuthorInfo() {
        return authorInfo;
    }

    public String getIssueLinkHtml() {
        return issueLinkHtml;
    }

    public int getId()
    {
        return id;
    }

    public String getText()
    {
        return text;
    }

    public String getTimeIso()
    {
        return timeIso;
    }

    public Long getIssueId()
    {
        return issueId;
    }

    public int getRepoId()
    {
        return repoId;
    }

    public String getFilename()
    {
        return filename;
    }

    public String getCommitId()
    {
        return commitId;
    }

    public Long getNewLineNumber()
    {
        return newLineNumber;
    }

    public Long getOldLineNumber()
    {
        return oldLineNumber;
    }

    public void setOldLineNumber(Long oldLineNumber)
    {
        this.oldLineNumber = oldLineNumber;
    }

    public void setNewLineNumber(Long newLineNumber)
    {
        this.newLineNumber = newLineNumber;
    }

}
