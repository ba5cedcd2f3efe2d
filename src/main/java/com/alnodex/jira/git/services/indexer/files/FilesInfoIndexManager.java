package com.alnodex.jira.git.services.indexer.files;

import com.alnodex.jira.git.services.indexer.revisions.IndexManager;
import com.alnodex.jira.git.services.indexer.revisions.NoteInfo;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.FileInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Keeps per-commit file statistics and notes in a Lucene index, and copies them back onto
 * RevisionInfo entries keyed by repository and commit.
 */
public interface FilesInfoIndexManager extends IndexManager {
	/**
	 * Sets file statistic in index
	 * 
	 * @param repoId
	 *            id of repository for which statistic is collected
	 * @param commitId
	 *            commit hash (should be unique within repository)
	 * @param files
	 *            list of FileInfo's which shows file stat
	 * @param notes
	 *            list of NoteInfo's which shows notes defined on commit
	 */
	void setFilesInfoForRevision(int repoId, String branchName, String commitId, String commitMessage, Collection<FileInfo> files, List<NoteInfo> notes) throws IOException;

	/**
	 * Search for stats of files (FileInfo's) changed within commits
	 * described by RevisionInfo and adds this files are collected to corresponding revisions.
	 * 
	 * @param logEntries
	 *            log entries list
	 */
	void searchFileInfoAndFillLogEntries(final Collection<RevisionInfo> logEntries) throws IOException;

	/**
	 * Adds specified files (List of FileInfo values) to corresponding log entries
	 */
	void fillLogEntriesWithFilesInfo(Collection<RevisionInfo> logEntries, Map<String, List<FileInfo>> files);

	

	/**
	 * Directory name passed to the base index manager. It is distinct from the pull request info
	 * directory, so the two indexes do not share one directory.
	 */
	static final String FILES_INDEX_DIRECTORY = "jira-git-files";
}
