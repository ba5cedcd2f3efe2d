/*
 * Holds one commit's display data for the REST layer. The constructor pulls the subject line, hash
 * and author fields out of a JGit commit and an AuthorInfo, and derives an issue link from the
 * subject. It stores the caller's issue summary, notes, comment count, smart-commit result and app
 * links as given, and the getters only read those fields back.
 */
package com.alnodex.jira.git.rest.commits;

import com.alnodex.jira.git.services.users.AuthorInfo;
import com.alnodex.jira.git.utils.B3StringUtils;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.eclipse.jgit.revwalk.RevCommit;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommitInfo
{

    /**
     * Every field is serialized as an element; unknown properties are ignored when reading JSON.
     */
    @XmlElement
    private          String                commitTimeIso;
    @XmlElement
    private          String                authorDisplayName;
    @XmlElement
    private          String                authorUserName;
    @XmlElement
    private          String                authorAvatarLink;
    @XmlElement
    private          String                issueLink;
    @XmlElement
    private          String                commitMessage;
    @XmlElement
    private          String                revisionId;        // sha1-name of the commit.
    @XmlElement
    private          String                issueSummary;
    @XmlElement
    private          String                jiraProfileLink;
    @XmlElement
    private          int                   repoId;
    @XmlElement
    private          int                   commentsCount;
    @XmlElement
    private          String                smartCommitProcessingResult;
                                                         
    @XmlElement
    private          String                gkCommitUrl;
                                                         
    /**
     * Boxed like glEnabled, so it can be null as well as true or false.
     */
    @XmlElement
    private          Boolean               gkEnabled;

    @XmlElement
    private          String                glCommitUrl;

    @XmlElement
    private          Boolean               glEnabled;

    /**
     * Holds the caller's list itself, not a copy.
     */
    @XmlElement
    private          Collection<CommitNoteInfo>      notes;


    /**
     * Neither commit nor authorInfo may be null, since both are dereferenced here; the other
     * object arguments are stored unchanged and may be null.
     */
    public CommitInfo(int repoId, RevCommit commit, String commitTimeIso, AuthorInfo authorInfo,
                      List<CommitNoteInfo> notes, String issueSummary, int commentsCount,
                      String smartCommitProcessingResult, String gkCommitUrl, Boolean gkEnabled,
                      String glCommitUrl, Boolean glEnabled)
    {
        this.commitTimeIso = commitTimeIso;
        this.authorDisplayName = authorInfo.getDisplayName();
        this.authorAvatarLink = authorInfo.getAvatarUrl();
        this.authorUserName = authorInfo.getUserName();
        // JGit's short message is the subject line, not the full commit body.
        this.commitMessage = commit.getShortMessage();
        // The issue link is derived from the same short message, so issue keys that appear only in
        // the body are not linked.
        this.issueLink = B3StringUtils.linkBugKeysWithinLimitedLength(commit.getShortMessage());
        // name() gives the 40-character hex form of the commit id.
        this.revisionId = commit.getId().name();
        this.notes = notes;
        this.issueSummary = issueSummary;
        this.commentsCount = commentsCount;
        this.jiraProfileLink = authorInfo.getProfileUrl();
        this.repoId = repoId;
        this.smartCommitProcessingResult = smartCommitProcessingResult;
        this.gkCommitUrl = gkCommitUrl;
        this.gkEnabled = gkEnabled;
        this.glCommitUrl = glCommitUrl;
        this.glEnabled = glEnabled;
    }


    public String getCommitTimeIso()
    {
        return commitTimeIso;
    }


    /**
     * Returns the int field widened to long.
     */
    public long getRepoId()
    {
        return repoId;
    }


    public String getAuthorDisplayName()
    {
        return authorDisplayName;
    }


    public String getAuthorAvatarLink()
    {
        return authorAvatarLink;
    }


    public String getIssueLink()
    {
        return issueLink;
    }


    public String getCommitMessage()
    {
        return commitMessage;
    }


    public String getRevisionId()
    {
        return revisionId;
    }


    public String getIssueSummary()
    {
        return issueSummary;
    }


    public String getJiraProfileLink()
    {
        return jiraProfileLink;
    }


    public String getAuthorUserName()
    {
        return authorUserName;
    }


    public int getCommentsCount()
    {
        return commentsCount;
    }


    public String getSmartCommitProcessingResult()
    {
        return smartCommitProcessingResult;
    }

    public String getGkCommitUrl()
    {
        return gkCommitUrl;
    }

    public Boolean getGkEnabled()
    {
        return gkEnabled;
    }

    public String getGlCommitUrl()
    {
        return glCommitUrl;
    }

    public Boolean getGlEnabled()
    {
        return glEnabled;
    }

}
