/*
 * Checked exception that holds an autoincrement id and a repository id and builds its message from
 * both only when getMessage is called, since no message reaches the Exception constructor.
 */
package com.alnodex.jira.git.exceptions.internal;

public class MigrationInfiniteLoopException extends Exception {

    private final int autoincermentId;

    private final int repoId;

    public MigrationInfiniteLoopException(int autoincermentId, int repoId) {
        this.autoincermentId = autoincermentId;
        this.repoId = repoId;
    }

    @Override
    public String getMessage() {
        return "It was expected autoincrement is sequential and next id is not greater then " +
                autoincermentId + ", but was " + repoId + ".";
    }
}
