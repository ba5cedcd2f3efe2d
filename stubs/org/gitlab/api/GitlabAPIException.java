/* Stand-in for the GitLab client (error answer of the GitLab API): only what the plug-in calls. */
package org.gitlab.api;

import java.io.IOException;

/**
 * An error answer of the GitLab API: the message is the body GitLab sent, the code its HTTP status.
 */
public class GitlabAPIException extends IOException {

    private final int responseCode;

    public GitlabAPIException(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
