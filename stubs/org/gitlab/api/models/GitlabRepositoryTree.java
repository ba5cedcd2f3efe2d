/* Stand-in for the GitLab client (API v4 repository tree entry): only what the plug-in uses. */
package org.gitlab.api.models;

public class GitlabRepositoryTree {
}
