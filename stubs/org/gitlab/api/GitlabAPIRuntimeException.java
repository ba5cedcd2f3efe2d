/* Stand-in for the GitLab client (API error raised while paging through projects): only what the plug-in calls. */
package org.gitlab.api;

/**
 * Carries a {@link GitlabAPIException} out of a project listing; the message is the cause's text.
 */
public class GitlabAPIRuntimeException extends RuntimeException {

    public GitlabAPIRuntimeException(GitlabAPIException cause) {
        super(cause);
    }
}
