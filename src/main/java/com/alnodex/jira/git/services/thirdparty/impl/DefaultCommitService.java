/*
 * Builds the commit list for one issue for an external API caller. The caller's read access is
 * checked first, then the revision index is queried for the issue key, and each revision is turned
 * into an API Commit by a per-call transformer. When file changes are asked for, per-file details
 * come from the revision if it already holds them. Otherwise they are computed from the Git
 * repository and written back into the index. Problems writing them back go into one warning
 * collection that is shared across the whole call and returned with the result, while an
 * IOException from the index query becomes a server error.
 */
package com.alnodex.jira.git.services.thirdparty.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleWarningCollection;
import com.atlassian.jira.util.WarningCollection;
import com.alnodex.jira.git.api.thirdparty.CommitService;
import com.alnodex.jira.git.api.thirdparty.model.Commit;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.Revision;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfoNoCommit;
import com.alnodex.jira.git.services.indexer.revisions.RevisionsIndexManager;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.FileInfo;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class DefaultCommitService implements CommitService {

    private final I18nHelper i18nHelper;
    private final MultipleGitRepositoryManager gitRepositoryManager;
    private final GitPluginPermissionManager gijPermissionManager;
    private final GitPluginIndexManager gijIndexManager;
    private final RevisionsIndexManager revisionsIndexManager;
    private final ChangesHelper changesHelper;

    public DefaultCommitService(I18nHelper i18nHelper,
                                MultipleGitRepositoryManager gitRepositoryManager,
                                GitPluginPermissionManager gijPermissionManager,
                                GitPluginIndexManager gijIndexManager,
                                RevisionsIndexManager revisionsIndexManager,
                                ChangesHelper changesHelper) {
        this.i18nHelper = i18nHelper;
        this.gitRepositoryManager = gitRepositoryManager;
        this.gijPermissionManager = gijPermissionManager;
        this.gijIndexManager = gijIndexManager;
        this.revisionsIndexManager = revisionsIndexManager;
        this.changesHelper = changesHelper;
    }

    /**
     * Returns FORBIDDEN before touching the index when the user lacks read access to the issue;
     * otherwise an OK result carrying any warnings gathered while mapping.
     */
    @Nonnull
    @Override
    public GetCommitsResult getCommitsForUser(ApplicationUser user, @Nonnull Issue issue, boolean expandFilesChanges) {
        if (!gijPermissionManager.hasReadAccess(issue, user)) {
            return GetCommitsResult.error(i18nHelper.getText("git.error.access.denied"),
                                          ErrorCollection.Reason.FORBIDDEN);
        }
        try {
            // Created once per call and handed to the transformer, so warnings from every
            // revision's file lookup end up in this single collection.
            WarningCollection warningCollection = new SimpleWarningCollection();

            // Only this issue's own key is queried, as a one-element set.
            RevisionsIndexManager.RevisionInfoListContainer<RevisionInfoNoCommit> revResponse = revisionsIndexManager.getLogEntriesByIssuesNoCommit(Collections.singleton(issue.getKey()), user);
            List<Commit> commits = revResponse.revisionInfoList.stream()
                .map(getRevisionToCommitTransformer(expandFilesChanges, warningCollection))
                .collect(Collectors.toList());
            // The third argument is the inverse of the response's notAllPermissions flag.
            return GetCommitsResult.okWithWarnings(commits, warningCollection, !revResponse.notAllPermissions);
        } catch (IOException e) {
            return GetCommitsResult.error(e.getMessage(), ErrorCollection.Reason.SERVER_ERROR);
        }
    }

    private Function<Revision, Commit> getRevisionToCommitTransformer(boolean expandFilesChanges, WarningCollection warningCollection) {
        return rev -> {
            Commit.Author author = new Commit.Author();
            author.setName(rev.getAuthorName());
            author.setEmail(rev.getAuthorEMail());
            Commit commit = new Commit();
            commit.setRevision(rev.getRevisionName());
            commit.setMessage(rev.getCommitMessage());
            // The revision time is in seconds and the API field is in milliseconds; the long
            // literal makes the product long, so 1,700,000,000 becomes 1,700,000,000,000 without
            // int overflow.
            commit.setCommitTimeMSec(rev.getCommitTime() * 1000L);
            commit.setBranches(rev.getBranches());
            commit.setAuthor(author);
            commit.setRepositoryId(rev.getRepositoryId());
            // Notes map one to one onto namespace and message; if the revision has no notes list,
            // map returns null and the commit's notes stay null.
            commit.setNotes(map(rev.getNotes(),
                                      revNote -> {
                                          Commit.Note note = new Commit.Note();
                                          note.setNamespace(revNote.getNamespace());
                                          note.setMessage(revNote.getContent());
                                          return note;
                                      }));
            // When expansion is off, files are never set on the commit and no repository access
            // happens.
            if (expandFilesChanges) {
                List<FileInfo> fileInfoList = getOrFetchFileInfo(rev, warningCollection);
                commit.setFiles(map(fileInfoList, revFile -> {
                    Commit.File file = new Commit.File();
                    file.setPath(revFile.getPath());
                    file.setLinesAdded(revFile.getLinesAdded());
                    file.setLinesChanged(revFile.getLinesChanged());
                    file.setLinesDeleted(revFile.getLinesDeleted());
                    file.setDeleted(revFile.isDeleted());
                    file.setAdded(revFile.isAdded());
                    return file;
                }));
            }
            return commit;
        };
    }

    /**
     * A non-null file list on the revision, even an empty one, counts as already indexed and is
     * returned as is. Otherwise the changes are computed from the repository and stored back into
     * the index for later calls. A failed store only adds a warning, and the computed list is
     * still returned.
     */
    private List<FileInfo> getOrFetchFileInfo(Revision revision, WarningCollection warningCollection) {
        if (revision.getFiles() != null)
            return revision.getFiles();
        SingleGitManager singleGitManager = gitRepositoryManager.getSingleGitManager(revision.getRepositoryId());
        List<FileInfo> fileInfo = changesHelper.getFileInfos(singleGitManager, revision.getRevisionName());
        try {
            gijIndexManager.setFilesInfoForRevision(revision.getRepositoryId(), revision.getRevisionName(),
                                                    revision.getCommitMessage(), fileInfo);
        } catch (IOException e) {
            warningCollection.addWarning(e.getMessage());
        }
        return fileInfo;
    }

    /**
     * Null in gives null out rather than an empty list, so callers can tell an absent collection
     * from an empty one; element order is kept.
     */
    private <U, R> List<R> map(Collection<? extends U> list, Function<U, R> mapper) {
        if (list == null) return null;
        return list.stream()
            .map(mapper)
            .collect(Collectors.toList());
    }
}
