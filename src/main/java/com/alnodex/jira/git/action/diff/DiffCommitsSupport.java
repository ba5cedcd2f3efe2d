/*
 * Defines what a diff page reads from its action: commit ids, viewer flags, whether comments are
 * allowed, the files to render, and the comment thread for one line at a revision.
 */
package com.alnodex.jira.git.action.diff;

import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.alnodex.jira.git.services.comments.CommentData;

import java.util.Collection;

/**
 * Support for creating diff rows for commit-to-commit diffs
 *
 */
public interface DiffCommitsSupport {
    String getPrevCommitId();

    String getCurrentCommitId();

    boolean isGitViewerEnabled();

    boolean isSourcesDiffViewEnabled();

    boolean getAllowComments();

    Collection<SourceFile> getFiles() throws Exception;

    Collection<CommentData> getConversation(SourceFile file, CodeLine line, String revision);
}
