/* Stand-in for the GitLab client (API v4 comparison of two commits): only what the plug-in uses. */
package org.gitlab.api.models;

public class GitlabCommitComparison {
}
