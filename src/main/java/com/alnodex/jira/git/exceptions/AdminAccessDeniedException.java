/*
 * Narrows AccessDeniedException to a missing admin privilege by swapping only the message key.
 */
package com.alnodex.jira.git.exceptions;

public class AdminAccessDeniedException extends AccessDeniedException {
    @Override
    public String getMessage() {
        return getText("git.admin.privilege.required");
    }
}
