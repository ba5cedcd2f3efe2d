/* Stand-in for the GitLab client (API v4 file written by a commit): only what the plug-in uses. */
package org.gitlab.api.models;

public class GitlabSimpleRepositoryFile {
}
