/* Stand-in for the GitLab client (API v4 SSH key): only what the plug-in uses. */
package org.gitlab.api.models;

public class GitlabSSHKey {
}
