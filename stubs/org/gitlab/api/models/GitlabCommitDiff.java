/* Stand-in for the GitLab client (API v4 commit diff): only what the plug-in uses. */
package org.gitlab.api.models;

public class GitlabCommitDiff {
}
