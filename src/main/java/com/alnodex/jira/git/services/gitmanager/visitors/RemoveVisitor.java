/*
 * Deletes a repository and everything tied to it, dispatching on the manager type. For single and
 * sub repositories it clears stored configuration, optional on-disk files and the database entity,
 * then removes revision index entries and tag topology. For a tracked folder it also drops user
 * access tokens and tries to uninstall the GitHub App. It then hands the ids of repositories whose
 * tracked folder id matches to MultipleGitRepositoryManager, for removal under the same parent
 * queue item and file setting. Each visitor instance applies one includeFiles choice to every
 * repository it visits.
 */
package com.alnodex.jira.git.services.gitmanager.visitors;

import com.alnodex.jira.git.ao.dao.CodeReviewDao;
import com.alnodex.jira.git.ao.dao.GitRepositoryDao;
import com.alnodex.jira.git.ao.dao.ReindexQueueDao;
import com.alnodex.jira.git.ao.dao.RepositoryParamsDao;
import com.alnodex.jira.git.ao.dao.RepositoryWatcherDao;
import com.alnodex.jira.git.ao.dao.UserPatDao;
import com.alnodex.jira.git.jiraservices.cluster.event.Event;
import com.alnodex.jira.git.jiraservices.cluster.event.EventService;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.GitManagerRegistry;
import com.alnodex.jira.git.services.gitmanager.IndexedRevisionsCacheManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;
import com.alnodex.jira.git.services.indexer.pullrequests.MergeRequestRetriever;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexer;
import com.alnodex.jira.git.services.weblinks.WebLinkDao;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveVisitor implements Visitor {
    private static final Logger log = LoggerFactory.getLogger(RemoveVisitor.class);

    private final GitManagerRegistry registry;
    private final ProjectMappingManager projectMappingManager;
    private final IndexedRevisionsCacheManager indexedRevisionsCacheManager;
    private final RevisionIndexer revisionIndexer;
    private final MergeRequestRetriever mergeRequestRetriever;
    private final RepositoryParamsDao repositoryParamsDao;
    private final EventService eventService;
    private final GitRepositoryDao dao;
    private final WebLinkDao webLinkDao;
    private final CodeReviewDao reviewCommentsDao;
    private final RepositoryWatcherDao repositoryWatcherDao;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final UserPatDao userPatDao;
    /**
     * Passed through to sub repository removal so that work is grouped under the caller's queue
     * item.
     */
    private final String parentQueueItemId;
    /**
     * When false, repository directories are left on disk; the value is also recorded in the audit
     * entry.
     */
    private final boolean includeFiles;
    private final AuditManager auditManager;
    private final ReindexQueueDao reindexQueueDao;

    public RemoveVisitor(GitManagerRegistry registry, ProjectMappingManager projectMappingManager,
            IndexedRevisionsCacheManager indexedRevisionsCacheManager, RevisionIndexer revisionIndexer,
            MergeRequestRetriever mergeRequestRetriever, RepositoryParamsDao repositoryParamsDao, EventService eventService,
            GitRepositoryDao dao, WebLinkDao webLinkDao, CodeReviewDao reviewCommentsDao, RepositoryWatcherDao repositoryWatcherDao,
            MultipleGitRepositoryManager multipleGitRepositoryManager, UserPatDao userPatDao, AuditManager auditManager,
            ReindexQueueDao reindexQueueDao, String parentQueueItemId, boolean includeFiles) {
        this.registry = registry;
        this.projectMappingManager = projectMappingManager;
        this.indexedRevisionsCacheManager = indexedRevisionsCacheManager;
        this.revisionIndexer = revisionIndexer;
        this.mergeRequestRetriever = mergeRequestRetriever;
        this.repositoryParamsDao = repositoryParamsDao;
        this.eventService = eventService;
        this.dao = dao;
        this.webLinkDao = webLinkDao;
        this.reviewCommentsDao = reviewCommentsDao;
        this.repositoryWatcherDao = repositoryWatcherDao;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.userPatDao = userPatDao;
        this.parentQueueItemId = parentQueueItemId;
        this.includeFiles = includeFiles;
        this.auditManager = auditManager;
        this.reindexQueueDao = reindexQueueDao;
    }

    @Override
    public void visit(SingleGitManager gitManager) {
        // Configuration and entity go first; index entries and tag topology are removed
        // afterwards.
        removeRepository(gitManager);
        removeRevisionIndex(gitManager);
    }

    @Override
    public void visit(AggregatedGitManager gitManager) {
        // Tokens are removed before the repository itself, keyed by the folder's id.
        userPatDao.removeByRepoId(gitManager.getId());
        removeRepository(gitManager);
        // An uninstall failure is logged at debug and does not stop removal, so the sub
        // repositories below are removed regardless.
        try {
            gitManager.deleteGithubAppInstallation();
            log.debug("GitHub Application {} successfully uninstalled", gitManager.getGithubAppHtmlUrl());
        } catch (Exception e) {
            log.debug("Can't uninstall GitHub Application {}", gitManager.getGithubAppHtmlUrl(), e);
        }
        // Sub repositories are found by matching their tracked folder id against this folder's id
        // among the single managers known to MultipleGitRepositoryManager.
        List<Integer> subRepoIds = multipleGitRepositoryManager.getSingleGitManagerList().stream()
                .filter(repo -> gitManager.getId().equals(repo.getTrackedFolderId()))
                .map(GitManager::getId)
                .collect(Collectors.toList());
        multipleGitRepositoryManager.removeSubRepositories(parentQueueItemId, subRepoIds, includeFiles);
    }

    @Override
    public void visit(SubGitManager gitManager) {
        // Treated the same as SingleGitManager
        visit((SingleGitManager) gitManager);
    }

    /**
     * Dependent records and caches are cleared first, then the manager leaves the registry, files
     * are deleted, and the queue entry and entity row go. Only then are the audit record and the
     * cluster delete event emitted, so both follow every deletion step.
     */
    private void removeRepository(GitManager gitManager) {
        log.info("Removing configuration entries for repoId = {}", gitManager.getId());
        reviewCommentsDao.deleteCommentsByRepoId(gitManager.getId());
        projectMappingManager.removeMappingForRepository(gitManager.getId());
        registry.removeGitManager(gitManager.getId());
        indexedRevisionsCacheManager.remove(gitManager.getId());
        repositoryWatcherDao.deleteByRepositoryId(gitManager.getId());
        mergeRequestRetriever.removeMergeRequests(gitManager.getId());
        repositoryParamsDao.removeByRepoId(gitManager.getId());
        webLinkDao.delete(gitManager.getId());
        removeFiles(gitManager);
        reindexQueueDao.removeFromQueue(gitManager.getId());
        // Deletes by the entity's own id, read from getEntity, while every other step above uses
        // the manager id.
        dao.deleteById(gitManager.getEntity().getId());
        auditManager.auditRepositoryRemoved(gitManager, includeFiles);
        eventService.fireEvent(Event.delete(gitManager.getId()));
    }

    private void removeRevisionIndex(SingleGitManager manager) {
        log.debug("Removing indexes for repoId = {}", manager.getId());
        // The indexer is optional; without it only the tags topology is removed.
        if (revisionIndexer != null) {
            revisionIndexer.removeEntries(manager.getId());
        }
        manager.removeTagsTopology();
    }

    private void removeFiles(GitManager manager) {
        try {
            String path = manager.getAbsoluteRoot();
            log.debug("Checking if the files removal is required for repoId = {}", manager.getId());
            // Files are deleted only when requested and a non-blank path is known. A null or blank
            // root skips deletion with nothing but the debug log above.
            if (includeFiles && StringUtils.isNotBlank(path)) {
                log.info("Going to delete directory {}", path);
                FileUtils.deleteDirectory(new File(path));
            }
        } catch (IOException ex) {
            log.error("Could not remove repository files for repoId = {}", manager.getId(), ex);
        }
    }
}
