/*
 * Access-denied exception for changing a commit's issue; it supplies its own advice text key and
 * answers with HTTP 403.
 */
package com.alnodex.jira.git.exceptions.operations;

import com.alnodex.jira.git.exceptions.AccessDeniedException;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public class AccessDeniedForCommitIssueChangeException extends AccessDeniedException {

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "bbb.gp.codereview.commit-issue-change-str.error.permissions-denied";
    }

    /**
     * Pins the status to 403, whatever the parent access-denied class would report.
     */
    @Override
    public Response.Status getStatus() {
        return Response.Status.FORBIDDEN;
    }
}
