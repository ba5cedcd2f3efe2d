/*
 * Active Objects table ReviewCommentV2, named as the replacement in ReviewComment's deprecation
 * note, with the same columns except that text and time become commentText and commentTime.
 */
package com.alnodex.jira.git.ao.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("ReviewCommentV2")
public interface ReviewCommentV2 extends Entity {

    Integer getPullRequestId();

    void setPullRequestId(Integer pullReqId);

    @NotNull
    int getRepoId();

    void setRepoId(int repoId);

    @NotNull
    String getCommit();

    void setCommit(String commit);


    /**
     * Nullable Long, like the new line number below, so a comment may carry either line, both or
     * neither.
     */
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

    /**
     * Unlimited length and required, so an empty comment must still be stored as a non-null
     * string.
     */
    @NotNull @StringLength(StringLength.UNLIMITED)
    String getCommentText();

    void setCommentText(String commentText);


    @NotNull
    Date getCommentTime();

    void setCommentTime(Date commentTime);


    /**
     * Nullable; only set when the comment is linked to an issue id.
     */
    Long getCreatedIssueId();

    void setCreatedIssueId(Long issueId);


}
