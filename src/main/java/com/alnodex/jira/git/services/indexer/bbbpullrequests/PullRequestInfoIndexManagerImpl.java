/*
 * Keeps a Lucene index in which each document ties a pull request id and a revision to a TotalInfo
 * stored as Jackson JSON. setPullRequestInfo first asks getTotalInfoByIdAndRevision for the same
 * pair and adds a document only when that lookup returns null. The lookup needs both the id and
 * the revision to match. removePullRequestInfo deletes by id alone, so every revision of that pull
 * request is dropped. Reader and writer access, directory checks and result collection come from
 * IndexManagerImpl.
 */
package com.alnodex.jira.git.services.indexer.bbbpullrequests;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IndexException;
import com.alnodex.jira.git.services.indexer.revisions.IndexManagerImpl;
import com.alnodex.jira.git.services.indexer.revisions.LuceneIndexAccessor;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.TotalInfo;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.utils.lucene.LuceneHelper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.codehaus.jackson.map.ObjectMapper;

public class PullRequestInfoIndexManagerImpl extends IndexManagerImpl implements PullRequestInfoIndexManager {

	/**
	 * Holds the id as decimal text, for example 42 becomes "42". Both the lookup query and the
	 * delete term match on this exact string.
	 */
	private static final String FIELD_PULL_REQUEST = "pullrequest";

	/**
	 * Holds the JSON produced by packObjectToString. It is read back by extractObjectFromString.
	 */
	private static final String FIELD_TOTAL_INFO = "totalinfo";

	protected PullRequestInfoIndexManagerImpl(LuceneIndexAccessor indexAccessor, GitRepositoryPermissionManager gitRepositoryPermissionManager, LuceneHelper luceneHelper, IssueManager issueManager) {
		super(PullRequestInfoIndexManager.PULLREQUEST_INDEX_DIRECTORY, gitRepositoryPermissionManager, indexAccessor, luceneHelper, issueManager);

		// Ensures the index directory exists before any read or write.
		createIndexIfNeeded();
	}

	@Override
	public void setPullRequestInfo(int pullRequestId, String revision, TotalInfo totalInfo) throws IOException, IndexException {
		// Called again on every write, not only at construction.
		createIndexIfNeeded();
		// A pair already present is left as it is. A different TotalInfo for the same id and
		// revision is not written.
		if (null == getTotalInfoByIdAndRevision(pullRequestId, revision)) {
			Document doc = buildDocument(pullRequestId, revision, totalInfo);
			final IndexWriter writer = getIndexWriter(false);
			writer.addDocument(doc);
			// Commits each added document at once, so searches opened afterwards see it.
			writer.commit();
		}
	}

	@Override
	public TotalInfo getTotalInfoByIdAndRevision(int pullRequestId, String revision) throws IOException {
		// Both clauses below are MUST. Id 42 with revision abc matches only documents holding
		// pullrequest "42" and revision "abc".
		TermQuery requestQuery = new TermQuery(new Term(FIELD_PULL_REQUEST, Integer.toString(pullRequestId)));
		TermQuery revisionQuery = new TermQuery(new Term("revision", revision));

		Query query = new BooleanQuery.Builder()
				.add(requestQuery, BooleanClause.Occur.MUST)
				.add(revisionQuery, BooleanClause.Occur.MUST)
				.build();

		// When several documents match, HashSet iteration order decides which value is returned.
		final Set<TotalInfo> info = new HashSet<>();
		collectAnswerForQuery(query, new SimpleSearchResultBuilder() {
			@Override
			public boolean processDocument(Document doc) {
				if (doc.get(FIELD_TOTAL_INFO) != null) {
					// JSON that fails to parse adds null here, and the method can then return null
					// as if nothing were stored.
					info.add(extractObjectFromString(doc.get(FIELD_TOTAL_INFO), TotalInfo.class));
					return true;
				} else
					return false;
			}
		});
		return info.isEmpty()? null: info.iterator().next();
	}

	@Override
	public void removePullRequestInfo(int pullRequestId) throws IOException {
		// With no index directory there is nothing to delete, and no writer is opened.
		if (!indexDirectoryExists())
			return;

		final String pullRequestIdStr = Integer.toString(pullRequestId);

		IndexWriter writer = getIndexWriter(false);

		// The delete term ignores revision, so all documents of this pull request are removed.
		writer.deleteDocuments(new Term(FIELD_PULL_REQUEST, pullRequestIdStr));
		writer.commit();
	}

	private Document buildDocument(int pullRequestId, String revision, TotalInfo totalInfo) {
		Document doc = new Document();
		// The field name must stay the same as the literal "revision" used in
		// getTotalInfoByIdAndRevision.
		LuceneHelper.createAndAddField(doc, "revision", revision);
		LuceneHelper.createAndAddField(doc, FIELD_PULL_REQUEST, Integer.toString(pullRequestId));
		LuceneHelper.createAndAddField(doc, FIELD_TOTAL_INFO, packObjectToString(totalInfo));
		return doc;
	}

	/**
	 * Any Jackson failure yields null instead of an exception.
	 */
	private <T> T extractObjectFromString(String string, Class<T> type) {
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			return objectMapper.readValue(string, type);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Any serialization failure yields null instead of an exception.
	 */
	private <T> String packObjectToString(T object) {
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			return objectMapper.<T>writeValueAsString(object);
		} catch (Exception e) {
			return null;
		}
	}}
