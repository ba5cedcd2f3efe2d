/*
 * Contract for one indexed commit: its repository id, revision name, message, committer and author
 * details with times, plus branches, notes and changed files. Branches, merged branch info from
 * another revision and the file list can be changed.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.alnodex.jira.git.services.issuetabpanels.summary.bean.FileInfo;

import java.util.Collection;
import java.util.List;

public interface Revision {

    int getRepositoryId();

    String getRevisionName();

    String getCommitMessage();

    int getCommitTime();

    String getCommitterName();

    int getAuthorTime();

    String getAuthorName();

    String getAuthorEMail();

    Collection<String> getBranches();

    void addBranch(String branch);

    void mergeBranchInfo(Revision other);

    Collection<NoteInfo> getNotes();

    List<FileInfo> getFiles();

    void setFiles(List<FileInfo> files);

}
