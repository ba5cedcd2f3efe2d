/*
 * Deprecated Active Objects table PullRequest, which links an issue and a repository to a request
 * between two branches, with an open or closed state, an author and a creation time.
 */
package com.alnodex.jira.git.ao.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("PullRequest")
@Deprecated // do not use anymore
public interface PullRequestEntry extends Entity {

    @NotNull
    Long getIssueId();

    @NotNull
    Integer getRepoId();

    @NotNull
    ConfType getFromType();

    @NotNull
    String getFrom();

    /**
     * Only from, to and state have setters in this interface.
     */
    void setFrom(String from);

    @NotNull
    ConfType getToType();

    @NotNull
    String getTo();

    void setTo(String to);

    @NotNull
    State getState();

    void setState(State state);

    @NotNull
    String getAuthor();

    @NotNull
    Date getCreateTime();

    enum ConfType {
        BRANCH
    }

    enum State {
        OPEN, CLOSED
    }

}
