package com.alnodex.jira.git.rest.repository;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Body of POST /repository/{id}/pullRequest: the branches to merge, the title, the issue the
 * request is for and, for repositories of a tracked folder, the integration type.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreatePullRequestRequest {
    private String baseBranch;
    private String compareBranch;
    private String title;
    private String issueKey;
    private String integrationType;

    public String getBaseBranch() {
        return baseBranch;
    }

    public void setBaseBranch(String baseBranch) {
        this.baseBranch = baseBranch;
    }

    public String getCompareBranch() {
        return compareBranch;
    }

    public void setCompareBranch(String compareBranch) {
        this.compareBranch = compareBranch;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public String getIntegrationType() {
        return integrationType;
    }

    public void setIntegrationType(String integrationType) {
        this.integrationType = integrationType;
    }
}
