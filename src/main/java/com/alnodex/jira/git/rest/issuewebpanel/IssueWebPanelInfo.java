/*
 * Carries the issue web panel data: a commit count, the repository list and several feature and
 * permission flags. Serialisation reads the package-private fields directly. The flags are boxed
 * Booleans, so they stay null unless set by the all-arguments constructor or a setter.
 */
package com.alnodex.jira.git.rest.issuewebpanel;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IssueWebPanelInfo
{
    /**
     * With field access, serialisation uses these field names regardless of the getter names.
     */
    Integer commitCount;
    Collection<RepositoryInfo> repositories;
    Boolean enableBranchCreation;
    Boolean enablePullReqCreation;
    Boolean gkEnabled;
    Boolean glEnabled;
    Boolean notAllPermissions;

    /**
     * Needed for deserialisation; every field stays null.
     */
    public IssueWebPanelInfo()
    {
    }

    public IssueWebPanelInfo(Integer commitCount, Collection<RepositoryInfo> repositories, Boolean enableBranchCreation, Boolean enablePullReqCreation,
                             Boolean gkEnabled, Boolean glEnabled, Boolean notAllPermissions)
    {
        this.commitCount = commitCount;
        this.repositories = repositories;
        this.enableBranchCreation = enableBranchCreation;
        this.enablePullReqCreation = enablePullReqCreation;
        this.gkEnabled = gkEnabled;
        this.glEnabled = glEnabled;
        this.notAllPermissions = notAllPermissions;
    }

    public Integer getCommitCount()
    {
        return commitCount;
    }

    public void setCommitCount(Integer commitCount)
    {
        this.commitCount = commitCount;
    }

    public Collection<RepositoryInfo> getRepositories()
    {
        return repositories;
    }

    public void setRepositories(Collection<RepositoryInfo> repositories)
    {
        this.repositories = repositories;
    }

    public Boolean getEnableBranchCreation() {
         return enableBranchCreation;
    }

    public void setEnableBranchCreation(final Boolean enableBranchCreation) {
        this.enableBranchCreation = enableBranchCreation;
    }

    public Boolean getEnablePullReqCreation() {
        return enablePullReqCreation;
    }

    public void setEnablePullReqCreation(Boolean enablePullReqCreation) {
        this.enablePullReqCreation = enablePullReqCreation;
    }

    /**
     * Returns the boxed value, which may be null, so a caller that unboxes it to boolean would
     * throw NullPointerException. The same holds for isGlEnabled and isNotAllPermissions.
     */
    public Boolean isGkEnabled() {
        return gkEnabled;
    }

    public void setGkEnabled(Boolean gkEnabled) {
        this.gkEnabled = gkEnabled;
    }

    public Boolean isGlEnabled() {
        return glEnabled;
    }

    public void setGlEnabled(Boolean glEnabled) {
        this.glEnabled = glEnabled;
    }

    public Boolean isNotAllPermissions() {
        return notAllPermissions;
    }

    public void setNotAllPermissions(Boolean notAllPermissions) {
        this.notAllPermissions = notAllPermissions;
    }

}
