/* Stand-in for the GitLab client (credentials refused when connecting): only what the plug-in calls. */
package org.gitlab.api;

import java.io.IOException;

/**
 * GitLab answered 401 to the credential check that {@link GitlabAPI#create} makes.
 */
public class GitlabWrongCredentialsException extends IOException {

    public GitlabWrongCredentialsException(GitlabAPIException cause) {
        super(cause.getMessage(), cause);
    }
}
