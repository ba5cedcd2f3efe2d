/*
 * Keeps a Lucene index of merge requests, one document per repository and external id, holding the
 * merge request's fields plus issue data. updateMergeRequestIndex streams the database rows
 * changed since the repository's last indexed date and replaces each matching document by deleting
 * it and then adding a new one. getMergeRequestsForIssue searches by issue keys and keeps only
 * hits whose repository is still configured, is visible to the user and is not suppressed by the
 * limit setting. applyLatestCommitIssueChanges rewrites the documents of merge requests containing
 * a commit when that commit gains or loses an issue key. Both write paths call createIndexIfNeeded
 * first and stop when it returns false.
 */
package com.alnodex.jira.git.services.indexer.pullrequests;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.ao.dao.MergeRequestDao;
import com.alnodex.jira.git.ao.model.MergeRequestCommitEntity;
import com.alnodex.jira.git.ao.model.MergeRequestEntity;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.revisions.CommitIssueChange;
import com.alnodex.jira.git.services.indexer.revisions.IndexManagerImpl;
import com.alnodex.jira.git.services.indexer.revisions.LuceneIndexAccessor;
import com.alnodex.jira.git.services.indexer.revisions.RevisionFilterBase;
import com.alnodex.jira.git.services.indexer.revisions.RevisionsIndexManager;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.utils.JiraUtilsImpl;
import com.alnodex.jira.git.utils.LogUtils;
import com.alnodex.jira.git.utils.lucene.IndexWriterWrapper;
import com.alnodex.jira.git.utils.lucene.LuceneHelper;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergeRequestIndexManagerImpl extends IndexManagerImpl implements MergeRequestIndexManager {

  /**
   * Index folder name that the public constructor passes to the superclass.
   */
  private static final String MERGEREQUEST_INDEX_DIRECTORY = "jira-git-mergerequests";
  private static final String INDICES_NOT_CREATED_WARNING = "The indexes for the Git plugin have not yet been created.";
  /**
   * Folder of an older per-repository index layout, which removeOldDataFolder clears after every
   * update.
   */
  private static final String OLD_PULL_REQUESTS_INDEX_FOLDER = "jira-git-pull-requests";
  private static final Logger log = LoggerFactory.getLogger(MergeRequestIndexManagerImpl.class);

  private final MultipleGitRepositoryManager multipleGitRepositoryManager;
  private final MergeRequestDao mergeRequestDao;
  /**
   * Built here from the repository and project managers, and used only to apply the limit setting
   * to search hits.
   */
  private final RevisionFilterBase revisionFilter;
  private final RevisionsIndexManager revisionsIndexManager;

  public MergeRequestIndexManagerImpl(final LuceneIndexAccessor indexAccessor,
                                      GitRepositoryPermissionManager gitRepositoryPermissionManager,
                                      final LuceneHelper luceneHelper,
                                      final IssueManager issueManager,
                                      final MultipleGitRepositoryManager multipleGitRepositoryManager,
                                      final ProjectManager projectManager,
                                      final MergeRequestDao mergeRequestDao,
                                      final RevisionsIndexManager revisionsIndexManager) {
    // Delegates with the fixed folder name, while the package-private constructor lets tests
    // choose another folder.
    this(MERGEREQUEST_INDEX_DIRECTORY, gitRepositoryPermissionManager, indexAccessor, luceneHelper, issueManager, multipleGitRepositoryManager, projectManager, mergeRequestDao, revisionsIndexManager);
  }

  @VisibleForTesting
  MergeRequestIndexManagerImpl(String indexDirectory,
                               final GitRepositoryPermissionManager gitRepositoryPermissionManager,
                               final LuceneIndexAccessor indexAccessor,
                               final LuceneHelper luceneHelper, final IssueManager issueManager,
                               final MultipleGitRepositoryManager multipleGitRepositoryManager,
                               final ProjectManager projectManager,
                               final MergeRequestDao mergeRequestDao,
                               final RevisionsIndexManager revisionsIndexManager) {
    super(indexDirectory, gitRepositoryPermissionManager, indexAccessor, luceneHelper, issueManager);
    this.multipleGitRepositoryManager = multipleGitRepositoryManager;
    this.mergeRequestDao = mergeRequestDao;
    this.revisionFilter = new RevisionFilterBase(multipleGitRepositoryManager, projectManager);
    this.revisionsIndexManager = revisionsIndexManager;
    // Its result is ignored here, and every write method calls it again before it touches the
    // index.
    createIndexIfNeeded();
  }

  @Override
  public void updateMergeRequestIndex(SingleGitManager singleGitManager) throws IOException {
    long lastIndexedDate = singleGitManager.getLastMRIndexedDate();
    // A stored date with no index folder would stream only recent rows, so the date resets to 0
    // and every row of the repository is indexed again.
    if (!indexDirectoryExists() && lastIndexedDate > 0) {
      // reindex merge-request if index folder was deleted
      lastIndexedDate = 0L;
    }

    if (!createIndexIfNeeded()) {
      return;
    }
    // The writer comes from the superclass and is shared by every document written in the callback
    // below.
    IndexWriter writer = getIndexWriter(false);
    // A one-element array lets the lambda raise the running maximum. For example, starting at 100
    // with rows updated at 150 and 120, it ends at 150. Removed rows return before the update, so
    // they do not move the date.
    long[] newLastIndexedDate = {lastIndexedDate};
    mergeRequestDao.streamByRepoIdAndDbUpdateDate(singleGitManager.getId(), lastIndexedDate, entity -> {
      IndexWriterWrapper tmpWriter = new IndexWriterWrapper(writer);
      // The delete runs for every row, so an edited merge request replaces its old document and a
      // removed one simply disappears.
      tmpWriter.deleteDocuments(getQueryByRepoIdAndExternalId(singleGitManager.getId(), entity.getExternalId()));
      if (Boolean.TRUE.equals(entity.isRemoved())) {
        return;
      }

      // Passing true computes the issue keys from the entity and from its commits.
      Document doc = buildRevisionDocument(singleGitManager.getId(), entity, true);
      tmpWriter.addDocument(doc);
      newLastIndexedDate[0] = Long.max(newLastIndexedDate[0], entity.getDbUpdateTime());
    });

    // The date is saved only after the commit, so if the commit throws, the stored date stays and
    // the same rows are streamed again next time.
    writer.commit();
    singleGitManager.setLastMRIndexedDate(newLastIndexedDate[0]);
    removeOldDataFolder(singleGitManager.getId());
  }

  /**
   * Both clauses are MUST, so the same external id in another repository is not matched.
   */
  private Query getQueryByRepoIdAndExternalId(int repoId, final String externalId) {
    TermQuery repoQuery = new TermQuery(new Term("repository", Integer.toString(repoId)));
    TermQuery revisionQuery = new TermQuery(new Term("external_id", externalId));

    BooleanQuery.Builder result = new BooleanQuery.Builder();
    result.add(repoQuery, BooleanClause.Occur.MUST);
    result.add(revisionQuery, BooleanClause.Occur.MUST);
    return result.build();
  }

  /**
   * Joins the issue keys of every commit in the merge request. A failed lookup for one revision is
   * logged and skipped, so the remaining commits still contribute.
   */
  private Set<String> getIssueKeysFromMergeRequestCommits(MergeRequestEntity entity) {
    Set<String> keys = new HashSet<>();
    mergeRequestDao.streamCommitsByRepoIdAndExternalId(
        entity.getRepositoryId(),
        entity.getExternalId(),
        (MergeRequestCommitEntity commitEntity) -> {
          try {
            RevisionsIndexManager.IssuesData issuesData = revisionsIndexManager.getRevisionIssuesByRepoAndRevision(
                commitEntity.getRepositoryId(), commitEntity.getRevision());
            if (issuesData != null && issuesData.getIssueKeys() != null && !issuesData.getIssueKeys().isEmpty()) {
              keys.addAll(issuesData.getIssueKeys());
            }
          } catch (Throwable th) {
            log.error(
                "Cannot get associated issues for repo id = {} and revision id = {}",
                commitEntity.getRepositoryId(),
                commitEntity.getRevision(),
                th);
          }
        });
    return keys;
  }

  @Override
  public List<MergeRequest> getMergeRequestsForIssue(@Nonnull Set<String> issueKeys, ApplicationUser currentUser) throws IOException {
    // The guard skips sanitizing and collecting the keys when debug logging is off.
    if (log.isDebugEnabled()) {
      log.debug("Retrieving merge requests for issues: {}", issueKeys.stream()
          .map(LogUtils::sanitizeUserData)
          .collect(Collectors.toList()));
    }

    final List<MergeRequest> mergeRequests = new ArrayList<>();

    // With no index folder there is nothing to search, so an empty list is returned instead of an
    // error.
    if (!indexDirectoryExists()) {
      log.info(INDICES_NOT_CREATED_WARNING);
      return mergeRequests;
    }

    // The list of disabled repositories is handed to the query builder together with the keys.
    final Query query = buildQueryByIssuesKeys(issueKeys, multipleGitRepositoryManager.getDisabledGitManagerList());
    // This map is passed to every filter call during the search, so it is shared by all hits.
    final Map<Integer, Set<String>> projectMappingsPerRepo = new HashMap<>();
    final Collection<String> projectKeys = new HashSet<>();

    // Project keys go into a set, so several issues of one project give a single entry.
    for (String issueKey : issueKeys) {
      projectKeys.add(JiraUtilsImpl.getProjectKeyFromIssueKey(issueKey));
    }

    // One permission-check state is started per search and reused for every hit.
    final GitRepositoryPermissionManager.PermissionCheckState permissionCheckState = gitRepositoryPermissionManager.startRepositoryPermissionCheck();

    SimpleSearchResultBuilder builder = new SimpleSearchResultBuilder() {
      @Override
      public boolean processDocument(Document doc) {
        int repositoryId = Integer.parseInt(doc.get("repository"));
        final SingleGitManager manager = multipleGitRepositoryManager.getSingleGitManager(repositoryId);
        // A document whose repository id has no manager any more is dropped.
        if (manager == null) {
          return false;
        }
        // Both checks must pass: the user's permission on the repository, and the limit setting
        // for the requested projects.
        if (gitRepositoryPermissionManager.safeCheckRepositoryPermissionForAUser(permissionCheckState, manager, currentUser) &&
            !revisionFilter.shouldBeSuppressedByLimitGitDataSetting(projectKeys, manager, projectMappingsPerRepo)) {
          mergeRequests.add(populateMergeRequest(doc, manager));
          return true;
        }
        return false;
      }
    };

    collectAnswerForQuery(query, builder);
    return mergeRequests;
  }

  @Override
  public void applyLatestCommitIssueChanges(Collection<CommitIssueChange> changes, int repoId) throws IOException {
    if (!createIndexIfNeeded()) {
      return;
    }
    IndexWriter writer = getIndexWriter(false);

    for (CommitIssueChange change : changes) {
      if (Boolean.TRUE.equals(change.isAdded())) {
        extendDocs(change.getCommitHash(), Collections.singletonList(change.getIssueKey()), writer, repoId);
      } else {
        decreaseDocs(change.getCommitHash(), Collections.singletonList(change.getIssueKey()), writer, repoId);
      }
    }
  }

  /**
   * The numeric fields are written by buildRevisionDocument with Long.toString and
   * Integer.toString, so parsing them reverses that step.
   */
  private MergeRequest populateMergeRequest(Document doc, SingleGitManager manager) {
    return new MergeRequest(
        doc.get("external_id"),
        doc.get("title"),
        doc.get("description"),
        doc.get("base_branch"),
        doc.get("compare_branch"),
        doc.get("merge_request_state"),
        Long.parseLong(doc.get("creation_time")),
        Long.parseLong(doc.get("last_update_time")),
        IntegrationType.MergeRequestGroupingKey.valueOf(doc.get("issue_web_panel_grouping_key")),
        Integer.parseInt(doc.get("repository")),
        doc.get("url")).fixMergeRequest(manager);
  }

  /**
   * Deletes this repository's subfolder of the old index, then tries the lock file and the root.
   * File.delete on a non-empty directory returns false, so the root goes only after all its
   * subfolders are gone. Failures here are ignored.
   */
  public void removeOldDataFolder(Integer repoId) {
    log.debug("Removing old merge/pull request indexes for the repository {}", repoId);

    File rootPullRequestIndexFolder = indexAccessor.getIndexDirectory(OLD_PULL_REQUESTS_INDEX_FOLDER);
    File repoPullRequestIndex = new File(rootPullRequestIndexFolder, repoId.toString());
    if (repoPullRequestIndex.exists()) {
      try {
        FileUtils.deleteDirectory(repoPullRequestIndex);
        log.debug("Removing old merge/pull request indexes has been finished for the repository {}", repoId);
      } catch (IOException ex) {
        log.error("Can't delete {}", repoPullRequestIndex.getAbsolutePath());
      }
    }

    try {
      File parentRoot = new File(rootPullRequestIndexFolder, "write.lock");
      parentRoot.delete();
      rootPullRequestIndexFolder.delete();
    } catch (Exception ignored) {
    }
  }

  /**
   * Runs one search per external id and appends the hits in order. An id with no document adds
   * nothing.
   */
  private List<Document> getByRepoAndExternalId(int repoId, Collection<String> externalIds) throws IOException {
    final List<Document> foundDocs = new ArrayList<>();
    for (String externalId : externalIds) {
      Query repoAndRevisionQuery = getQueryByRepoIdAndExternalId(repoId, externalId);
      collectAnswerForQuery(repoAndRevisionQuery, new SimpleSearchResultBuilder() {
        @Override
        public boolean processDocument(Document doc) {
          foundDocs.add(doc);
          return true;
        }
      });
    }
    return foundDocs;
  }

  /**
   * Looks up, through the database, the merge requests that contain the commit. Each indexed
   * document gets the union of its old and new keys: {ABC-1} plus ABC-2 gives {ABC-1, ABC-2}. Ids
   * with no document yet are built from the entity.
   */
  private void extendDocs(String commitHash, Collection<String> newIssueKeys, IndexWriter writer, int repoId) throws IOException {
    Collection<String> externalIds = mergeRequestDao.getExternalIdsByRepoIdAndRevision(repoId, commitHash);
    Set<String> docsToCreate = new HashSet<>(externalIds);

    // The returned list is a fresh ArrayList, so newly built documents can be appended to it
    // below.
    List<Document> docs = getByRepoAndExternalId(repoId, externalIds);
    for (Document doc : docs) {
      String[] existentIssueKeys = doc.getValues("key");

      Set<String> issueKeys = new HashSet<>();
      issueKeys.addAll(Arrays.asList(existentIssueKeys));
      issueKeys.addAll(newIssueKeys);

      updateIssueKeysForDocumentReplace(doc, issueKeys);

      // Ids that already had a document are struck off, leaving only the ones to build from
      // scratch.
      docsToCreate.remove(doc.get("external_id"));
    }

    for (String externalId : docsToCreate) {
      MergeRequestEntity entity = mergeRequestDao.getByRepoIdAndExternalId(repoId, externalId);
      if (entity != null) {
        // Passing false skips the key computation from commits, so a new document gets only the
        // keys from this change.
        Document doc = buildRevisionDocument(repoId, entity, false);
        fillIssueData(doc, new HashSet<>(newIssueKeys));
        docs.add(doc);
      } else {
        log.warn("Can't find merge request with external id = {} and repo id = {}", externalId, repoId);
      }
    }

    // Old documents of every id are deleted before the new set is added, so no merge request is
    // left with two documents. Nothing is written when nothing was found or built.
    if (!docs.isEmpty()) {
      externalIds.forEach(id -> {
        IndexWriterWrapper tmpWriter = new IndexWriterWrapper(writer);
        tmpWriter.deleteDocuments(getQueryByRepoIdAndExternalId(repoId, id));
      });
      writer.addDocuments(docs);
      writer.commit();
    }
  }

  /**
   * Strips the given keys from each matching document. A document left with no keys is not
   * re-added, so it is removed from the index. For example, {A-1, A-2} minus A-2 keeps A-1, while
   * {A-1} minus A-1 is dropped.
   */
  private void decreaseDocs(String commitHash, Collection<String> issueKeysToBeDeleted, IndexWriter writer, int repoId) throws IOException {
    Collection<String> externalIds = mergeRequestDao.getExternalIdsByRepoIdAndRevision(repoId, commitHash);
    List<Document> docs = getByRepoAndExternalId(repoId, externalIds);
    List<Document> newDocs = new ArrayList<>();

    for (Document doc : docs) {
      String[] issueKeys = doc.getValues("key");

      Set<String> newIssueKeysLst = new HashSet<>(Arrays.asList(issueKeys));
      newIssueKeysLst.removeAll(issueKeysToBeDeleted);

      if (newIssueKeysLst.isEmpty()) {
        // delete document
        continue;
      }
      newDocs.add(doc);

      updateIssueKeysForDocumentReplace(doc, newIssueKeysLst);
    }

    // Unlike extendDocs, this always deletes and commits, even when no documents were found.
    externalIds.forEach(id -> {
      IndexWriterWrapper tmpWriter = new IndexWriterWrapper(writer);
      tmpWriter.deleteDocuments(getQueryByRepoIdAndExternalId(repoId, id));
    });
    writer.addDocuments(newDocs);
    writer.commit();
  }

  /**
   * Clears the four issue-related fields and refills them from the new key set. Each listed stored
   * field is then passed through reCreateField before the document is re-added.
   */
  private void updateIssueKeysForDocumentReplace(Document doc, Set<String> newIssueKeysLst) {
    doc.removeFields("key");
    doc.removeFields("issue_id");
    doc.removeFields("project");
    doc.removeFields("projectId");

    // re-fill information of issue keys
    fillIssueData(doc, newIssueKeysLst);

    // re-create other fields
    reCreateField(doc, "repository");
    reCreateField(doc, "external_id");
    reCreateField(doc, "title");
    reCreateField(doc, "description");
    reCreateField(doc, "base_branch");
    reCreateField(doc, "compare_branch");
    reCreateField(doc, "merge_request_state");
    reCreateField(doc, "creation_time");
    reCreateField(doc, "last_update_time");
    reCreateField(doc, "issue_web_panel_grouping_key");
    reCreateField(doc, "url");
  }

  /**
   * Null strings from the entity become empty strings, and the repository field comes from the
   * argument rather than from the entity.
   */
  private Document buildRevisionDocument(int repoId, MergeRequestEntity entity, boolean populateIssueData) {
    Document doc = new Document();

    LuceneHelper.createAndAddField(doc, "repository", Integer.toString(repoId));
    LuceneHelper.createAndAddField(doc, "external_id", StringUtils.defaultString(entity.getExternalId()));
    LuceneHelper.createAndAddField(doc, "title", StringUtils.defaultString(entity.getTitle()));
    LuceneHelper.createAndAddField(doc, "description", StringUtils.defaultString(entity.getDescription()));
    LuceneHelper.createAndAddField(doc, "base_branch", StringUtils.defaultString(entity.getBaseBranch()));
    LuceneHelper.createAndAddField(doc, "compare_branch", StringUtils.defaultString(entity.getCompareBranch()));
    LuceneHelper.createAndAddField(doc, "merge_request_state", StringUtils.defaultString(entity.getMergeRequestState()));
    LuceneHelper.createAndAddField(doc, "creation_time", Long.toString(entity.getCreationTime()));
    LuceneHelper.createAndAddField(doc, "last_update_time", Long.toString(entity.getLastUpdateTime()));
    LuceneHelper.createAndAddField(doc, "issue_web_panel_grouping_key", StringUtils.defaultString(entity.getIssueWebPanelGroupingKey()));
    LuceneHelper.createAndAddField(doc, "url", StringUtils.defaultString(entity.getUrl()));

    if (populateIssueData) {
      // Keys found from the entity are joined with those of its commits before the issue fields
      // are filled.
      Set<String> issueKeys = JiraUtilsImpl.getIssueKeysFromPR(entity);
      issueKeys.addAll(getIssueKeysFromMergeRequestCommits(entity));
      fillIssueData(doc, issueKeys);
    }
    return doc;
  }

}
