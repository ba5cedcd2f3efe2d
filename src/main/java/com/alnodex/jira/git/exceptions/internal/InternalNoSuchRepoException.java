/*
 * Internal error for an unknown repository id, whose message joins the generic operation error
 * with the id text.
 */
package com.alnodex.jira.git.exceptions.internal;

public class InternalNoSuchRepoException extends InternalGitPluginErrorException {

    public InternalNoSuchRepoException(int repoId) {
        super("Repository with id " + repoId + " doesn't exist.");
    }

    /**
     * For example, id 7 gives "<operation error>: Repository with id 7 doesn't exist."
     */
    @Override
    public String getMessage() {
        return super.getMessage() + ": " + super.getAdvice();
    }
}
