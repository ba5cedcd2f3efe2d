/*
 * Abstract base for Lucene-backed commit indexes. It holds the field names used in indexed
 * documents, deletes documents by repository or branch, builds term and boolean queries, and turns
 * Jira issue keys into issue, issue-id and project fields. Searches open a reader through the
 * injected LuceneIndexAccessor, run the query, pass each hit's stored Document to a
 * SearchResultBuilder, and release the reader in a finally block. Builders get setTotalHits before
 * any processDocument call, and the value processDocument returns decides which hits count toward
 * a requested limit. Deletions are committed right away.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.alnodex.jira.git.exceptions.internal.CorruptedIndexException;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.utils.JiraUtilsImpl;
import com.alnodex.jira.git.utils.lucene.LuceneHelper;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.TopScoreDocCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IndexManagerImpl implements IndexManager {

    private static final Logger log = LoggerFactory.getLogger(IndexManagerImpl.class);

    /**
     * Separates commit name and repository id in getUniqueKey.
     */
    private static final String KEY_DELIMITER = "-";

    /**
     * Maximum number of results returning by lucene query while getting data from index
     */
    public static final int MAX_REVISIONS_FOR_GET = 100;

    /**
     * Maximum number of results returning by lucene query while verify if the index
     * contains the given key.
     */
    public static final int MAX_REVISIONS_FOR_HAS = 10;

    public static final String FIELD_REVISIONNUMBER = "revision";

    public static final String FIELD_MESSAGE = "message";

    public static final String FIELD_NOTE = "note";

    public static final String FIELD_AUTHOR = "author";
    /**
     * Built from FIELD_AUTHOR, so its value is "author_date", and renaming FIELD_AUTHOR renames
     * this field too.
     */
    public static final String FIELD_AUTHOR_DATE_LONG = FIELD_AUTHOR + "_date";
    public static final String FIELD_AUTHOR_EMAIL = "email";

    public static final String FIELD_COMMITTER = "committer";

    public static final String FIELD_COMMIT_DATE = "date";

    /**
     * fillIssueData adds this once per issue key, so one document can carry several values, and a
     * term query on any one of them matches.
     */
    public static final String FIELD_ISSUEKEY = "key";

    public static final String FIELD_PROJECTKEY = "project";
    /**
     * Written with createAndAddNonIndexedField, unlike the other issue and project fields, which
     * use createAndAddField.
     */
    public static final String FIELD_PROJECTID = "projectId";
    public static final String FIELD_ISSUEID = "issue_id";

    public static final String FIELD_REPOSITORY = "repository";

    public static final String FIELD_BRANCH = "branch";

    public static final String FIELD_FILES_INFO = "files_lines_info";

    public static final String FIELD_CHANGE_PATH = "change_path";

    public static final String FIELD_EXTERNAL_ID = "external_id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_BASE_BRANCH = "base_branch";
    public static final String FIELD_COMPARE_BRANCH = "compare_branch";
    public static final String FIELD_MERGE_REQUEST_STATE = "merge_request_state";
    public static final String FIELD_CREATION_TIME = "creation_time";
    public static final String FIELD_LAST_UPDATE_TIME = "last_update_time";
    public static final String FIELD_ISSUE_WEB_PANEL_GROUPING_KEY = "issue_web_panel_grouping_key";
    public static final String FIELD_URL = "url";

    /**
     * Passed to every accessor call. createIndexIfNeeded treats null as having no index to create.
     */
    private final String indexDirectory;

    protected final GitRepositoryPermissionManager gitRepositoryPermissionManager;
    protected final LuceneIndexAccessor indexAccessor;
    protected final LuceneHelper luceneHelper;
    private final IssueManager issueManager;

    protected IndexManagerImpl(String indexDirectory, GitRepositoryPermissionManager gitRepositoryPermissionManager, LuceneIndexAccessor indexAccessor, LuceneHelper luceneHelper, IssueManager issueManager) {
        this.indexDirectory = indexDirectory;
        this.gitRepositoryPermissionManager = gitRepositoryPermissionManager;
        this.indexAccessor = indexAccessor;
        this.luceneHelper = luceneHelper;
        this.issueManager = issueManager;
    }

    @Override
    public void remove(Integer repoId) throws IOException {
        // With no index there is nothing to delete, and returning early avoids asking the accessor
        // for a writer on a missing index.
        if (!indexDirectoryExists()) return;

        String repoIdStr = Integer.toString(repoId);
        IndexWriter writer = getIndexWriter(false);
        // Deletes every document with this repository term on every branch. The commit makes the
        // deletion visible to readers opened afterwards.
        writer.deleteDocuments( new Term(FIELD_REPOSITORY, repoIdStr) );
        writer.commit();
    }

    @Override
    public void removeEntriesByBranch(Integer repoId, String branchName) throws IOException {
        if (!indexDirectoryExists()) return;

        // Both branch and repository must match, so the same branch name in other repositories is
        // kept.
        final Query query = getBranchAndRepoQuery(repoId, branchName);
        final IndexWriter filesWriter = getIndexWriter(false);
        filesWriter.deleteDocuments( query );
        filesWriter.commit();
    }

    /**
     * Creates the index directory and all the folders in the path if necessary.
     */
    protected synchronized boolean createIndexIfNeeded() {
        log.debug("IndexManagerImpl.createIndexIfNeeded()");
        final boolean indexExists = indexDirectoryExists();

        // When a directory is configured but absent, a writer opened with create=true and then
        // committed writes an empty index that later readers can open. Any Throwable is logged and
        // reported as false, not thrown.
        if (indexDirectory != null && !indexExists) {
            try {
                indexAccessor.getIndexWriter(indexDirectory, true).commit();
                return true;
            } catch (final Throwable e) {
                log.error("Could not create the index directory {} for the Git plugin.", indexDirectory, e);
                return false;
            }
        }

        // Otherwise reports whether an index already existed. With a null directory this is
        // whatever the accessor answers for null.
        return indexExists;
    }

    protected IndexReader getIndexReader() throws CorruptedIndexException {
        return indexAccessor.getIndexReader(indexDirectory);
    }

    protected void releaseIndexReader(IndexReader indexReader) {
        indexAccessor.releaseIndexReader(indexReader);
    }

    protected IndexWriter getIndexWriter(boolean create) {
        return indexAccessor.getIndexWriter(indexDirectory, create);
    }

    /**
     * Check the index directory and lucene files exist.
     *
     * @return true if exists, false otherwise
     */
    protected boolean indexDirectoryExists() {
        return indexAccessor.indexDirectoryExists(indexDirectory);
    }

    protected IndexSearcher createIndexSearcher(IndexReader indexReader) {
        return indexAccessor.createIndexSearcher(indexReader);
    }

    protected void collectAnswerForQuery(Query query, Sort sort, int numberOfEntries,
                                         SearchResultBuilder builder) throws IOException {
        // The collector keeps at most MAX_REVISIONS_FOR_GET top hits in sort order, whatever
        // numberOfEntries is, so asking for 150 entries yields at most 100.
        final TopFieldCollector collector = TopFieldCollector.create(
                sort
                , MAX_REVISIONS_FOR_GET
                , false
                , false
                , false
                , false
        );

        collectAnswerForQuery(query, collector, numberOfEntries, builder);
    }

    protected void hasAnswerForQuery(Query query, SearchResultBuilder builder) throws IOException {
        // Looks at the 10 best-scoring hits and stops after the first one the builder accepts. If
        // the builder rejects all 10, it has accepted nothing, even when more matches exist.
        collectAnswerForQuery(query, TopScoreDocCollector.create(MAX_REVISIONS_FOR_HAS), 1, builder);
    }

    private void collectAnswerForQuery(Query query, TopDocsCollector collector, int numberOfEntries,
                                       SearchResultBuilder builder) throws IOException {
        IndexReader reader = getIndexReader();
        try {
            // The reader is released in finally, so a failing search does not leave it checked out
            // of the accessor.
            collectAnswerForQuery(query, reader, collector, numberOfEntries, builder);
        } finally {
            releaseIndexReader(reader);
        }
    }

    @VisibleForTesting
    static void collectAnswerForQuery(Query query, IndexReader reader, TopDocsCollector collector, int numberOfEntries,
                                      SearchResultBuilder builder) throws IOException {
        // Uses a plain IndexSearcher here, not the accessor's createIndexSearcher, which lets this
        // static overload run on any reader.
        IndexSearcher searcher = new IndexSearcher(reader);
        searcher.search(query, collector);

        final ScoreDoc[] hits = collector.topDocs().scoreDocs;

        if (hits == null) {
            log.info("getLogEntriesByProject() No matches -- returning null.");
            return;
        }

        // The builder gets the total hit count before any document is processed.
        builder.setTotalHits(collector.getTotalHits());
        int commitsEntered = 0;
        // The loop ends when hits run out or numberOfEntries documents have been accepted, and
        // rejected hits do not count. Example: with numberOfEntries 20 and a builder that rejects
        // 5 of the first 25 hits, it reads 25 documents and then stops.
        for (int i = 0; i < hits.length && commitsEntered < numberOfEntries; i++) {
            final Document doc = searcher.doc(hits[i].doc);
            if (builder.processDocument(doc)) {
                ++commitsEntered;
            }
        }
    }

    /**
     * Unbounded variant: there is no collector cap and no entry limit. The total is the number of
     * distinct matching ids, every id is processed, and the value processDocument returns is
     * ignored.
     */
    protected void collectAnswerForQuery(Query query, SearchResultBuilder builder) throws IOException {
        IndexReader reader = getIndexReader();
        try {
            IndexSearcher searcher = createIndexSearcher(reader);
            Set<Integer> ids = luceneHelper.collectDocIds(query, searcher); // gets documents matching the search
            builder.setTotalHits(ids.size());
            for (Integer id : ids) {
                builder.processDocument(searcher.doc(id));
            }
        } finally {
            releaseIndexReader(reader);
        }
    }

    protected String getUniqueKey(String commitName, int repositoryId) {
        // Example: commit "a1b2" in repository 7 gives "a1b2-7".
        return commitName + KEY_DELIMITER + repositoryId;
    }

    protected String getUniqueKey(RevisionInfo logEntry) {
        return getUniqueKey(logEntry.getCommit().getName(), logEntry.getRepositoryId());
    }

    /**
     * All three terms must match. The document counts as present only when exactly one matches,
     * while the overload below accepts any positive count.
     */
    protected boolean hasDocument(int repoId, String branchName, String revisionNumber, IndexReader reader) throws IOException {
        IndexSearcher searcher = new IndexSearcher(reader);
        final TermQuery repoQuery = new TermQuery(new Term(FIELD_REPOSITORY, Integer.toString(repoId)));
        final TermQuery branchQuery = new TermQuery(new Term(FIELD_BRANCH, branchName));
        final TermQuery revQuery = new TermQuery(new Term(FIELD_REVISIONNUMBER, revisionNumber));
        final Query repoAndRevQuery = new BooleanQuery.Builder()
                .add(repoQuery, BooleanClause.Occur.MUST)
                .add(branchQuery, BooleanClause.Occur.MUST)
                .add(revQuery, BooleanClause.Occur.MUST)
                .build();

        TopDocs docs = searcher.search(repoAndRevQuery, 1);
        return docs.totalHits == 1L;
    }

    /**
     * Ignores the branch, so a commit indexed on any branch of the repository counts.
     */
    protected boolean hasDocument(int repoId, String revisionNumber, IndexReader reader) throws IOException {
        IndexSearcher searcher = new IndexSearcher(reader);
        final TermQuery repoQuery = new TermQuery(new Term(FIELD_REPOSITORY, Integer.toString(repoId)));
        final TermQuery revQuery = new TermQuery(new Term(FIELD_REVISIONNUMBER, revisionNumber));
        final Query repoAndRevQuery = new BooleanQuery.Builder()
                .add(repoQuery, BooleanClause.Occur.MUST)
                .add(revQuery, BooleanClause.Occur.MUST)
                .build();

        TopDocs docs = searcher.search(repoAndRevQuery, 1);
        return docs.totalHits > 0L;
    }

    /**
     * Build query that finds all entries for the given issues keys except git repositories
     * that should not appear in the search result
     * 
     * @param keys - keys of issue
     * @param skippedRepos - gitManagers to skip
     * @return query
     */
    protected Query buildQueryByIssuesKeys(Collection<String> keys, Collection<GitManager> skippedRepos) {
        // A minimum-should-match of 1 means at least one issue-key clause must match. Each skipped
        // repository adds a MUST_NOT clause, so its documents drop out even when a key matches. An
        // empty key collection leaves no SHOULD clause to satisfy, so the query matches nothing.
        final BooleanQuery.Builder orQueryBuilder = new BooleanQuery.Builder()
                .setMinimumNumberShouldMatch(1);
        for (String key : keys) {
            orQueryBuilder.add(new TermQuery(new Term(FIELD_ISSUEKEY, key)), BooleanClause.Occur.SHOULD);
        }
        for(GitManager gitManager : skippedRepos) {
            orQueryBuilder.add(new TermQuery(new Term(FIELD_REPOSITORY, Integer.toString(gitManager.getId()))), BooleanClause.Occur.MUST_NOT);
        }
        return orQueryBuilder.build();
    }

    /*
     * Builds query that satisfies the given issues keys and repository
     */
    protected Query buildQueryByIssuesKeysAndRepo(Integer repoId, Collection<String> keys) {
        // The repository clause is MUST, and the minimum of 1 still requires at least one key to
        // match. Example: keys {A-1, B-2} and repository 3 match documents in repository 3 that
        // carry A-1 or B-2.
        final BooleanQuery.Builder orQueryBuilder = new BooleanQuery.Builder()
                .setMinimumNumberShouldMatch(1);
        for (String key : keys) {
            orQueryBuilder.add(new TermQuery(new Term(FIELD_ISSUEKEY, key)), BooleanClause.Occur.SHOULD);
        }
        // add 'must' repo
        orQueryBuilder.add(new TermQuery(new Term(FIELD_REPOSITORY, Integer.toString(repoId))), BooleanClause.Occur.MUST);
        return orQueryBuilder.build();
    }

    /**
     * Builds query that finds all entries for the given branch names
     *
     * @param branchNames - branch names to find in index
     * @return query
     */
    protected Query buildQueryByBranchNames(Collection<String> branchNames) {
        // An empty branchNames leaves no SHOULD clause to satisfy, so the query matches nothing.
        final BooleanQuery.Builder orQueryBuilder = new BooleanQuery.Builder()
                .setMinimumNumberShouldMatch(1);
        for (String branch : branchNames) {
            orQueryBuilder.add(new TermQuery(new Term(FIELD_BRANCH, branch)), BooleanClause.Occur.SHOULD);
        }
        return orQueryBuilder.build();
    }

    protected Query getBranchAndRepoQuery(int repoId, String branch) {
        final TermQuery branchQuery = new TermQuery(new Term(FIELD_BRANCH, branch));
        final TermQuery repoQuery = new TermQuery(new Term(FIELD_REPOSITORY, Integer.toString(repoId)));
        return new BooleanQuery.Builder()
                .add(branchQuery, BooleanClause.Occur.MUST)
                .add(repoQuery, BooleanClause.Occur.MUST)
                .build();
    }

    protected Document buildDocument(int repoId, String branchName, String commitId,
                                        String commitMessage, List<NoteInfo> notes) {
        // The repository, branch and revision fields make the document findable by hasDocument and
        // by the branch and repository queries. The issue and project fields come from keys parsed
        // out of the message and notes.
        Document doc = new Document();
        LuceneHelper.createAndAddField(doc, FIELD_REPOSITORY, Integer.toString(repoId));
        LuceneHelper.createAndAddField(doc, FIELD_BRANCH, branchName);
        LuceneHelper.createAndAddField(doc, FIELD_REVISIONNUMBER, commitId);
        fillIssueData(doc, commitMessage, notes);
        return doc;
    }

    protected void fillIssueData(Document doc, String commitMessage, List<NoteInfo> notes) {
        Set<String> keys = JiraUtilsImpl.getIssueKeys(commitMessage, notes);
        fillIssueData(doc, keys);
    }

    protected void fillIssueData(Document doc, Set<String> issueKeys) {
        // Tracks the project keys already written, so each project gets one key field and at most
        // one id field, even when several issues share it.
        Set<String> projects = new HashSet<>();
        for (String issueKey : issueKeys) {
            Issue issue = issueManager.getIssueObject(issueKey);

            // The issue key field is added even when Jira returns no issue for the key.
            LuceneHelper.createAndAddField(doc, FIELD_ISSUEKEY, issueKey);

            String projectKey = null;
            String projectId = null;
            // Only an issue that Jira returns supplies the issue id and the project id.
            if (issue != null) {
                Project project = issue.getProjectObject();
                projectKey = (project == null) ? null : project.getKey();
                projectId = (project == null) ? null : project.getId().toString();
                LuceneHelper.createAndAddField(doc, FIELD_ISSUEID, Long.toString(issue.getId()));
            }
            // When Jira returns no issue, or the issue has no project, the project key is parsed
            // from the issue key text instead.
            if (projectKey == null) {
                projectKey = JiraUtilsImpl.getProjectKeyFromIssueKey(issueKey);
            }
            // The project id is added only by the key that first brings in a project. If that
            // key's issue was not found, a later found issue in the same project adds no id.
            if (projectKey != null && !projects.contains(projectKey)) {
                projects.add(projectKey);
                LuceneHelper.createAndAddField(doc, FIELD_PROJECTKEY, projectKey);

                // Add id of the project (which explicitly not indexed) to the lucene index
                if (projectId != null) {
                    LuceneHelper.createAndAddNonIndexedField(doc, FIELD_PROJECTID, projectId);
                }
            }
        }
    }

    protected void reCreateField(Document doc, String fieldName) {
        // Reads all current values before removing the field, then adds each one back through
        // createAndAddField in the same order, so the field takes that helper's settings.
        String[] values = doc.getValues(fieldName);
        doc.removeFields(fieldName);
        for (String value : values) {
            LuceneHelper.createAndAddField(doc, fieldName, value);
        }
    }

    /**
     * Base for builders that ignore the total hit count and only implement processDocument.
     */
    public static abstract class SimpleSearchResultBuilder implements SearchResultBuilder {
        protected SimpleSearchResultBuilder() {
        }

        @Override
        public void setTotalHits(int number) {
        }
    }

    protected static abstract class SecureSearchResultBuilder implements SearchResultBuilder {
        /**
         * Starts false. This class only stores the flag and exposes it.
         */
        private boolean notAllPermissions = false;
        protected final GitRepositoryPermissionManager.PermissionCheckState permissionCheckState;

        protected SecureSearchResultBuilder(GitRepositoryPermissionManager gitRepositoryPermissionManager) {
            // The permission-check state starts once, when the builder is built, and subclasses
            // reach it through the protected field.
            this.permissionCheckState = gitRepositoryPermissionManager.startRepositoryPermissionCheck();
        }

        @Override
        public void setTotalHits(int number) {
        }

        public boolean isNotAllPermissions() {
            return notAllPermissions;
        }

        public void setNotAllPermissions(boolean notAllPermissions) {
            this.notAllPermissions = notAllPermissions;
        }
    }

    public interface SearchResultBuilder {
        /**
         * Returns whether the document counts as an accepted entry. The bounded search paths count
         * these toward numberOfEntries, and the unbounded path ignores the value.
         */
        boolean processDocument(Document doc);
        /**
         * Set Total hits of documents found by lucene search - will be called first
         * in {@link IndexManagerImpl#collectAnswerForQuery(org.apache.lucene.search.Query, org.apache.lucene.search.Sort, int, com.alnodex.jira.git.services.indexer.revisions.IndexManagerImpl.SearchResultBuilder)}
         * or
         * {@link IndexManagerImpl#collectAnswerForQuery(org.apache.lucene.search.Query, com.alnodex.jira.git.services.indexer.revisions.IndexManagerImpl.SearchResultBuilder)}
         *
         * @param number - search hits
         */
        void setTotalHits(int number);
    }
}
