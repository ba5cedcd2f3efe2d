/*
 * Keeps a Lucene index of file statistics per commit. Each document gets repository, branch,
 * revision, message and notes from the base buildDocument, plus the FileInfo list as JSON.
 * setFilesInfoForRevision writes a document only when hasDocument finds none for the repository,
 * branch and commit, and it always releases the reader it checked with.
 * searchFileInfoAndFillLogEntries runs one OR query over all given revisions and maps hits by
 * commit and repository key. It then sets each RevisionInfo's file list from that map.
 */
package com.alnodex.jira.git.services.indexer.files;

import com.atlassian.jira.issue.IssueManager;
import com.alnodex.jira.git.services.indexer.revisions.IndexManagerImpl;
import com.alnodex.jira.git.services.indexer.revisions.LuceneIndexAccessor;
import com.alnodex.jira.git.services.indexer.revisions.NoteInfo;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.FileInfo;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.utils.lucene.LuceneHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesInfoIndexManagerImpl extends IndexManagerImpl implements FilesInfoIndexManager {

	private static final Logger log = LoggerFactory.getLogger(FilesInfoIndexManagerImpl.class);

	public FilesInfoIndexManagerImpl(LuceneIndexAccessor indexAccessor, GitRepositoryPermissionManager gitRepositoryPermissionManager, LuceneHelper luceneHelper, IssueManager issueManager) {
		super(FilesInfoIndexManager.FILES_INDEX_DIRECTORY, gitRepositoryPermissionManager, indexAccessor, luceneHelper, issueManager);

		// Ensures the index directory exists before any read or write.
		createIndexIfNeeded();
	}

	@Override
	public void setFilesInfoForRevision(final int repoId, final String branchName, final String commitId, final String commitMessage, Collection<FileInfo> files, List<NoteInfo> notes) throws IOException {
		// files.size() is read here, so files must be non-null on entry.
		log.debug("GitPluginIndexManagerImpl.setFilesInfoForRevision(repoId={}, branchName={}, commit={}, filesCount={});", repoId, branchName, commitId, files.size());

		createIndexIfNeeded();

		// The reader serves only the existence check. The finally block releases it even when
		// building or writing throws.
		IndexReader reader = getIndexReader();
		try {
			if (!hasDocument(repoId, branchName, commitId, reader)) {
				Document doc = buildFilesDocument(repoId, branchName, commitId, commitMessage, files, notes);

				final IndexWriter writer = getIndexWriter(false);
				writer.addDocument(doc);
				// Commits each added document immediately, so later searches see it.
				writer.commit();
			}
		} finally {
			releaseIndexReader(reader);
		}
	}

	@Override
	public void searchFileInfoAndFillLogEntries(final Collection<RevisionInfo> logEntries) throws IOException {
		// One index search serves the whole collection instead of one search per entry.
		fillLogEntriesWithFilesInfo(logEntries, getFilesInfoCollectedByRevisionForQuery(logEntries));
	}

	@Override
	public void fillLogEntriesWithFilesInfo(Collection<RevisionInfo> logEntries, Map<String, List<FileInfo>> files) {
		for (RevisionInfo logEntry : logEntries) {
			// An entry with no matching key gets null, which replaces any file list it held
			// before.
			logEntry.setFiles(files.get(getUniqueKey(logEntry)));
		}
	}

	private Map<String, List<FileInfo>> getFilesInfoCollectedByRevisionForQuery(final Collection<RevisionInfo> logEntries) throws IOException {
		// With no index there is nothing to find, and each entry then receives null files.
		if (!indexDirectoryExists()) {
			return Collections.<String, List<FileInfo>> emptyMap();
		}

		Query query = buildQueryByRevisions(logEntries);

		final Map<String, List<FileInfo>> filesByRevision = new HashMap<>();
		collectAnswerForQuery(query, new SimpleSearchResultBuilder() {
			@Override
			public boolean processDocument(Document doc) {

				// The repository field must be present and numeric, or parseInt throws.
				int repositoryId = Integer.parseInt(doc.get("repository"));
				String commitName = doc.get("revision");
				String filesInfo = doc.get("files_lines_info");

				// Documents with a missing or empty files field add nothing to the map.
				if (StringUtils.isNotEmpty(filesInfo)) {
					List<FileInfo> files = extractFilesFromString(filesInfo);
					// The key is built from commit name and repository id, the same pair that
					// fillLogEntriesWithFilesInfo reads from each entry.
					filesByRevision.put(getUniqueKey(commitName, repositoryId), files);
					return true;
				} else
					return false;
			}
		});

		return filesByRevision;
	}

	private Document buildFilesDocument(int repoId, String branchName, String commitId, String commitMessage, Collection<FileInfo> files, List<NoteInfo> notes) {
		// A null file collection produces no document.
		if (files == null) {
			return null;
		}
		Document doc = buildDocument(repoId, branchName, commitId, commitMessage, notes);

		// The JSON file list is only read back. Matching uses revision and repository.
		LuceneHelper.createAndAddNonIndexedField(doc, "files_lines_info", packFilesToString(files));

		return doc;
	}

	private Query buildQueryByRevisions(Collection<RevisionInfo> logEntries) {
		// At least one per-commit clause must match. Entries (abc, repo 3) and (def, repo 5) give
		// (revision:abc AND repository:3) OR (revision:def AND repository:5). An empty collection
		// adds no clause, and the query matches nothing.
		BooleanQuery.Builder orQueryBuilder = new BooleanQuery.Builder().setMinimumNumberShouldMatch(1);

		for (RevisionInfo entry : logEntries) {
			Query andQuery = new BooleanQuery.Builder()
					.add(new TermQuery(new Term("revision", entry.getCommit().getName())), BooleanClause.Occur.MUST)
					.add(new TermQuery(new Term("repository", Long.toString(entry.getRepositoryId()))), BooleanClause.Occur.MUST)
					.build();

			orQueryBuilder.add(andQuery, BooleanClause.Occur.SHOULD);
		}
		return orQueryBuilder.build();
	}

	private List<FileInfo> extractFilesFromString(String string) {
		ObjectMapper objectMapper = new ObjectMapper();
		TypeFactory typeFactory = objectMapper.getTypeFactory();
		try {
			// The JSON is read as a Collection of FileInfo. On failure the error is logged and an
			// empty list is returned, so one bad document doesn't abort the search.
			return objectMapper.<List<FileInfo>> readValue(string, typeFactory.constructCollectionType(Collection.class, FileInfo.class));
		} catch (Exception e) {
			log.error("Can't extract files from serialized state. ", e);
			return Collections.emptyList();
		}
	}

	private String packFilesToString(Collection<FileInfo> files) {
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// On failure the error is logged and null is returned instead of an exception.
			return objectMapper.<Collection<FileInfo>> writeValueAsString(files);
		} catch (Exception e) {
			log.error("Can't serialize array of files to String. ", e);
			return null;
		}
	}

	@Override
	public void remove(Integer repoId) throws IOException {
		log.debug("remove filestats indexes for repository {}", repoId);
		// Only debug logging is added around the base class removal for this repository.
		super.remove(repoId);
		log.debug("remove filestats indexes finished");
	}

}
