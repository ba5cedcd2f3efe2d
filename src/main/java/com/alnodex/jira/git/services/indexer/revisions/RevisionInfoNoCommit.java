/*
 * Holds a revision's commit metadata as plain values instead of a live RevCommit, so it can be
 * built from stored fields or copied out of a commit once. It shares RevisionInfo's mutable branch
 * set, notes and later-set file list, and BY_DATE_ASC orders instances oldest first by commit
 * time, breaking ties by author time.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.alnodex.jira.git.services.issuetabpanels.summary.bean.FileInfo;
import com.alnodex.jira.git.utils.JGitUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jgit.revwalk.RevCommit;

public class RevisionInfoNoCommit implements Revision {
        
    /**
     * Keys by repository id, not by commit, so grouping with it collects all revisions of a
     * repository together.
     */
    public static final Function<RevisionInfoNoCommit, Integer> GET_ID =
        revInfo -> revInfo.getRepositoryId();

    /** Sorts revisions from oldest to latest. */
    public static final Comparator<RevisionInfoNoCommit> BY_DATE_ASC =
        // Compares commit time first, then author time.
        Comparator.<RevisionInfoNoCommit, Integer>comparing(r -> r.getCommitTime())
            .thenComparing(r -> r.getAuthorTime());
    
    /**
     * All metadata fields are final and set once in the constructor; only branches and files
     * change later.
     */
    private final int       repositoryId;
    /** Commit hash as String. */
    private final String    revisionName;
    /**
     * Holds the full message when built from a RevCommit, whereas RevisionInfo returns a limited
     * message.
     */
    private final String    commitMessage;
    private final int       commitTime;
    private final String    committerName;
    private final int       authorTime;
    private final String    authorName;
    private final String    authorEMail;

    /**
     * A HashSet, so duplicate branch names collapse to one; returned directly by getBranches.
     */
    private final Set<String> branches = new HashSet<>();
    /**
     * Stored by reference as passed.
     */
    private final Collection<NoteInfo> notes;
    /** Files, affected by the revision. */
    private List<FileInfo> files;

    /**
     * Stores every value as given, with no checks, so null names or notes pass straight through to
     * the getters.
     */
    public RevisionInfoNoCommit(final int repositoryId,
            final String revisionName, final String commitMessage, final int commitTime,
            final String committerName, final int authorTime,
            final String authorName, final String authorEMail,
            final Collection<NoteInfo> noteInfos) {
        this.repositoryId  = repositoryId;
        this.revisionName  = revisionName;
        this.commitMessage = commitMessage;
        this.commitTime    = commitTime;
        this.committerName = committerName;
        this.authorTime    = authorTime;
        this.authorName    = authorName;
        this.authorEMail   = authorEMail;
        this.notes         = noteInfos;
    }

    /**
     * Copies each field from the commit once, so the RevCommit is not kept afterwards. The id
     * comes from commit.name(), the message is the full message, and author time is converted from
     * the ident's Date by JGitUtils.
     */
    public RevisionInfoNoCommit(final int repositoryId,
            final RevCommit commit, final Collection<NoteInfo> noteInfos) {
        this(repositoryId, commit.name(), commit.getFullMessage(), commit.getCommitTime(),
            commit.getCommitterIdent().getName(),
            JGitUtils.dateToUnixtime(commit.getAuthorIdent().getWhen()), commit.getAuthorIdent().getName(),
            commit.getAuthorIdent().getEmailAddress(), noteInfos);
    }

    @Override
    public int getRepositoryId() {
        return repositoryId;
    }

    @Override
    public String getRevisionName() {
        return revisionName;
    }

    @Override
    public String getCommitMessage() {
        return commitMessage;
    }

    @Override
    public int getCommitTime() {
        return commitTime;
    }

    @Override
    public String getCommitterName() {
        return committerName;
    }

    @Override
    public int getAuthorTime() {
        return authorTime;
    }

    @Override
    public String getAuthorName() {
        return authorName;
    }

    @Override
    public String getAuthorEMail() {
        return authorEMail;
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
        // Unions another revision's branches into this set, as RevisionInfo does, so revisions of
        // either type can be merged.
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
        // Null until this is called, since neither constructor fills the file list.
        this.files = files;
    }
}
