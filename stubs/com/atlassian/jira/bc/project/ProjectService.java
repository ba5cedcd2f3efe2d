/* Stand-in for the host API (project service): only what the plug-in calls. */
package com.atlassian.jira.bc.project;

import java.util.List;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleWarningCollection;

public interface ProjectService {
    ServiceOutcome<List<Project>> getAllProjects(ApplicationUser user);

    GetProjectResult getProjectByKey(ApplicationUser user, String key);

    GetProjectResult getProjectByKey(String key);

    long getProjectCount();

    /** A project (null when not found or not visible) with the errors met while getting it. */
    class GetProjectResult extends ServiceResultImpl {
        private final Project project;

        public GetProjectResult(ErrorCollection errorCollection, Project project) {
            super(errorCollection, new SimpleWarningCollection());
            this.project = project;
        }

        public Project getProject() {
            return project;
        }
    }
}
