/*
 * Wraps a JGit RevCommit for one repository and reads commit metadata from it on each call, adding
 * a mutable branch set, the notes, the affected files and an optional change path. Branch sets can
 * be combined with another Revision of the same commit through mergeBranchInfo.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.alnodex.jira.git.services.issuetabpanels.summary.bean.FileInfo;
import com.alnodex.jira.git.utils.JGitUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jgit.revwalk.RevCommit;

public class RevisionInfo implements Revision {
        
    /**
     * Key function giving the full hex commit id, for example to map or deduplicate revisions by
     * commit.
     */
    public static final Function<RevisionInfo, String> GET_COMMIT_ID = o -> o.getCommit().name();
    
    private final int repositoryId;
    private final RevCommit commit;
    /**
     * A HashSet, so adding or merging the same branch twice keeps one entry; getBranches returns
     * it directly, so callers' changes show up here.
     */
    private final Set<String> branches = new HashSet<>();
    /**
     * Stored as passed; the two shorter constructors supply an immutable empty list.
     */
    private final Collection<NoteInfo> notes;
    /** Files, affected by the revision. */
    private List<FileInfo> files;
    /** Path of the associated change, or null if there is none. */
    private final String changePath;

    public RevisionInfo(final int repositoryId, final RevCommit commit) {
        // Delegates with no notes and, through the next constructor, a null change path.
        this(repositoryId, commit, Collections.emptyList());
    }

    public RevisionInfo(final int repositoryId, final RevCommit commit,
            final Collection<NoteInfo> noteInfos) {
        this(repositoryId, commit, noteInfos, null);
    }

    public RevisionInfo(final int repositoryId, final RevCommit commit,
            final Collection<NoteInfo> noteInfos, final String changePath) {
        this.repositoryId  = repositoryId;
        this.commit        = commit;
        this.notes         = noteInfos;
        this.changePath    = changePath;
    }

    @Override
    public int getRepositoryId() {
        return repositoryId;
    }

    @Override
    public String getRevisionName() {
        return commit.getName();
    }

    @Override
    public String getCommitMessage() {
        // Goes through JGitUtils.getLimitedMessage instead of the raw full message, unlike
        // RevisionInfoNoCommit, which stores getFullMessage.
        return JGitUtils.getLimitedMessage(commit);
    }

    @Override
    public int getCommitTime() {
        return commit.getCommitTime();
    }

    @Override
    public String getCommitterName() {
        return commit.getCommitterIdent().getName();
    }

    @Override
    public int getAuthorTime() {
        // Author time is converted from the ident's Date by JGitUtils, while commit time is read
        // directly from the commit as an int.
        return JGitUtils.dateToUnixtime(commit.getAuthorIdent().getWhen());
    }

    @Override
    public String getAuthorName() {
        return commit.getAuthorIdent().getName();
    }

    @Override
    public String getAuthorEMail() {
        return commit.getAuthorIdent().getEmailAddress();
    }

    @Override
    public Collection<String> getBranches() {
        return branches;
    }

    @Override
    public void addBranch(String branch) {
        branches.add(branch);
    }

    @Override
    public void mergeBranchInfo(Revision anotherRevision) {
        // Unions the other revision's branches into this set; nothing is ever removed.
        branches.addAll(anotherRevision.getBranches());
    }

    @Override
    public Collection<NoteInfo> getNotes() {
        return notes;
    }

    @Override
    public List<FileInfo> getFiles() {
        return files;
    }

    @Override
    public void setFiles(List<FileInfo> files) {
        // Null until set, since no constructor fills the file list.
        this.files = files;
    }

    public RevCommit getCommit() { return commit; }

    public String getChangePath() {
        return changePath;
    }
}
