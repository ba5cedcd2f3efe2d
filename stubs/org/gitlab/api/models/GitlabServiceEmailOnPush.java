/* Stand-in for the GitLab client (API v4 emails-on-push integration): only what the plug-in uses. */
package org.gitlab.api.models;

public class GitlabServiceEmailOnPush {
}
