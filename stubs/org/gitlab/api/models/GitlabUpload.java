/* Stand-in for the GitLab client (API v4 uploaded file): only what the plug-in uses. */
package org.gitlab.api.models;

public class GitlabUpload {
}
