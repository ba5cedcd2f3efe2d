/*
 * Describes one branch of a repository for the issue web panel. It adds a repository id and name,
 * viewer and API flags, and a commit id to BranchInfoBase's name, URLs and ahead/behind counts.
 * Serialisation reads the fields directly, so commitId, which is marked transient, never reaches
 * the output. The nine-argument constructor leaves ahead and behind at 0 and marks them absent;
 * the eleven-argument one stores them and marks them present.
 */
package com.alnodex.jira.git.rest.issuewebpanel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Contains info for a single repository branch. Shown in issuewebpanel.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BranchInfo extends BranchInfoBase
{
    private int repoId;
    private String repoName;
    private boolean isGitViewerEnabled;
    private boolean isRepoApiEnabled;
    @XmlTransient
    private String commitId; // Optional field, not serialized

    public BranchInfo()
    {
    }

    /**
     * Delegates to the nine-argument constructor, then sets the counts and raises the flag. So
     * ahead 3, behind 0 is reported as present, unlike the 0/0 left by the shorter constructor.
     */
    public BranchInfo(String name, int repoId, String repoName, boolean isGitViewerEnabled, boolean isRepoApiEnabled,
                      String commitId, String externalUrl, String gkBranchUrl, String glBranchUrl, int ahead, int behind)
    {
        this(name, repoId, repoName, isGitViewerEnabled, isRepoApiEnabled, commitId, externalUrl,
            gkBranchUrl, glBranchUrl);
        this.ahead = ahead;
        this.behind = behind;

        isAheadBehindPresented = true;
    }

    /**
     * Goes through BranchInfoBase's four-argument constructor, which sets isAheadBehindPresented
     * to false.
     */
    public BranchInfo(String name, int repoId, String repoName, boolean isGitViewerEnabled, boolean isRepoApiEnabled,
                      String commitId, String externalUrl, String gkBranchUrl, String glBranchUrl)
    {
        super(name, externalUrl, gkBranchUrl, glBranchUrl);

        this.repoId = repoId;
        this.repoName = repoName;
        this.isGitViewerEnabled = isGitViewerEnabled;
        this.isRepoApiEnabled = isRepoApiEnabled;
        this.commitId = commitId;
    }

    /**
     * Always goes through the ahead/behind constructor, then copies the source's flag, so the copy
     * reports the counts as present only when the source did.
     */
    public BranchInfo(BranchInfo other){
        this(other.name, other.repoId, other.repoName, other.isGitViewerEnabled, other.isRepoApiEnabled, other.commitId,
                other.externalUrl, other.gkBranchUrl, other.glBranchUrl, other.ahead, other.behind);
        isAheadBehindPresented = other.isAheadBehindPresented;
    }

    public int getRepoId()
    {
        return repoId;
    }

    public String getRepoName()
    {
        return repoName;
    }

    public void setRepoName(String repoName)
    {
        this.repoName = repoName;
    }

    public void setRepoId(int repoId)
    {
        this.repoId = repoId;
    }

    public boolean getIsGitViewerEnabled()
    {
        return isGitViewerEnabled;
    }

    public void setIsGitViewerEnabled(boolean isGitViewerEnabled)
    {
        this.isGitViewerEnabled = isGitViewerEnabled;
    }

    public String getCommitId()
    {
        return commitId;
    }

    public void setCommitId(String commitId)
    {
        this.commitId = commitId;
    }

    public boolean isRepoApiEnabled() {
        return isRepoApiEnabled;
    }

    public void setRepoApiEnabled(boolean repoApiEnabled) {
        isRepoApiEnabled = repoApiEnabled;
    }
}
