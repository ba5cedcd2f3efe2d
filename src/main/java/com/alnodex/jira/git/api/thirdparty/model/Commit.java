/*
 * Plain data holder for one commit, with its author, notes and changed files as nested types; each
 * field is stored and returned unchanged by its setter and getter, with no checks. Fields left
 * unset keep Java defaults: null for objects, 0 for commitTimeMSec and repositoryId, false for
 * added and deleted.
 */
package com.alnodex.jira.git.api.thirdparty.model;

import java.util.Collection;
import java.util.List;

/**
 * A commit as the third-party Java API ({@code CommitService}) hands it out. Files are null
 * unless they were asked for; notes are null when the commit has none recorded.
 */
public class Commit {

    private String revision;
    private String message;
    private long commitTimeMSec;
    private Collection<String> branches;
    private Author author;
    /**
     * A primitive int, so an unset repository reads as 0, whereas PullRequest keeps its repository
     * id as a nullable Integer.
     */
    private int repositoryId;
    private List<Note> notes;
    private List<File> files;

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return commit time in milliseconds since the epoch
     */
    public long getCommitTimeMSec() {
        return commitTimeMSec;
    }

    public void setCommitTimeMSec(long commitTimeMSec) {
        this.commitTimeMSec = commitTimeMSec;
    }

    public Collection<String> getBranches() {
        return branches;
    }

    /**
     * Stores the given collection itself, without copying, so later changes by the caller show
     * through this commit.
     */
    public void setBranches(Collection<String> branches) {
        this.branches = branches;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public int getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(int repositoryId) {
        this.repositoryId = repositoryId;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    /**
     * Returns the stored list itself, not a copy; a caller that changes it changes this commit.
     */
    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    /**
     * Author as two plain strings; either stays null until set, and nothing checks the form of the
     * email.
     */
    public static class Author {
        private String name;
        private String email;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }

    /**
     * A git note of the commit: the notes ref it comes from and its text.
     */
    public static class Note {
        /**
         * Both fields stay null until set; nothing here ties the namespace to a ref that exists.
         */
        private String namespace;
        private String message;

        public String getNamespace() {
            return namespace;
        }

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * A file changed by the commit, with its line counts.
     */
    public static class File {
        private String path;
        /**
         * Line counts are boxed, so null means no count was set and stays distinct from a count of
         * 0.
         */
        private Long linesAdded;
        private Long linesChanged;
        private Long linesDeleted;
        /**
         * Two independent flags, both false by default, which is also how a file that was neither
         * added nor deleted reads.
         */
        private boolean added;
        private boolean deleted;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public Long getLinesAdded() {
            return linesAdded;
        }

        public void setLinesAdded(Long linesAdded) {
            this.linesAdded = linesAdded;
        }

        public Long getLinesChanged() {
            return linesChanged;
        }

        public void setLinesChanged(Long linesChanged) {
            this.linesChanged = linesChanged;
        }

        public Long getLinesDeleted() {
            return linesDeleted;
        }

        public void setLinesDeleted(Long linesDeleted) {
            this.linesDeleted = linesDeleted;
        }

        public boolean isAdded() {
            return added;
        }

        public void setAdded(boolean added) {
            this.added = added;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }
    }
}
