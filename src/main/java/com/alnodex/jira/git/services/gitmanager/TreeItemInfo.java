package com.alnodex.jira.git.services.gitmanager;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * An entry (file or folder) of a repository tree, with the last commit that changed it once
 * that is known.
 */
public class TreeItemInfo {

    private final String path;
    private boolean directory;
    private RevCommit lastCommit;

    /**
     * @param path path from the repository root, e.g. "src/main/App.java"
     */
    public TreeItemInfo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    /**
     * @return the last commit that changed the entry, null until it is filled in
     */
    public RevCommit getLastCommit() {
        return lastCommit;
    }

    public void setLastCommit(RevCommit lastCommit) {
        this.lastCommit = lastCommit;
    }
}
