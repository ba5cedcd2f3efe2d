/*
 * Checked exception that holds an expected id and a repository id, formats both into its message
 * on demand, and exposes the repository id to callers.
 */
package com.alnodex.jira.git.exceptions.internal;

public class MigrationNonSequentialAutoincrementException extends Exception {

    private final int id;

    private final int repoId;

    public MigrationNonSequentialAutoincrementException(int id, int repoId) {
        this.id = id;
        this.repoId = repoId;
    }

    @Override
    public String getMessage() {
        return "It was expected autoincrement is sequential and next id is not greater then " +
                id + ", but was " + repoId + ".";
    }

    /**
     * Only repoId has an accessor; the other id is reachable only through the message text.
     */
    public int getRepoId() {
        return repoId;
    }

}
