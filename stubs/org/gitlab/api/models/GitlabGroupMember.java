/* Stand-in for the GitLab client (API v4 group member): only what the plug-in uses. */
package org.gitlab.api.models;

public class GitlabGroupMember {
}
