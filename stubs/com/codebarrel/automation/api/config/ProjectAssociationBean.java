/* Stand-in for the host API (automation add-on, rule project scope): only what the plug-in calls. */
package com.codebarrel.automation.api.config;

/** A project a rule is limited to. */
public class ProjectAssociationBean {
    private final String projectId;

    public ProjectAssociationBean(String projectId) {
        this.projectId = projectId;
    }

    /** @return the project's numeric id as text */
    public String getProjectId() {
        return projectId;
    }
}
