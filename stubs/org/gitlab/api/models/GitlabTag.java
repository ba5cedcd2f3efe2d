/* Stand-in for the GitLab client (API v4 tag): only what the plug-in uses. */
package org.gitlab.api.models;

public class GitlabTag {
}
