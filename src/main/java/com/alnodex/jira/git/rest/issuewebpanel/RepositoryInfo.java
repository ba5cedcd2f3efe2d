/*
 * Holds one repository's id and name, two nullable feature flags and lists of branches and merge
 * requests for serialization; with field-based binding every non-static field, including the
 * package-private lists, is bound rather than the getters.
 */
package com.alnodex.jira.git.rest.issuewebpanel;

import com.alnodex.jira.git.rest.publicmodels.MergeRequestInfo;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(value = XmlAccessType.FIELD)
public class RepositoryInfo {
    private int repoId;
    private String repoName;
    /**
     * Boxed so a flag can be left null, as MergeRequestsInfo does when it builds a repository from
     * merge requests alone.
     */
    private Boolean isGitViewerEnabled;
    private Boolean isRepoApiEnabled;
    /**
     * Package-private, so same-package code can reach these lists directly; the constructor stores
     * the passed lists as they are, so adds made through getMergeRequests change the list the
     * caller supplied.
     */
    List<BranchInfoBase> branches;
    List<MergeRequestInfo> mergeRequests;

    @VisibleForTesting
    public RepositoryInfo() {
    }

    public RepositoryInfo(int repoId, String repoName, Boolean isGitViewerEnabled, Boolean isRepoApiEnabled,
                          List<BranchInfoBase> branches, List<MergeRequestInfo> mergeRequests) {
        this.repoId = repoId;
        this.repoName = repoName;
        this.isGitViewerEnabled = isGitViewerEnabled;
        this.isRepoApiEnabled = isRepoApiEnabled;
        this.branches = branches;
        this.mergeRequests = mergeRequests;
    }

    public int getRepoId() {
        return repoId;
    }
    public void setRepoId(int repoId) { this.repoId = repoId; }

    public String getRepoName() {
        return repoName;
    }
    public void setRepoName(String repoName) { this.repoName = repoName; }

    public Boolean isGitViewerEnabled() {
        return isGitViewerEnabled;
    }
    public void setGitViewerEnabled(Boolean isGitViewerEnabled) { this.isGitViewerEnabled = isGitViewerEnabled; }

    public Boolean isRepoApiEnabled() {
        return isRepoApiEnabled;
    }
    public void setRepoApiEnabled(Boolean isRepoApiEnabled) { this.isRepoApiEnabled = isRepoApiEnabled; }

    public List<BranchInfoBase> getBranches() {
        return branches;
    }
    public void setBranches(List<BranchInfoBase> branches) { this.branches = branches; }

    public List<MergeRequestInfo> getMergeRequests() {
        return mergeRequests;
    }
    public void setMergeRequests(List<MergeRequestInfo> mergeRequests) {
        this.mergeRequests = mergeRequests;
    }
}
