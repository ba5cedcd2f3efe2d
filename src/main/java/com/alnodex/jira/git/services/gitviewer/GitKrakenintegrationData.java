/*
 * Carries two parallel groups of link settings, each made of an enabled flag plus URLs for a
 * repository, a branch, a tag and a commit. Fields are bound directly for XML, and unknown JSON
 * properties are ignored on read. The class only stores values through plain getters and setters;
 * it builds and checks no URL itself. Instances are produced by the request handler's
 * createGitKrakenIntegrationData and serialized for the page.
 */
package com.alnodex.jira.git.services.gitviewer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitKrakenintegrationData {

    /**
     * The gk group: a flag and four URLs, one for each of repository, branch, tag and commit.
     */
    @XmlElement
    private boolean gkEnabled;
    @XmlElement
    private String gkRepoUrl;
    @XmlElement
    private String gkBranchUrl;
    @XmlElement
    private String gkTagUrl;
    @XmlElement
    private String gkCommitUrl;
    /**
     * The gl group mirrors the gk group field for field; the two flags are set independently.
     */
    @XmlElement
    private boolean glEnabled;
    @XmlElement
    private String glRepoUrl;
    @XmlElement
    private String glBranchUrl;
    @XmlElement
    private String glTagUrl;
    @XmlElement
    private String glCommitUrl;

    public boolean isGkEnabled() {
        return gkEnabled;
    }

    public void setGkEnabled(boolean gkEnabled) {
        this.gkEnabled = gkEnabled;
    }

    public String getGkRepoUrl() {
        return gkRepoUrl;
    }

    public void setGkRepoUrl(String gkRepoUrl) {
        this.gkRepoUrl = gkRepoUrl;
    }

    public String getGkBranchUrl() {
        return gkBranchUrl;
    }

    public void setGkBranchUrl(String gkBranchUrl) {
        this.gkBranchUrl = gkBranchUrl;
    }

    public String getGkTagUrl() {
        return gkTagUrl;
    }

    public void setGkTagUrl(String gkTagUrl) {
        this.gkTagUrl = gkTagUrl;
    }

    public String getGkCommitUrl() {
        return gkCommitUrl;
    }

    public void setGkCommitUrl(String gkCommitUrl) {
        this.gkCommitUrl = gkCommitUrl;
    }

    public boolean isGlEnabled() {
        return glEnabled;
    }

    public void setGlEnabled(boolean glEnabled) {
        this.glEnabled = glEnabled;
    }

    public String getGlRepoUrl() {
        return glRepoUrl;
    }

    public void setGlRepoUrl(String glRepoUrl) {
        this.glRepoUrl = glRepoUrl;
    }

    public String getGlBranchUrl() {
        return glBranchUrl;
    }

    public void setGlBranchUrl(String glBranchUrl) {
        this.glBranchUrl = glBranchUrl;
    }

    public String getGlTagUrl() {
        return glTagUrl;
    }

    public void setGlTagUrl(String glTagUrl) {
        this.glTagUrl = glTagUrl;
    }

    public String getGlCommitUrl() {
        return glCommitUrl;
    }

    public void setGlCommitUrl(String glCommitUrl) {
        this.glCommitUrl = glCommitUrl;
    }
}
