/* Stand-in for the host API (project versions): only what the plug-in calls. */
package com.atlassian.jira.project.version;

import java.util.Collection;
import com.atlassian.jira.issue.Issue;

public interface VersionManager {
    Collection<Issue> getIssuesWithFixVersion(Version version);

    Collection<Issue> getIssuesWithAffectsVersion(Version version);
}
