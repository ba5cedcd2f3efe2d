/*
 * Deprecated Active Objects entity for a review comment on a file within a commit of a repository.
 * It can be tied to a pull request and to a created issue id. The old and new line numbers are
 * nullable Longs, so either may be absent. Filename is indexed, and the text column is
 * unlimited-length and required.
 */
package com.alnodex.jira.git.ao.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;

/** @deprecated new version of entity is {@link com.alnodex.jira.git.ao.model.ReviewCommentV2} */
@Preload
@Deprecated
public interface ReviewComment extends Entity {

    Integer getPullRequestId();

    void setPullRequestId(Integer pullReqId);

    @NotNull
    int getRepoId();

    void setRepoId(int repoId);

    @NotNull
    String getCommit();

    void setCommit(String commit);


    Long getOldLineNumber();

    void setOldLineNumber(Long oldLineNumber);

    Long getNewLineNumber();

    void setNewLineNumber(Long newLineNumber);

    @NotNull @Indexed
	String getFilename();

    void setFilename(String filename);


    @NotNull
    String getAuthor();

    void setAuthor(String author);

    @NotNull @StringLength(StringLength.UNLIMITED)
    String getText();

    void setText(String text);


    @NotNull
    Date getTime();

    void setTime(Date time);


    Long getCreatedIssueId();

    void setCreatedIssueId(Long issueId);


}
