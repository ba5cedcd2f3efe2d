/*
 * Keeps a Lucene index of Git commits whose message or notes contain a Jira issue key. It stores
 * one document per repository, branch and commit, and answers lookups by revision, project,
 * version, issue keys, branches and combined filters. Indexing goes through updateBranchIndex,
 * which walks a branch's new commits, adds or copies their documents and passes every walked
 * commit to the commit processors. applyLatestCommitIssueChanges and updateNotesIndex later
 * rewrite existing documents to add or drop issue keys and notes. Most read paths turn hits into
 * RevisionInfo or RevisionInfoNoCommit through SearchResultBuilder callbacks that check repository
 * state and permissions first.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraKeyUtils;
import com.alnodex.jira.git.ao.dao.ObjectRegistrationDao;
import com.alnodex.jira.git.ao.dao.ObjectRegistrationDaoImpl;
import com.alnodex.jira.git.ao.dao.ReindexQueueDaoImpl;
import com.alnodex.jira.git.exceptions.internal.InactiveRepositoryException;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.alnodex.jira.git.services.automation.AutomationTriggersHive;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.CachedRepositoryInfo;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.scripting.ScriptTriggersHive;
import com.alnodex.jira.git.utils.B3StringUtils;
import com.alnodex.jira.git.utils.JGitUtils;
import com.alnodex.jira.git.utils.JiraUtilsImpl;
import com.alnodex.jira.git.utils.LogUtils;
import com.alnodex.jira.git.utils.lucene.LuceneHelper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ComparisonChain;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopFieldCollector;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reader and writer access, document creation, field helpers and per-repository or per-branch
 * removal come from IndexManagerImpl. This subclass adds the revision-specific queries, the
 * document layout and the incremental branch and notes indexing.
 */
public class RevisionsIndexManagerImpl extends IndexManagerImpl implements RevisionsIndexManager {
    private static final Logger log = LoggerFactory.getLogger(RevisionsIndexManagerImpl.class);
    public static final String REVISIONS_INDEX_DIRECTORY = "jira-git-revisions";
    private static final String INDICES_NOT_CREATED_WARNING = "The indexes for the Git plugin have not yet been created.";
    private static final boolean SUPRESS_MISSED_REVISION_WARNING = true;

    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final IssueManager issueManager;
    private final GitPluginPermissionManager permissionManager;
    private final VersionManager versionManager;
    private final ObjectRegistrationDao objectRegistrationDao;
    private final ScriptTriggersHive scriptTriggersHive;
    private final CommitIssueChangesService commitIssueChangesService;
    private final RevisionFilter<RevisionInfo> revisionFilter;
    private final AuditManager auditManager;
    
    /**
     * Orders notes by namespace only, so two notes in the same namespace compare as equal. Because
     * List.sort is stable, such notes keep the relative order in which they were read from the
     * index.
     */
    private static class NotesAlphanumericComparator implements Comparator<NoteInfo> {
		@Override
		public int compare(NoteInfo o1, NoteInfo o2) {
			// ComparisonChain compares the namespaces with their natural String order, which means
			// a null namespace would not be accepted here.
			return ComparisonChain.start()
					.compare(o1.getNamespace(), o2.getNamespace())
					.result();
		}
    }
    /**
     * A single stateless instance is shared by getNotes and both populate methods, so every note
     * list this class returns is ordered the same way.
     */
    private static final NotesAlphanumericComparator NOTES_COMPARATOR = new NotesAlphanumericComparator();
    
    /**
     * Convenience constructor that always uses REVISIONS_INDEX_DIRECTORY. Note that it takes
     * gitRepositoryPermissionManager in a different argument position than the public constructor
     * it delegates to.
     */
    @VisibleForTesting
    RevisionsIndexManagerImpl(
            LuceneIndexAccessor indexAccessor, LuceneHelper luceneHelper,
            MultipleGitRepositoryManager multipleGitRepositoryManager,
            IssueManager issueManager, ProjectManager projectManager, GitPluginPermissionManager permissionManager,
            GitRepositoryPermissionManager gitRepositoryPermissionManager, VersionManager versionManager,
            CommitIssueChangesService commitIssueChangesService, ObjectRegistrationDao objectRegistrationDao,
            AuditManager auditManager,
            ScriptTriggersHive scriptTriggersHive
    ) {
        this(REVISIONS_INDEX_DIRECTORY,
                gitRepositoryPermissionManager, indexAccessor, luceneHelper, multipleGitRepositoryManager, issueManager,
                projectManager, permissionManager, versionManager, commitIssueChangesService, objectRegistrationDao,
                auditManager, scriptTriggersHive
        );
    }

    /**
     * The indexDirectory argument chooses the sub-directory the base class manages, which lets
     * separate indexes coexist.
     */
    public RevisionsIndexManagerImpl(
            String indexDirectory,
            GitRepositoryPermissionManager gitRepositoryPermissionManager,
            LuceneIndexAccessor indexAccessor,
            LuceneHelper luceneHelper, MultipleGitRepositoryManager multipleGitRepositoryManager,
            IssueManager issueManager, ProjectManager projectManager, GitPluginPermissionManager permissionManager,
            VersionManager versionManager, CommitIssueChangesService commitIssueChangesService,
            ObjectRegistrationDao objectRegistrationDao, AuditManager auditManager,
            ScriptTriggersHive scriptTriggersHive
    ) {
        // The base class receives the repository permission manager and issue manager as well; its
        // fields (gitRepositoryPermissionManager among them) are used by the builders further
        // down.
        super(indexDirectory, gitRepositoryPermissionManager, indexAccessor, luceneHelper, issueManager);
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.issueManager = issueManager;
        this.permissionManager = permissionManager;
        this.versionManager = versionManager;
        this.commitIssueChangesService = commitIssueChangesService;
        this.objectRegistrationDao = objectRegistrationDao;
        this.scriptTriggersHive = scriptTriggersHive;
        this.auditManager = auditManager;
        // One filter instance is shared by the project and version queries, the issue-key searches
        // and getLogEntriesByFilters. All of them use it to apply the limit-Git-data setting per
        // project.
        this.revisionFilter = new RevisionFilter<>(multipleGitRepositoryManager, projectManager);

        // Creates the index directory at construction so that queries find it. The boolean result
        // is ignored here, but the write paths call it again and return early when it reports
        // false.
        this.createIndexIfNeeded();
    }

    @Override
    public RevisionInfo getLogEntryByRepoAndRevision(int repoId, String revision, ApplicationUser user) throws IOException {
        Query repoAndRevisionQuery = getLogEntryByRepoAndRevisionQuery(repoId, revision);
        RevisionsListBuilder builder = new RevisionsListBuilder(user);
        collectAnswerForQuery(repoAndRevisionQuery, builder);
        // An empty list means no document passed the builder's checks (missing or disabled
        // repository, no permission, commit not loadable), not only that the commit is absent from
        // the index.
        if (builder.logEntries.isEmpty()) {
            return null;
        }
        return collectBranches(builder.logEntries);
    }

    @Override
    public List<Document> getByRepoAndRevision(int repoId, String revision) throws IOException {
        Query repoAndRevisionQuery = getLogEntryByRepoAndRevisionQuery(repoId, revision);
        List<Document> foundDocs = new ArrayList<>();
        // Returning true for every document collects all branch copies of the commit.
        collectAnswerForQuery(repoAndRevisionQuery, new SimpleSearchResultBuilder() {
            @Override
            public boolean processDocument(Document doc) {
                foundDocs.add(doc);
                return true;
            }
        });
        return foundDocs;
    }

    /**
     * Both clauses are MUST, so a hit needs the exact repository id and the exact revision string.
     * The id is written in decimal, for example 42 becomes "42", which must match how the
     * repository field was stored.
     */
    private Query getLogEntryByRepoAndRevisionQuery(int repoId, String revision) {
        TermQuery repoQuery = new TermQuery(new Term("repository", Integer.toString(repoId)));
        TermQuery revisionQuery = new TermQuery(new Term("revision", revision));
        return new BooleanQuery.Builder().add(repoQuery, BooleanClause.Occur.MUST)
                .add(revisionQuery, BooleanClause.Occur.MUST).build();
    }

    /**
     * Precondition: the list is not empty, because get(0) is read unconditionally. The first entry
     * is mutated in place and returned; the other entries are only read.
     */
    private RevisionInfo collectBranches(ArrayList<RevisionInfo> logEntries) {
        RevisionInfo firstLogEntry = logEntries.get(0);
        for (RevisionInfo logEntry : logEntries) {
            firstLogEntry.mergeBranchInfo(logEntry);
        }
        return firstLogEntry;
    }

    @Override
    public IssuesData getRevisionIssuesByRepoAndRevision(int repoId, String revision) throws IOException {
        if (!indexDirectoryExists()) {
            return null;
        }

        Query repoAndRevisionQuery = getLogEntryByRepoAndRevisionQuery(repoId, revision);
        final Set<String> issueKeys = new HashSet<>();
        final Set<String> issueIds = new HashSet<>();
        // The callback clears both sets before filling them, so the result reflects only the last
        // document it processed. That is enough because all branch copies of a commit carry the
        // same keys: copies are made from an existing document and rewrites replace every copy
        // together.
        hasAnswerForQuery(repoAndRevisionQuery, new SimpleSearchResultBuilder() {
            @Override
            public boolean processDocument(Document doc) {
                issueKeys.clear();
                issueIds.clear();
                String[] theIssueKey = doc.getValues("key");
                String[] issueIdsStrings = doc.getValues("issue_id");

                issueKeys.addAll(Arrays.asList(theIssueKey));
                issueIds.addAll(Arrays.asList(issueIdsStrings));
                return true;
            }
        });
        return new IssuesData(issueKeys, issueIds);
    }

	@Override
	public RevisionInfoNoCommit getLogEntryByNote(int repoId, NoteInfo note) throws IOException {
        TermQuery repoQuery = new TermQuery(new Term("repository", Integer.toString(repoId)));
        TermQuery noteQuery = new TermQuery(new Term("note", note.toString()));
        Query query = new BooleanQuery.Builder().add(repoQuery, BooleanClause.Occur.MUST)
                .add(noteQuery, BooleanClause.Occur.MUST).build();
        
        final Set<RevisionInfoNoCommit> revisions = new HashSet<>();
        collectAnswerForQuery(query, new SimpleSearchResultBuilder() {
            @Override
            public boolean processDocument(Document doc) {
            	// The lightweight revision is built only from stored fields. A document whose date
            	// cannot be parsed yields null and is not counted as a hit.
            	RevisionInfoNoCommit revInfo = populateRevisionInfoNoCommit(doc);
                if (revInfo == null) {
                    return false;
                }
                revisions.add(revInfo);
                return true;
            }
        });
        return revisions.isEmpty() ? null : revisions.iterator().next();
	}

	@Override
	public List<NoteInfo> getNotes(int repoId, String revision) throws IOException {
        TermQuery repoQuery = new TermQuery(new Term("repository", Integer.toString(repoId)));
        TermQuery revisionQuery = new TermQuery(new Term("revision", revision));
        Query query = new BooleanQuery.Builder().add(repoQuery, BooleanClause.Occur.MUST)
                .add(revisionQuery, BooleanClause.Occur.MUST).build();
        
        final List<NoteInfo> notes = new ArrayList<>();
        collectAnswerForQuery(query, new SimpleSearchResultBuilder() {
            @Override
            public boolean processDocument(Document doc) {
                // A document without notes returns false, so it does not count as a processed hit.
                String[] storedNotes = doc.getValues("note");
                if (storedNotes.length == 0) {
                    return false;
                }
               	String revision = doc.get("revision");
                for (String stored : storedNotes) {
                	// The limit of 3 splits only on the first two newlines, so newlines inside the
                	// third part survive. Each stored value must contain at least two newline
                	// characters. The parts are passed to NoteInfo in the order 1, 2, 0 after the
                	// revision.
                	String[] note = stored.split("\n", 3);
               		notes.add(new NoteInfo(revision, note[1], note[2], note[0]));
                }
                return true;
            }
        });
        notes.sort(NOTES_COMPARATOR);
        return notes;
	}

	@Override
	public Set<String> getBranchesByRepository(int repoId) throws IOException {
        final Set<String> branches = new HashSet<>();
        
		TermQuery repoQuery = new TermQuery(new Term("repository", Integer.toString(repoId)));
                
        collectAnswerForQuery(repoQuery, new SimpleSearchResultBuilder() {
            @Override
            public boolean processDocument(Document doc) {
                branches.addAll(Arrays.asList(doc.getValues("branch")));
                return true;
            }
        });
        
        return branches;
	}

    @Override
    public List<RevisionInfo> getLogEntriesByProject(Collection<String> projectKeys, ApplicationUser user, int numberOfEntries) throws IOException {
        // A null collection or a negative limit is rejected before the index directory is checked;
        // an empty collection is allowed.
        if (projectKeys == null || numberOfEntries < 0) {
            throw new IllegalArgumentException("getLogEntriesByProject(" + projectKeys + ", " + numberOfEntries + ")");
        }

        log.debug("getLogEntriesByProject({}, {})", projectKeys, numberOfEntries);

        if (!indexDirectoryExists()) {
            log.info("getLogEntriesByProject(): {}", INDICES_NOT_CREATED_WARNING);
            return Collections.emptyList();
        }

        // The reverse flag on the date SortField gives descending dates, so among equal scores the
        // most recent commit comes first.
        Sort sort = new Sort(
                new SortField[]{
                        SortField.FIELD_SCORE,
                        new SortField("date", SortField.Type.STRING, true)
                }
        );

        BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
        // At least one SHOULD clause has to match, so with projects {A, B} a document needs
        // project A or project B. With no projects the query has no clauses, and what it matches
        // depends on createQueryWithScore.
        if (!projectKeys.isEmpty()) {
        	queryBuilder.setMinimumNumberShouldMatch(1);
        }
        for (String projectKey : projectKeys) {
            Term term = new Term("project", projectKey);
            queryBuilder.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
        }

        // The project builder merges branch copies by unique key and drops repositories suppressed
        // by the limit-Git-data setting. Its callback returns true only when it stores a new
        // entry.
        RevisionsListBuilder builder = new ProjectRevisionsBuilder(user, projectKeys, this.revisionFilter);
        
        Query query = queryBuilder.build();
        
        // The project-key query is wrapped so that scoring reflects repository and project
        // settings supplied by the repository manager and the filter; the sort above relies on
        // this score.
        Query queryWithScore = LuceneHelper.createQueryWithScore(query, multipleGitRepositoryManager, this.revisionFilter, projectKeys);

        collectAnswerForQuery(queryWithScore, sort, numberOfEntries, builder);

        // mergedLogEntries is a LinkedHashMap, so the list keeps the order in which the first copy
        // of each commit was collected.
        return new ArrayList<>(builder.mergedLogEntries.values());
    }

    @Override
    public List<RevisionInfo> getLogEntriesByFilters(
            Collection<String> projectKeys, Set<String> allowedUserEmails, Set<String> rejectedUserEmails,
            Set<String> allowedIssueKeys, Set<String> rejectedIssueKeys, ApplicationUser user, int numberOfEntries,
            Collection<Integer> disabledReposIds
    ) throws IOException {
        // The three inclusion collections must be non-null because
        // addBooleanQueryOfCollectionToFinalQuery calls isEmpty on them. The rejected sets and
        // disabledReposIds may be null.
        if (projectKeys == null || numberOfEntries < 0 || allowedUserEmails == null || allowedIssueKeys == null) {
            throw new IllegalArgumentException(
                "getLogEntriesByFilters(" + projectKeys + ", " + allowedUserEmails + ", " + allowedIssueKeys + ", "
                    + numberOfEntries + ")"
            );
        }

        log.debug("getLogEntriesByFilters({}, {}, {}, {})", projectKeys, allowedUserEmails, rejectedUserEmails, numberOfEntries);

        if (!indexDirectoryExists()) {
            log.info("getLogEntriesByFilters(): {}", INDICES_NOT_CREATED_WARNING);
            return Collections.emptyList();
        }

        // Only the date is sorted here, newest first; no relevance wrapper is applied.
        Sort sort = new Sort(
                new SortField[]{
                        new SortField("date", SortField.Type.STRING, true)
                }
        );

        BooleanQuery.Builder finalQueryBuilder = new BooleanQuery.Builder();
        addBooleanQueryOfCollectionToFinalQuery(finalQueryBuilder, projectKeys, "project");
        addBooleanQueryOfCollectionToFinalQuery(finalQueryBuilder, allowedUserEmails, "email");
        addBooleanQueryOfCollectionToFinalQuery(finalQueryBuilder, allowedIssueKeys, "key");

        addExclusionsFromCollectionToFinalQuery(finalQueryBuilder, rejectedUserEmails, "email");
        addExclusionsFromCollectionToFinalQuery(finalQueryBuilder, rejectedIssueKeys, "key");
        // Disabled repository ids are turned into strings so they can match the stored decimal
        // repository field.
        if (disabledReposIds != null) {
        	addExclusionsFromCollectionToFinalQuery(
                finalQueryBuilder, disabledReposIds.stream().map(Object::toString).collect(Collectors.toSet()), "repository"
            );
        }

        // The non-merging builder is used here, so a commit on several branches can appear once
        // per branch before the limit-Git-data filtering below.
        RevisionsListBuilder builder = new RevisionsListBuilder(user);

        collectAnswerForQuery(finalQueryBuilder.build(), sort, numberOfEntries, builder);

        // The limit-Git-data setting is applied after collection rather than inside the builder,
        // so hidden entries still used up part of numberOfEntries.
        return this.revisionFilter.filterByLimitGitDataSetting(projectKeys, builder.logEntries);
    }

    /**
     * Adds nothing for an empty collection, so an empty allowed set does not restrict that field
     * at all. A null collection would throw.
     */
    private void addBooleanQueryOfCollectionToFinalQuery(
    		BooleanQuery.Builder finalQueryBuilder, Collection<String> itemCollection, String fieldName
    	) {
        // The inner group needs at least one SHOULD match; the group itself is then required
        // through MUST.
        if (!itemCollection.isEmpty()) {
            BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder().setMinimumNumberShouldMatch(1);
            for (String item : itemCollection) {
                queryBuilder.add(new TermQuery(new Term(fieldName, item)), BooleanClause.Occur.SHOULD);
            }
            finalQueryBuilder.add(queryBuilder.build(), BooleanClause.Occur.MUST);
        }
    }

    /**
     * Tolerates null or empty input. Each value becomes a separate MUST_NOT clause, so any
     * matching value excludes the document.
     */
    private void addExclusionsFromCollectionToFinalQuery(
    		BooleanQuery.Builder finalQueryBuilder, Set<String> itemCollection, String fieldName
    ) {
        if (itemCollection != null && !itemCollection.isEmpty()) {
            for (String item : itemCollection) {
                finalQueryBuilder.add(new TermQuery(new Term(fieldName, item)), BooleanClause.Occur.MUST_NOT);
            }
        }
    }

    @Override
    public List<RevisionInfo> getLogEntriesByVersion(Version version, ApplicationUser user, int numberOfEntries) throws IOException {
        if (version == null || numberOfEntries < 0) {
            throw new IllegalArgumentException("getLogEntriesByVersion(" + version + ")");
        }

        log.debug("getLogEntriesByVersion({}, {})", version, numberOfEntries);

        if (!indexDirectoryExists()) {
            log.info("getLogEntriesByVersion(): {}", INDICES_NOT_CREATED_WARNING);
            return Collections.emptyList();
        }

        // A HashSet avoids a duplicate clause for an issue that has the version both as fix and as
        // affects version.
        Collection<Issue> issues = new HashSet<>();
        issues.addAll(versionManager.getIssuesWithFixVersion(version));
        issues.addAll(versionManager.getIssuesWithAffectsVersion(version));

        // BooleanQuery's clause limit is a static, process-wide value. It is raised only when
        // there are more issues than the limit allows, for example from 1024 to 1500 for 1500
        // issues. The finally block below puts the previous value back after the search.
        int maxClauses = BooleanQuery.getMaxClauseCount();
        if (issues.size() > maxClauses) {
            BooleanQuery.setMaxClauseCount(issues.size());
        }

        BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
        for (Issue issue : issues) {
            String key = issue.getKey();
            TermQuery termQuery = new TermQuery(new Term("key", key));
            queryBuilder.add(termQuery, BooleanClause.Occur.SHOULD);
        }

        Sort sort = new Sort(
            new SortField[]{
                SortField.FIELD_SCORE,
                new SortField("date", SortField.Type.STRING, true)
            }
        );

        // Versions without a project pass an empty key set to the filter and the score wrapper.
        Collection<String> projectKeys = (version.getProject() == null) ?
                Collections.emptySet() : Collections.singletonList(version.getProject().getKey());

        RevisionsListBuilder builder = new ProjectRevisionsBuilder(user, projectKeys, this.revisionFilter);

        Query query = queryBuilder.build();
        Query queryWithScore = LuceneHelper.createQueryWithScore(query, multipleGitRepositoryManager, this.revisionFilter, projectKeys);

        // The clause limit stays raised while the search runs, since the query is executed inside
        // collectAnswerForQuery.
        try {
            collectAnswerForQuery(queryWithScore, sort, numberOfEntries, builder);
        } finally {
            BooleanQuery.setMaxClauseCount(maxClauses);
        }

        return new ArrayList<>(builder.mergedLogEntries.values());
    }

    @Override
    public RevisionInfoListContainer<RevisionInfo> getLogEntriesByIssues(Collection<String> issuesKeys, ApplicationUser currentUser) throws IOException {
        return getRevisionInfoByIssues(issuesKeys, Integer.MAX_VALUE, currentUser, REVISION_FACTORY);
    }

    @Override
    public RevisionInfoListContainer<RevisionInfoNoCommit> getLogEntriesByIssuesNoCommit(Collection<String> issuesKeys, ApplicationUser currentUser) throws IOException {
        return getRevisionInfoByIssues(issuesKeys, Integer.MAX_VALUE, currentUser, REVISION_FACTORY_NO_COMMIT);
    }

    /**
     * Returns a callback that fills the caller's map keyed by revision and repository. A later
     * branch copy of a stored commit only merges its branches into the entry. The repository
     * permission result is three-valued: null marks the result as incomplete through
     * setNotAllPermissions, TRUE adds the revision unless the limit-Git-data setting suppresses
     * it, and FALSE skips it.
     */
    private <T extends Revision>SecureSearchResultBuilder getSimpleSearchResultBuilder(
            final Map<String, T> logEntries, final Collection<String> projectKeys,
            final Map<Integer, Set<String>> projectMappingsPerRepo, final ApplicationUser currentUser, final RevisionFactoryI<T> revisionFactory
    ) {
        return new SecureSearchResultBuilder(gitRepositoryPermissionManager) {
            @Override
            public boolean processDocument(Document doc) {
                // Documents of repositories the manager no longer knows are skipped.
                int repositoryId = Integer.parseInt(doc.get("repository"));
                SingleGitManager manager = RevisionsIndexManagerImpl.this.multipleGitRepositoryManager.getSingleGitManager(repositoryId);
                if (manager == null) {
                    return false;
                }

                RevisionInfoNoCommit revInfo = populateRevisionInfoNoCommit(doc);
                if (null == revInfo) {
                    return false;
                }
                // The key joins revision and repository, so the same commit hash in two
                // repositories stays as two entries.
                String logKey = getUniqueKey(revInfo.getRevisionName(), revInfo.getRepositoryId());

                // The duplicate check comes before the permission check, so merging branches into
                // an entry already accepted costs no second permission lookup. The false return
                // keeps the duplicate out of the hit count.
                if (logEntries.containsKey(logKey)) {
                    Revision existingRevInfo = logEntries.get(logKey);
                    existingRevInfo.mergeBranchInfo(revInfo);
                    return false;
                }

                // permissionCheckState comes from SecureSearchResultBuilder and is shared by every
                // document this callback processes.
                final Boolean permissions = gitRepositoryPermissionManager.checkRepositoryPermissionForAUser(permissionCheckState, manager, currentUser);

                if (permissions == null) {
                    setNotAllPermissions(true);
                } else if (Boolean.TRUE.equals(permissions) && !revisionFilter.shouldBeSuppressedByLimitGitDataSetting(projectKeys, manager, projectMappingsPerRepo)) {
                    // For REVISION_FACTORY this loads the commit from the repository and can
                    // return null when it is not found; for the no-commit factory the lightweight
                    // object is returned as is.
                    T fullRevInfo = revisionFactory.fulfillRevision(revInfo, doc);
                    if (null == fullRevInfo) {
                    	return false;
                    }
                    logEntries.put(logKey, fullRevInfo);
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * When numberOfEntries is null, every hit is collected in index order. Otherwise hits are
     * sorted by date in the requested direction and then by score, and numberOfEntries is passed
     * as the limit.
     */
    private List<RevisionInfo> searchLogEntries(int repoId, Collection<String> issuesKeys, ApplicationUser currentUser, Integer numberOfEntries, boolean sortByDesc) throws IOException {
        log.debug("Retrieving revisions for issues {} and repoId = {}", issuesKeys, repoId);

        if (!indexDirectoryExists()) {
            log.info("getLogEntriesByIssueKey: {}", INDICES_NOT_CREATED_WARNING);
            return Collections.emptyList();
        }
        // The query is limited to the one repository and the given issue keys; disabled
        // repositories are not excluded here.
        Query query = buildQueryByIssuesKeysAndRepo(repoId, issuesKeys);
        // A LinkedHashMap keeps the collection order, which matters when the caller does not
        // re-sort.
        final Map<String, RevisionInfo> logEntries = new LinkedHashMap<>();
        final Map<Integer, Set<String>> projectMappingsPerRepo = new HashMap<>();
        final Collection<String> projectKeys = new HashSet<>();
        // Each issue key contributes its project key to the set the limit-Git-data filter checks.
        for (String issueKey : issuesKeys) {
            projectKeys.add(JiraUtilsImpl.getProjectKeyFromIssueKey(issueKey));
        }

        SecureSearchResultBuilder builder = getSimpleSearchResultBuilder(logEntries, projectKeys, projectMappingsPerRepo, currentUser, REVISION_FACTORY);

        if (numberOfEntries == null) {
            collectAnswerForQuery(query, builder);
        } else {
            IndexReader reader = getIndexReader();
            try {
                // The reverse flag equals sortByDesc, so true means newest first. The score is
                // only a tie-breaker.
                Sort sort = new Sort(new SortField("date", SortField.Type.STRING, sortByDesc), SortField.FIELD_SCORE);
                // The collector is created with a queue size of 100 and no score or field filling.
                // The actual limit comes from numberOfEntries in the call below.
                TopFieldCollector collector = TopFieldCollector.create(sort, 100, false, false, false, false);
                collectAnswerForQuery(query, reader, collector, numberOfEntries, builder);
            } finally {
                // The reader comes from the base class and is released on every path, including
                // when the search throws.
                releaseIndexReader(reader);
            }
        }

        return new ArrayList<>(logEntries.values());
    }

    @Override
    public List<RevisionInfo> getLogEntriesByIssueKeys(int repoId, Collection<String> issuesKeys, ApplicationUser currentUser, int offset, int limit, MutableInt total, boolean sortByDesc) throws IOException {
        List<RevisionInfo> logEntries = (total != null) ?
                searchLogEntries(repoId, issuesKeys, currentUser, null, sortByDesc) :
                searchLogEntries(repoId, issuesKeys, currentUser, offset + limit, sortByDesc);
        // With sortByDesc the newest commits come first and equal times are ordered by revision
        // name ascending. Without it the oldest come first and equal times are ordered by revision
        // name descending. For example, times 300, 100, 200 become 300, 200, 100 for descending.
        logEntries.sort((o1, o2) -> {
            long commitTime1 = o1.getCommitTime();
            long commitTime2 = o2.getCommitTime();
            if (commitTime1 == commitTime2) {
                return (sortByDesc) ? o1.getRevisionName().compareTo(o2.getRevisionName()) :
                        o2.getRevisionName().compareTo(o1.getRevisionName());
            } else {
                return (sortByDesc) ? -Long.compare(commitTime1, commitTime2) :
                        -Long.compare(commitTime2, commitTime1);
            }
        });
        // total receives the size before paging, that is, the number of entries visible to the
        // user.
        if (total != null) {
            total.setValue(logEntries.size());
        }
        return logEntries.stream().skip(offset).limit(limit).collect(Collectors.toList());
    }

    @Override
    public Collection<RevisionInfo> getLogEntriesByIssueKeys(int repoId, Collection<String> issuesKeys, ApplicationUser currentUser, int numberOfEntries, boolean sortByDesc) throws IOException {
        return searchLogEntries(repoId, issuesKeys, currentUser, numberOfEntries, sortByDesc);
    }

    /**
     * Looks up revisions for issue keys across all enabled repositories, since disabled
     * repositories are excluded in the query. It returns them newest first together with a flag
     * that is set when some repository permission could not be determined.
     */
    private <T extends Revision>RevisionInfoListContainer<T> getRevisionInfoByIssues(
            Collection<String> issuesKeys, int numHits, ApplicationUser currentUser, RevisionFactoryI<T> revisionFactory
    ) throws IOException {
        // The guard skips the stream that sanitizes the keys when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug(
                "Retrieving revisions for issues: {}",
                (Object) issuesKeys.stream().map(LogUtils::sanitizeUserData).collect(Collectors.toList())
            );
        }

        if (!indexDirectoryExists()) {
            log.info("getRevisionInfoByIssues: {}", INDICES_NOT_CREATED_WARNING);
            return new RevisionInfoListContainer<>(Collections.emptyList(), false);
        }

        // The disabled repository list is turned into query exclusions by the base class, so those
        // documents never reach the builder.
        Query query = buildQueryByIssuesKeys(issuesKeys, multipleGitRepositoryManager.getDisabledGitManagerList());
        // A plain HashMap is enough because the list is fully re-sorted below.
        final Map<String, T> logEntries = new HashMap<>();
        final Map<Integer, Set<String>> projectMappingsPerRepo = new HashMap<>();
        final Collection<String> projectKeys = new HashSet<>();
        for (String issueKey : issuesKeys) {
            projectKeys.add(JiraUtilsImpl.getProjectKeyFromIssueKey(issueKey));
        }

        SecureSearchResultBuilder builder = getSimpleSearchResultBuilder(logEntries, projectKeys, projectMappingsPerRepo, currentUser, revisionFactory);

        // numHits 1 comes only from hasLogEntriesByIssues, which needs a single answer; other
        // values collect all hits.
        if (numHits == 1) {
            hasAnswerForQuery(query, builder);
        } else {
            collectAnswerForQuery(query, builder);
        }

        List<T> result = new ArrayList<>(logEntries.values());
        // Sort by commit time
        result.sort((o1, o2) -> {
            long commitTime1 = o1.getCommitTime();
            long commitTime2 = o2.getCommitTime();
            // Equal commit times are ordered by repository id ascending and then by revision name
            // ascending. For example, two commits at time 500 in repositories 3 and 1 put
            // repository 1 first.
            if (commitTime1 == commitTime2) {
                return (o1.getRepositoryId() == o2.getRepositoryId()) ? o1.getRevisionName().compareTo(o2.getRevisionName()) :
                        Integer.compare(o1.getRepositoryId(), o2.getRepositoryId());
            } else {
                return -Long.compare(commitTime1, commitTime2);
            }
        });

        // The flag tells callers that at least one repository permission check returned null, so
        // the list may be missing entries.
        return new RevisionInfoListContainer<>(result, builder.isNotAllPermissions());
    }

	@Override
    public RevisionInfoNoCommit hasLogEntriesByIssues(Collection<String> issuesKeys, ApplicationUser currentUser) throws IOException {
        final List<RevisionInfoNoCommit> res = getRevisionInfoByIssues(issuesKeys, 1, currentUser, REVISION_FACTORY_NO_COMMIT).revisionInfoList;
        return res.isEmpty() ? null : res.get(0);
    }

	@Override
    public IssuesData getIssueDataByBranches(Set<String> branchNames) throws IOException {
        log.debug("Retrieving issues for branches: {}", branchNames);

        if (!indexDirectoryExists()) {
            log.info("getIssueDataByBranches: {}", INDICES_NOT_CREATED_WARNING);
            return null;
        }

        Query query = buildQueryByBranchNames(branchNames);
        final Set<String> issueKeys = new HashSet<>();
        final Set<String> issueIds = new HashSet<>();

        // The permission state is started once and reused for every document in this search.
        final GitRepositoryPermissionManager.PermissionCheckState permissionCheckState = gitRepositoryPermissionManager.startRepositoryPermissionCheck();
        collectAnswerForQuery(query, new SimpleSearchResultBuilder() {
            @Override
            public boolean processDocument(Document doc) {
                int repositoryId = Integer.parseInt(doc.get("repository"));

                SingleGitManager manager = multipleGitRepositoryManager.getSingleGitManager(repositoryId);
                // Each document of a rejected repository is skipped before its keys are read; the
                // current user is looked up through the plugin permission manager per document.
                if (manager == null || Boolean.TRUE.equals(manager.isDisabled()) ||
                        !gitRepositoryPermissionManager.safeCheckRepositoryPermissionForAUser(permissionCheckState, manager, permissionManager.getCurrentUser())) {
                    return false;
                }

                String[] theIssueKey = doc.getValues("key");
                String[] issueIdsStrings = doc.getValues("issue_id");

                issueKeys.addAll(Arrays.asList(theIssueKey));
                issueIds.addAll(Arrays.asList(issueIdsStrings));
                return true;
            }
        });
        return new IssuesData(issueKeys, issueIds);
    }

    @Override
    public Set<String> getAllIssueKeys() throws IOException {
        log.debug("Retrieving all issues keys");

        if (!indexDirectoryExists()) {
            log.info("getAllIssueKeys: {}", INDICES_NOT_CREATED_WARNING);
            return Collections.emptySet();
        }

        final GitRepositoryPermissionManager.PermissionCheckState permissionCheckState = gitRepositoryPermissionManager.startRepositoryPermissionCheck();
        Query query = new MatchAllDocsQuery();
        final Set<String> issueKeys = new HashSet<>();
        collectAnswerForQuery(query, new SimpleSearchResultBuilder() {
            @Override
            public boolean processDocument(Document doc) {
                int repositoryId = Integer.parseInt(doc.get("repository"));
                SingleGitManager manager = multipleGitRepositoryManager.getSingleGitManager(repositoryId);
                if (manager == null || Boolean.TRUE.equals(manager.isDisabled())) {
                    return false;
                }

                if (gitRepositoryPermissionManager.safeCheckRepositoryPermissionForAUser(permissionCheckState, manager, permissionManager.getCurrentUser())) {
                    issueKeys.addAll(Arrays.asList(doc.getValues("key")));
                    return true;
                } else {
                    return false;
                }
            }
        });
        return issueKeys;
    }

    @Override
    public void remove(Integer repoId) throws IOException {
        log.debug("remove revision indexes for repository {}", repoId);
        if (!indexDirectoryExists()) {
            log.info("remove(Integer repoId): {}", INDICES_NOT_CREATED_WARNING);
            return;
        }
        super.remove(repoId);
        log.debug("remove revision indexes finished");
    }

    @Override
    public Collection<CommitIssueChange> applyLatestCommitIssueChanges(SingleGitManager singleGitManager, int operationFlags) throws IOException {
        CachedRepositoryInfo.Info cacheInfo = singleGitManager.getCachedInfo().getInfo();
        // After an index reset the read starts at offset 0, so every recorded change is applied
        // again to the fresh documents.
        final long lastSizeOfIssueCommitChangesFile =
                (ReindexQueueDaoImpl.isIndexReset(operationFlags)) ? 0 : cacheInfo.getLastSizeOfIssueCommitChangesFile();
        CommitIssueChangesService.ReadResult res = null;
        // Nothing is read and the stored file offset stays unchanged when the index cannot be
        // created.
        if (!this.createIndexIfNeeded()) {
            return Collections.emptyList();
        }
        @SuppressWarnings("deprecation")
        IndexWriter writer = getIndexWriter(false);
        try {
            // readTail returns the changes found after the given byte offset together with the
            // file length, which the finally block stores as the next starting offset.
            res =  commitIssueChangesService.readTail(lastSizeOfIssueCommitChangesFile);
            if (res == null) {
                return Collections.emptyList();
            }
            
            if (res.changes == null) {
                return Collections.emptyList();
            }
            
            // For each commit, the left set holds the issue keys before the changes and the right
            // set is a copy that the loop below edits. A commit whose changes are all skipped is
            // still audited, with equal sets.
            Map<String, Pair<Set<String>, Set<String>>> auditIssuesMap = new HashMap<>();
            // Reading the issue set happens once per commit hash even when the file holds several
            // changes for the same commit.
            for (CommitIssueChange change : res.changes) {
                if (!auditIssuesMap.containsKey(change.getCommitHash())) {                    
                    try {
                        Set<String> issues = this.getRevisionIssuesByRepoAndRevision(
                                singleGitManager.getId(), change.getCommitHash()
                        ).getIssueKeys();
                        // The left and right sets must be distinct objects, otherwise editing the
                        // right set would also change the left one.
                        auditIssuesMap.put(change.getCommitHash(), ImmutablePair.of(issues, new HashSet<>(issues)));
                    } catch (IOException ex) {
                        log.error(
                                "Can't get issues for repository id = {} and commit = {}",
                                singleGitManager.getId(), change.getCommitHash(), ex
                        );
                    }
                }
            }
            
            Collection<CommitIssueChange> result = new ArrayList<>();
            // Each change is handled in its own try block, so one failing change is logged and
            // left out of the result while the rest still run.
            for (CommitIssueChange change : res.changes) {
                try {
                    RevCommit logEntry = singleGitManager.getLogEntry(change.getCommitHash(), true);
                    // A change applies only when the commit exists and its commit time equals the
                    // recorded one; a recorded time of -1 accepts any commit time.
                    if (
                            logEntry != null &&
                            (change.getCommitTime() == -1 || logEntry.getCommitTime() == change.getCommitTime())
                    ) {
                        log.debug(
                                "Commit {} was found in repository {}", change.getCommitHash(),
                                LogUtils.getStdRepoLogString(singleGitManager)
                        );
                        // No audit entry when the commit's issues could not be read above.
                        Pair<Set<String>, Set<String>> auditIssues = auditIssuesMap.get(change.getCommitHash());
    
                        if (Boolean.TRUE.equals(change.isAdded())) {
                            // extendDocs creates branch documents when the commit had none, so
                            // linking an issue can add a commit that was never indexed.
                            this.extendDocs(
                                change.getCommitHash(), Collections.singletonList(change.getIssueKey()), Collections.emptyList(),
                                writer, logEntry, singleGitManager
                            );
                            if (auditIssues != null) {
                                auditIssues.getRight().add(change.getIssueKey());
                            }
                        } else {
                            // decreaseDocs drops a document entirely when its last issue key is
                            // removed.
                            this.decreaseDocs(
                                    change.getCommitHash(), singleGitManager.getId(),
                                    Collections.singletonList(change.getIssueKey()), writer
                            );
                            if (auditIssues != null) {
                                auditIssues.getRight().remove(change.getIssueKey());
                            }
                        }
                        result.add(change);
                    }
                } catch (Throwable e) {
                    log.error(
                            "Can't apply a commit issues change: commitHash = {} in repository {}", change.getCommitHash(),
                            LogUtils.getStdRepoLogString(singleGitManager), e
                    );
                }
            }
            
            // Audit entries are written only after all changes were attempted, so each commit gets
            // a single entry describing its net change.
            for (Map.Entry<String, Pair<Set<String>, Set<String>>> auditEntry : auditIssuesMap.entrySet()) {
                auditManager.auditCommitIssuesChanged(singleGitManager, auditEntry.getKey(), auditEntry.getValue().getLeft(), auditEntry.getValue().getRight());
            }
            
            return result;
        } finally {
            // The offset is stored even when some changes failed, so failed changes are not read
            // again on the next run. res is null only when readTail threw or returned null.
            if (res != null) {
                cacheInfo.setLastSizeOfIssueCommitChangesFile(res.fileLength);
            }
        }
    }
    
    @VisibleForTesting
    void extendDocs(String commitHash,
            Collection<String> newIssueKeys, List<NoteInfo> notes,
            IndexWriter writer, RevCommit logEntry, SingleGitManager singleGitManager
    ) throws IOException {
        // getByRepoAndRevision returns a mutable ArrayList, which allows the add calls below.
        List<Document> docs = getByRepoAndRevision(singleGitManager.getId(), commitHash);
        // A commit with no documents gets one new document per branch that contains it. A commit
        // on no branch therefore ends with no documents, and the delete and add below do nothing.
        if (docs.isEmpty()) {
            List<String> branches = singleGitManager.getBranches(logEntry);
            Map<String,String> changePaths = singleGitManager.getCommitsChangePath(Collections.singleton(logEntry));
            // Change paths are keyed by the full commit id name.
            String changePath = changePaths.get(logEntry.getId().getName());
            for (String branch : branches) {
                docs.add(buildRevisionDocument(singleGitManager.getId(), branch, logEntry, notes, changePath));
            }
        }
        for (Document doc : docs) {
            String[] existentIssueKeys = doc.getValues("key");
            Set<String> issueKeys = new HashSet<>();
            issueKeys.addAll(Arrays.asList(existentIssueKeys));

            // Merging into a set removes duplicates, so adding a key the document already has
            // leaves it unchanged.
            issueKeys.addAll(newIssueKeys);
            updateIssueKeysForDocumentReplace(doc, issueKeys);
        }
        
        // An empty notes list keeps the stored notes; a non-empty list replaces all of them.
        if (!notes.isEmpty()) {
            for (Document doc : docs) {
                doc.removeFields("note");
                fillNotes(doc, notes);
            }
        }
        // All copies are deleted by repository and revision before the rewritten ones are added,
        // so the rewritten documents replace the old ones instead of adding duplicates.
        writer.deleteDocuments(getLogEntryByRepoAndRevisionQuery(singleGitManager.getId(), commitHash));
        writer.addDocuments(docs);
        commit(writer);
    }

    @VisibleForTesting
    void decreaseDocs(String commitHash, Integer repoId, List<String> issueKeysToBeDeleted, IndexWriter writer)
            throws IOException {
        List<Document> docs = getByRepoAndRevision(repoId, commitHash);
        List<Document> newDocs = new ArrayList<>();
        for (Document doc : docs) {
            String[] issueKeys = doc.getValues("key");
            Set<String> newIssueKeysLst = new HashSet<>(Arrays.asList(issueKeys));
            // Keys not present in the document are ignored by Set.remove.
            issueKeysToBeDeleted.forEach(newIssueKeysLst::remove);
            if (!newIssueKeysLst.isEmpty()) {
                newDocs.add(doc);
                updateIssueKeysForDocumentReplace(doc, newIssueKeysLst);
            }
        }
        // The delete covers every copy, including the ones dropped above, which are simply not
        // added back.
        writer.deleteDocuments(getLogEntryByRepoAndRevisionQuery(repoId, commitHash));
        writer.addDocuments(newDocs);
        commit(writer);
    }

    /**
     * Documents read back from a Lucene index carry only stored values and not the original field
     * settings. Before re-adding, the issue fields are regenerated from the new key set and every
     * other field is rebuilt through reCreateField.
     */
    private void updateIssueKeysForDocumentReplace(Document doc, Set<String> newIssueKeysLst) {
        doc.removeFields("key");
        doc.removeFields("issue_id");
        doc.removeFields("project");
        doc.removeFields("projectId");

        // fillIssueData rebuilds key, issue_id, project and projectId from the key set, so the
        // four fields removed above stay consistent with each other.
        fillIssueData(doc, newIssueKeysLst);

        reCreateField(doc, "revision");
        reCreateField(doc, "repository");
        reCreateField(doc, "branch");
        reCreateField(doc, "message");
        reCreateField(doc, "note");
        reCreateField(doc, "author");
        reCreateField(doc, "author_date");
        reCreateField(doc, "email");
        reCreateField(doc, "committer");
        reCreateField(doc, "change_path");

        // The date is re-added through the sortable helper so that date sorting keeps working for
        // rewritten documents.
        String docDate = doc.get("date");
        doc.removeFields("date");
        LuceneHelper.createAndAddSortableField(doc, "date", docDate);
    }

    @Override
    public void updateBranchIndex(
            int repoId, String branchName, Map<String, String> allBranches,
            SingleGitManager singleGitManager, Collection<CommitProcessor> commitProcessors,
            AutomationTriggersHive automationTriggersHive, boolean initialIndex
    ) throws IOException {
        // branchId is the branch's current tip from the supplied map; latestIndexedRevision is the
        // tip recorded at the last successful run, or null.
        final String branchId = allBranches.get(branchName);
        CachedRepositoryInfo.BranchItem branchItem = singleGitManager.getCachedInfo().getInfo().getIndexedBranches().get(branchName);
        String latestIndexedRevision = (branchItem != null) ? branchItem.getCommitId() : null;
        // A deleted index directory next to cached tips means the cached positions describe
        // documents that no longer exist. They are cleared so the branch is indexed from its start
        // point again.
        if (!indexDirectoryExists() && (latestIndexedRevision != null)) {
            multipleGitRepositoryManager.clearLastIndexedRevisionsForARepo(singleGitManager);
            latestIndexedRevision = null;
        }

        if (!this.createIndexIfNeeded()) {
            return;
        }

        log.debug("Branch: {}", branchName);
        log.debug("Last index revision: {}", latestIndexedRevision);
        // An unchanged tip needs no work. The check comes after the directory handling above, so a
        // rebuilt index never looks up to date.
        if (StringUtils.isNotEmpty(latestIndexedRevision) && branchId.equals(latestIndexedRevision)) {
            log.debug("Branch index is up-to-date");
            return;
        }

        // One timestamp is shared by the branch registration and every commit processor call of
        // this run.
        final long currentReindexDate = System.currentTimeMillis();
        // The registration and its callback run only for a named branch with a known tip.
        if (StringUtils.isNotEmpty(branchName) && StringUtils.isNotEmpty(branchId)) {
            final String oldBranchId = latestIndexedRevision;
            // The callback gets the update state from the registration. Script triggers and
            // automation triggers are called in separate try blocks, so a failure in one does not
            // stop the other or the indexing.
            objectRegistrationDao.doUpdate(
                singleGitManager.getId(), ObjectRegistrationDaoImpl.getIdForBranch(branchName), branchId, currentReindexDate,
                updateState -> {
                    // Triggers are skipped during the initial index, so adding the first history
                    // does not look like branch updates.
                    if (initialIndex) {
                        log.debug("Ignored any script execution due to initial indexing.");
                        return;
                    }
                    try {
                        scriptTriggersHive.processBranchUpdate(branchName, oldBranchId, branchId, singleGitManager, updateState);
                    } catch (Exception error) {
                        log.error("Error calling script on branch update", error);
                    }
                    try {
                        if (automationTriggersHive != null) {
                            automationTriggersHive.processBranchUpdate(branchName, singleGitManager, updateState);
                        }
                    } catch (Exception error) {
                        log.error("Error calling automation trigger on branch update", error);
                    }
                }
            );
        }

        //check if the branch was force pushed
        if (StringUtils.isNotEmpty(latestIndexedRevision)) {
            // isChildRevision stays null when a MissingObjectException does not match either
            // early-return case; null is then treated like a history rewrite.
            Boolean isChildRevision = null;
            try {
                isChildRevision = singleGitManager.isChild(latestIndexedRevision, branchId);
            } catch(MissingObjectException ex) {
                // When the old tip is missing and the new tip does not exist either, the branch
                // cannot be walked, so the method returns and the cached tip stays unchanged.
                if (latestIndexedRevision.equals(ex.getObjectId().getName()) &&
                        !singleGitManager.isObjectExists(branchId)) {
                    log.debug(
                            "Can't index branch '{}' (id = {}), last index revision: {}", branchName, branchId,
                            latestIndexedRevision
                    );
                    return;
                }
                // When the new tip itself is missing, indexing stops with the old cached tip kept,
                // so a later run can try again.
                if (branchId.equals(ex.getObjectId().getName())) {
                    log.debug(
                            "Can't index branch '{}' (id = {}), last index revision: {}", branchName, branchId,
                            latestIndexedRevision
                    );
                    return;
                }
                
            }
            // Anything other than true means the old tip may no longer be in the branch. The
            // branch's documents and cache entry are removed, and indexing restarts as for a
            // branch that was never indexed.
            if (isChildRevision == null || isChildRevision == false) {
                this.removeEntriesByBranch(repoId, branchName);
                singleGitManager.deleteBranchEntry(branchName);
                latestIndexedRevision = null;
                // If this branch set the repository-wide last indexed commit, that record is reset
                // as well, since its commit may have been rewritten.
                if (branchName.equals(singleGitManager.getLastIndexedRef())) {
                    singleGitManager.resetLastIndexedCommitInfo();
                }
            }
        }

        // The main branch and its head commit decide where a branch without indexed history
        // starts.
        String mainBranchName = singleGitManager.getNonEmptyMainBranch();
        String headId = singleGitManager.getRefId(singleGitManager.getRefFullName(mainBranchName));

        String baseBranchId = null;

        log.debug("Head Id is: {}", headId);
        // For a new branch that diverges from head, indexing starts at the merge base with head,
        // or from the beginning when no merge base exists.
        if (StringUtils.isEmpty(latestIndexedRevision) && (headId != null) && !branchId.equals(headId)) {
            RevCommit base = singleGitManager.getMergeBase(headId, branchId);
            latestIndexedRevision = (base != null) ? base.getId().getName() : null;
            log.debug("Branch was never indexed. Assuming start point: {}", latestIndexedRevision);
        } else if (StringUtils.isEmpty(latestIndexedRevision) && branchId.equals(headId) && !mainBranchName.equals(branchName)) {
            singleGitManager.getCachedInfo().getInfo().getIndexedBranches().put(
                branchName, new CachedRepositoryInfo.BranchItem(branchId, singleGitManager)
            );
            return;
        } else {
            log.info("Latest indexed revision is: {}", latestIndexedRevision);
            if (!mainBranchName.equals(branchName)) {
                baseBranchId = headId;
            }
        }

        log.info("Updating to: {}", branchId);
        Collection<RevCommit> logEntries;
        try {
        	// For an inactive repository the method returns before touching the index or the
        	// cached tip.
        	logEntries = singleGitManager.getLogEntries(latestIndexedRevision, baseBranchId, branchId);
        } catch(InactiveRepositoryException ex) {
        	return;
        }
        // Starts from the repository-wide last indexed commit time, so lastLogEntry is set only by
        // a commit newer than anything indexed before.
        long lastLogEntryTime = singleGitManager.getLastIndexedCommitDate();
        RevCommit lastLogEntry = null;
        
        @SuppressWarnings("deprecation")
        IndexWriter writer = getIndexWriter(false);
        IndexReader reader = getIndexReader();

        try {
        	// Note namespaces and change paths are loaded once for the whole batch instead of once
        	// per commit.
        	Map<String, String> allNoteRefs = singleGitManager.getNoteNamespaces();
        	Map<String,String> commitsChangePath = singleGitManager.getCommitsChangePath(logEntries);
            for (RevCommit logEntry : logEntries) {
                String[] existentIssueKeys = null;
                String[] existentProjectIds = null;
                List<NoteInfo> notes = singleGitManager.findNoteByLogEntry(logEntry, allNoteRefs);
                // A commit counts as an issue commit only when its message is not empty and a key
                // appears in the message or in one of its notes.
                boolean issueCommit = StringUtils.isNotEmpty(logEntry.getFullMessage()) && isJiraKeyPresent(logEntry, notes);
                // This checks whether any branch of the repository already has a document for the
                // commit; the check in the next condition is specific to this branch.
                boolean newForRepoAndCommit = !hasDocument(repoId, logEntry.getName(), reader);

                // A branch that already has a document for this commit gets no second one.
                if (issueCommit && !hasDocument(repoId, branchName, logEntry.getName(), reader)) {
                    Document doc = null;
                    if (!newForRepoAndCommit) {
                        List<Document> existentDocs = getByRepoAndRevision(repoId, logEntry.name());
                        // Copying another branch's document reuses its issue data, notes and
                        // author fields instead of building them again from the commit.
                        doc = existentDocs.isEmpty() ? null : copyRevisionDocument(existentDocs.get(0), repoId, branchName);
                    }
                    if (doc == null) {
                        doc = buildRevisionDocument(
                                repoId, branchName, logEntry, notes, commitsChangePath.get(logEntry.getId().getName())
                        );
                    }
                    log.debug(
                            "Adding document for repository = {}; branch = {}; revision = {}", repoId, branchName,
                            logEntry.getId()
                    );
                    // Documents are buffered in the writer and made visible by the single commit
                    // after the loop.
                    writer.addDocument(doc);

                    // Only commits added in this run pass their keys and project ids to the
                    // processors; the others pass null.
                    existentIssueKeys = doc.getValues("key");
                    existentProjectIds = doc.getValues("projectId");
                    if (logEntry.getCommitTime() > lastLogEntryTime) {
                        lastLogEntry = logEntry;
                        lastLogEntryTime = logEntry.getCommitTime();
                    }
                }
                // Every walked commit reaches each processor, including commits without issue keys
                // or already indexed on this branch, with flags telling which case applies.
                for (CommitProcessor commitProcessor : commitProcessors) {
                    commitProcessor.processLogEntry(
                        logEntry, branchName, singleGitManager, currentReindexDate,
                        new CommitProcessor.CommitProperties(issueCommit, newForRepoAndCommit, initialIndex),
                        existentIssueKeys, existentProjectIds
                    );
                }
            }
            // If anything in the loop throws, this commit is skipped and the cached tip is not
            // updated, so the next run walks the same range again.
            commit(writer);
        } catch (Throwable th) {
            throw new IOException ("Error indexing branch '" + branchName + "'", th);
        } finally {
            // The reader is released whether indexing succeeded or failed.
            releaseIndexReader(reader);
        }

        // The repository-wide last indexed ref and date move only when this run added a commit
        // newer than the stored date.
        if (lastLogEntry != null) {
            singleGitManager.setLastIndexedRef(branchName);
            singleGitManager.setLastIndexedCommitDate(lastLogEntry.getCommitTime());
        }

        log.debug("Setting last indexed version to {}", branchId);
        // Recording the tip happens only after a successful commit, making the next run start from
        // branchId.
        singleGitManager.getCachedInfo().getInfo().getIndexedBranches().put(branchName, new CachedRepositoryInfo.BranchItem(branchId, singleGitManager));
        singleGitManager.setRepoUpdateId(System.currentTimeMillis());
    }

    /**
     * Every write path in this class commits through this one method.
     */
    @SuppressWarnings("deprecation")
    void commit(IndexWriter writer) throws IOException {
        writer.commit();
    }

    @Override
    public void updateNotesIndex(List<NoteInfo> allNotes, SingleGitManager singleGitManager) throws IOException {
		if (!this.createIndexIfNeeded()) {
            return;
        }
		
        log.debug("Started notes reindex");
        IndexWriter writer = getIndexWriter(false);
        // The lookup runs once before any rewrite, so the set is not changed by the updates below.
        Set<String> missedRevisions = findCommitsWithUnprocessedNotes(allNotes, singleGitManager);
        Map<String, String> allNoteRefs = singleGitManager.getNoteNamespaces();
        
        for (String revision : missedRevisions) {
	        RevCommit logEntry = singleGitManager.getLogEntry(revision, true);
	        // Commits that cannot be loaded from the repository are skipped.
	        if (null == logEntry) {
	        	continue;	
	        }
	        List<NoteInfo> notes = singleGitManager.findNoteByLogEntry(logEntry, allNoteRefs);
	        // A commit is skipped when neither its message nor its notes contain a key.
	        if (!isJiraKeyPresent(logEntry, notes)) {
	        	continue;
	        }
	        // The keys are taken from the limited message and all current notes of the commit, the
	        // same sources used when documents are first built.
	        final Set<String> keys = JiraUtilsImpl.getIssueKeys(JGitUtils.getLimitedMessage(logEntry), notes);
	        try {
	        	// A MissingObjectException for one commit leaves that commit unchanged and the
	        	// loop continues with the next one.
	        	extendDocs(logEntry.name(), keys, notes, writer, logEntry, singleGitManager);
			} catch (MissingObjectException e) {
			}
        }
    }

	/**
	 * A note counts as processed when some document of the repository stores exactly the same note
	 * value. Each commit id appears once in the result even if several of its notes were missed.
	 */
	private Set<String> findCommitsWithUnprocessedNotes(List<NoteInfo> allNotes, SingleGitManager singleGitManager) throws IOException {
		Set<String> missedRevisions = new HashSet<>();
        for (NoteInfo note : allNotes) {
        	// Upper-casing the note text matches isJiraKeyPresent, so a lowercase key in a note is
        	// also detected.
        	if (!isKeyInString(StringUtils.upperCase(note.getContent()))) {
        		continue;
        	}
        	RevisionInfoNoCommit revision = getLogEntryByNote(singleGitManager.getId(), note);
        	if (null == revision) {
        		log.debug("Missed revision: {}", note.getCommitId());
        		missedRevisions.add(note.getCommitId());
        	}
        }
		return missedRevisions;
	}
	
	@Override
    public void removeEntriesByBranch(Integer repoId, String branchName) throws IOException {
		if (!indexDirectoryExists()) {
            log.info("removeEntriesByBranch: {}", INDICES_NOT_CREATED_WARNING);
            return;
        }
		super.removeEntriesByBranch(repoId, branchName);
	}	

    /**
     * Checks the length-limited, upper-cased commit message first and scans the notes only when
     * the message has no key. Any one note with a key is enough.
     */
    private boolean isJiraKeyPresent(RevCommit logEntry, List<NoteInfo> notes) {
        final String logMessageUpperCase = StringUtils.upperCase(JGitUtils.getLimitedMessage(logEntry));
        boolean result = isKeyInString(logMessageUpperCase);
        if (!result) {
            for (NoteInfo note : notes) {
            	if (isKeyInString(StringUtils.upperCase(note.getContent()))) {
            		return true;
            	}
            }
		}
        return result;
    }

    /**
     * Wrapping the static JiraKeyUtils call in a package-visible instance method lets a subclass
     * replace the key check.
     */
    boolean isKeyInString(final String str) {
        return JiraKeyUtils.isKeyInString(str);
    }

    /**
     * buildDocument from the base class receives the message and notes, presumably to derive the
     * issue fields; this method adds the message, notes, author, committer, date and change path.
     * Every field except the date is optional input.
     */
    private Document buildRevisionDocument(
            int repoId, String branchName, RevCommit logEntry, List<NoteInfo> notes, String changePath
    ) {
        Document doc = buildDocument(repoId, branchName, logEntry.getName(), JGitUtils.getLimitedMessage(logEntry), notes);
        // The stored message is the same length-limited text used for key detection.
        LuceneHelper.createAndAddField(doc, "message", JGitUtils.getLimitedMessage(logEntry));
        fillNotes(doc, notes);

        // Author name, author date in epoch milliseconds and email are added together and only
        // when the author identity exists.
        if (logEntry.getAuthorIdent() != null) {
            LuceneHelper.createAndAddField(doc, "author", logEntry.getAuthorIdent().getName());
            LuceneHelper.createAndAddField(doc, "author_date", Long.toString(logEntry.getAuthorIdent().getWhen().getTime()));
            LuceneHelper.createAndAddField(doc, "email", logEntry.getAuthorIdent().getEmailAddress());
        }

        if (logEntry.getCommitterIdent() != null) {
            LuceneHelper.createAndAddField(doc, "committer", logEntry.getCommitterIdent().getName());
        }

        // A commit time of 0 or less adds no date field, so such a document does not sort by date
        // and populateRevisionInfoNoCommit returns null for it.
        if (logEntry.getCommitTime() > 0) {
            LuceneHelper.createAndAddSortableField(doc, "date", convertTimeToString(logEntry.getCommitTime()));
        }
        
        if (changePath != null) {
            LuceneHelper.createAndAddField(doc, "change_path", changePath);
        }

        return doc;
    }

    /**
     * Builds the document for another branch from an existing copy of the same commit. Repository
     * and branch are set to the new values and every other field is copied value by value.
     */
    private Document copyRevisionDocument(Document doc, int repoId, String newBranchName) {
        Document newDoc = new Document();
        LuceneHelper.createAndAddField(newDoc, "repository", String.valueOf(repoId));
        LuceneHelper.createAndAddField(newDoc, "branch", newBranchName);

        // Field values are copied one by one because a retrieved document keeps only stored
        // values; the helpers re-create indexable fields from them.
        copyField(doc, newDoc, "revision");
        copyField(doc, newDoc, "key");
        copyField(doc, newDoc, "issue_id");
        copyField(doc, newDoc, "project");
        copyField(doc, newDoc, "projectId");
        copyField(doc, newDoc, "message");
        copyField(doc, newDoc, "note");
        copyField(doc, newDoc, "author");
        copyField(doc, newDoc, "author_date");
        copyField(doc, newDoc, "email");
        copyField(doc, newDoc, "committer");
        copyField(doc, newDoc, "change_path");

        // The date is copied through the sortable helper so the new copy can be sorted by date
        // like the original.
        copySortableField(doc, newDoc, "date");

        return newDoc;
    }

    private void copyField(Document doc, Document newDoc, String fieldName) {
        String[] values = doc.getValues(fieldName);
        for (String value : values) {
            LuceneHelper.createAndAddField(newDoc, fieldName, value);
        }
    }

    private void copySortableField(Document doc, Document newDoc, String fieldName) {
        String[] values = doc.getValues(fieldName);
        for (String value : values) {
            LuceneHelper.createAndAddSortableField(newDoc, fieldName, value);
        }
    }

    /**
     * Null notes are skipped. Each value is the note's toString() form truncated by B3StringUtils,
     * which is also what getLogEntryByNote searches for.
     */
    private void fillNotes(Document doc, List<NoteInfo> notes) {
        for (NoteInfo note : notes) {
        	if (null != note) {
        		LuceneHelper.createAndAddField(doc, "note", B3StringUtils.truncateForLucene(note.toString()));
        	}
        }
    }

    /**
     * Builds a full RevisionInfo by loading the commit from the repository named in the document.
     * It returns null when the commit is not found. The repository manager is not null-checked
     * here, so callers check it first.
     */
    private RevisionInfo populateRevisionInfo(Document doc) {
        int repositoryId = Integer.parseInt(doc.get("repository"));

        SingleGitManager manager = multipleGitRepositoryManager.getSingleGitManager(repositoryId);
        String revision = doc.get("revision");

        RevCommit logEntry = manager.getLogEntry(revision);
        if (logEntry == null) {
            log.debug(
                    "GitPluginIndexManagerImpl.populateRevisionInfo(). Could not find log message for revision: {}",
                    doc.get("revision")
            );
            return null;
        }
        // Stored note strings are parsed back with NoteInfo.FROM_INDEXED.
        List<NoteInfo> noteInfos = Arrays.stream(doc.getValues("note"))
        		.map(NoteInfo.FROM_INDEXED)
        		.collect(Collectors.toList());
        // Collectors.toList gives no guarantee of a mutable list, so the notes are copied into an
        // ArrayList before sorting in place.
        noteInfos = new ArrayList<>(noteInfos);
        
        noteInfos.sort(NOTES_COMPARATOR);
        
        RevisionInfo revInfo = new RevisionInfo(repositoryId, logEntry, noteInfos, doc.get("change_path"));
        String[] branches = doc.getValues("branch");
        revInfo.getBranches().addAll(Arrays.asList(branches));
        return revInfo;
    }
    
    /**
     * Builds a revision from stored fields alone, without repository access, which makes it usable
     * even when the commit cannot be loaded. It returns null when the date cannot be parsed, so
     * such a document is skipped.
     */
    private static RevisionInfoNoCommit populateRevisionInfoNoCommit(Document doc) {
    	int commitTime, authorTime;
        try {
			// The date string is parsed to epoch milliseconds and divided into seconds to match
			// RevCommit commit times, for example 1700000000000 ms becomes 1700000000.
			commitTime = (int) (DateTools.stringToTime(doc.get("date")) / 1000L);
		} catch (ParseException e) {
			return null;
		}
        try {
        	// author_date holds milliseconds as written by buildRevisionDocument. A missing value
        	// makes parseLong throw NumberFormatException, so the author time falls back to 0.
        	authorTime = (int) (Long.parseLong(doc.get("author_date")) / 1000L);
        } catch (NumberFormatException e) {
        	authorTime = 0;
        }
        List<NoteInfo> noteInfos = Arrays.stream(doc.getValues("note"))
        		.map(NoteInfo.FROM_INDEXED)
        		.collect(Collectors.toList());
        noteInfos = new ArrayList<>(noteInfos);
        noteInfos.sort(NOTES_COMPARATOR);
    	// Message, committer, author and email may be null when the document was built without
    	// them.
    	RevisionInfoNoCommit revInfo = new RevisionInfoNoCommit(
    			Integer.parseInt(doc.get("repository")), doc.get("revision"), doc.get("message"),
    			commitTime, doc.get("committer"), authorTime, doc.get("author"),
    			doc.get("email"), noteInfos
    	);
        String[] branches = doc.getValues("branch");
        revInfo.getBranches().addAll(Arrays.asList(branches));
        return revInfo;
    }

    /**
     * The commit time is in seconds. Multiplying by 1000L works in long arithmetic, so 1700000000
     * becomes 1700000000000 ms without overflowing int, and the string is written at second
     * resolution.
     */
    private String convertTimeToString(int commitTime) {
        return DateTools.timeToString(commitTime * 1000L, DateTools.Resolution.SECOND);
    }

    /**
     * Turns hits into full RevisionInfo objects after checking, in order, that the repository
     * exists and is enabled, that the document has keys, that the user can read the repository and
     * at least one of its issues, that the commit can be loaded and that no data setting hides it.
     * The permission state is started per builder, so a builder belongs to one search.
     */
    private class RevisionsListBuilder implements SearchResultBuilder {
        final ApplicationUser user;
        final boolean mergeBranches;
        /**
         * Holds the repository permission check state for the one search this builder serves.
         */
        private final GitRepositoryPermissionManager.PermissionCheckState permissionCheckState;
        /**
         * Used in non-merging mode, where each accepted branch copy becomes its own entry.
         */
        public final ArrayList<RevisionInfo> logEntries = new ArrayList<>();
        /**
         * Used in merging mode, where a LinkedHashMap keeps one entry per commit in first-seen
         * order.
         */
        public final Map<String, RevisionInfo> mergedLogEntries = new LinkedHashMap<>();

        public RevisionsListBuilder(ApplicationUser user) {
            this(user, false);
        }

        public RevisionsListBuilder(ApplicationUser user, boolean mergeBranches) {
            this.user = user;
            this.mergeBranches = mergeBranches;
            // The permission check state is started when the builder is created, so it covers
            // exactly one search.
            this.permissionCheckState = gitRepositoryPermissionManager.startRepositoryPermissionCheck();
        }

        @Override
        public boolean processDocument(Document doc) {
        	// The stored repository id is parsed back to an int; a non-numeric value would throw
        	// here.
        	int repositoryId = Integer.parseInt(doc.get("repository"));
            SingleGitManager manager = multipleGitRepositoryManager.getSingleGitManager(repositoryId);
            if (manager == null) {
                log.warn("Revisions Index contains documents for non-existent repository : repoId = {}", repositoryId);
                return false;
            }
            // Documents of disabled repositories stay in the index but are skipped without
            // logging.
            if (Boolean.TRUE.equals(manager.isDisabled())) {
                return false;
            }

            String revision = doc.get("revision");
            String[] issueKeys = doc.getValues("key");
            if (issueKeys == null) {
                log.warn("getLogEntriesByProject() Revision {} does not have any issues.", revision);
                return false;
            }

            // Repository permission is checked before the per-issue checks, so a user without
            // repository access triggers no issue lookups.
            if (!gitRepositoryPermissionManager.safeCheckRepositoryPermissionForAUser(permissionCheckState, manager, user)) {
                return false;
            }

            boolean hasPermission = false;
            // The loop stops at the first readable issue. With keys [A-1, B-2], where A-1 is
            // denied and B-2 allowed, the revision is shown.
            for (int index = 0; !hasPermission && index < issueKeys.length; index++) {
                Issue issue = issueManager.getIssueObject(issueKeys[index]);
                if (issue != null) {
                    hasPermission = permissionManager.hasReadAccess(issue, user);
                } else {
                    hasPermission = permissionManager.hasProjectReadAccessByIssueKey(issueKeys[index], user);
                }
            }
            if (hasPermission) {
                RevisionInfo revInfo = populateRevisionInfo(doc);
                if (revInfo != null) {
                	// The data-setting filter runs after the commit was loaded; the base builder
                	// never filters.
                	if (filterByDataSettings(revInfo.getRepositoryId())) {
                		return false;
                	}
                    if (!this.mergeBranches) {
                        logEntries.add(revInfo);
                        return true;
                    } else {
                        // In merging mode only the first copy of a commit returns true, and later
                        // branch copies only add their branches, so hit counts refer to distinct
                        // commits.
                        String uniqueKey = getUniqueKey(revInfo);
                        if (mergedLogEntries.containsKey(uniqueKey)) {
                            RevisionInfo existingRevInfo = mergedLogEntries.get(uniqueKey);
                            existingRevInfo.mergeBranchInfo(revInfo);
                        } else {
                            mergedLogEntries.put(uniqueKey, revInfo);
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        
        /**
         * The base builder filters nothing; ProjectRevisionsBuilder overrides this to apply the
         * limit-Git-data setting.
         */
        protected boolean filterByDataSettings(int repositoryId) {
        	return false;
        }

        @Override
        public void setTotalHits(int number) {
            // Pre-sizes the list for the reported number of hits; it does not affect the merged
            // map.
            logEntries.ensureCapacity(number);
        }
    }

    /**
     * Adds branch merging and the limit-Git-data filter for the given project keys.
     */
    private class ProjectRevisionsBuilder extends RevisionsListBuilder {
        private final Collection<String> projectKeys;
        /**
         * Per-repository project mappings are kept for the life of one search, so the filter can
         * reuse them across documents of the same repository.
         */
        private final Map<Integer, Set<String>> projectMappingsPerRepo;
        private final RevisionFilterBase revisionFilter;

        public ProjectRevisionsBuilder(ApplicationUser user, Collection<String> projectKeys, RevisionFilterBase revisionFilter) {
            super(user, true);
            this.projectKeys = projectKeys;
            this.projectMappingsPerRepo = new HashMap<>();
            this.revisionFilter = revisionFilter;
        }

        @Override
        protected boolean filterByDataSettings(int repositoryId) {
            SingleGitManager singleManager = multipleGitRepositoryManager.getSingleGitManager(repositoryId);
            return this.revisionFilter.shouldBeSuppressedByLimitGitDataSetting(projectKeys, singleManager, projectMappingsPerRepo);
        }

    }

	/**
	 * Converts the lightweight stored-field revision into the type a caller asked for; a null
	 * result makes the callback skip the document.
	 */
	private interface RevisionFactoryI<T extends Revision> {
		T fulfillRevision(RevisionInfoNoCommit revisionInfo, Document doc);
	}
    
    /**
     * Ignores the document and returns the lightweight object unchanged, so no repository access
     * happens.
     */
    private static final RevisionFactoryI<RevisionInfoNoCommit> REVISION_FACTORY_NO_COMMIT = (fastObject, doc) -> fastObject;

    /**
     * Not static because it calls the instance method populateRevisionInfo. It discards the
     * lightweight object and rebuilds from the document, loading the commit, which can give null.
     */
    private final  RevisionFactoryI<RevisionInfo> REVISION_FACTORY = (fastObject, doc) -> populateRevisionInfo(doc);
}
