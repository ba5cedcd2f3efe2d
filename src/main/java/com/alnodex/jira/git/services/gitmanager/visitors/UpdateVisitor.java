/*
 * Applies a submitted GProperties form to repositories. For each manager it resolves the viewer
 * and global flags against stored values, keeps stored PAT, password and GitHub App values where
 * the form leaves them out, rewrites the project mapping, checks the origin URI, updates the
 * manager, fires an update event, and queues a reindex when the main branch or revision-indexing
 * setting changed. The properties object is adjusted in place along the way. An aggregated manager
 * is updated first, then its repositories are visited by a second UpdateVisitor holding a copy of
 * the parent's properties.
 */
package com.alnodex.jira.git.services.gitmanager.visitors;

import com.alnodex.jira.git.exceptions.repository.InvalidOriginException;
import com.alnodex.jira.git.jiraservices.cluster.event.Event;
import com.alnodex.jira.git.jiraservices.cluster.event.EventService;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.props.GitProperties;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.URIType;
import com.google.common.base.Preconditions;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class UpdateVisitor implements Visitor {
    private final MultipleGitRepositoryManager repositoryManager;
    private final EventService eventService;
    private final AuditManager auditManager;
    private final ReindexQueueManager reindexQueueManager;
    private final GProperties properties;
    private final Collection<Long> projectIds;

    public UpdateVisitor(MultipleGitRepositoryManager repositoryManager, EventService eventService, AuditManager auditManager, ReindexQueueManager reindexQueueManager, GProperties properties, Collection<Long> projectIds) {
        this.repositoryManager = repositoryManager;
        this.eventService = eventService;
        this.auditManager = auditManager;
        this.reindexQueueManager = reindexQueueManager;
        this.properties = properties;
        this.projectIds = projectIds;
    }

    @Override
    public void visit(SingleGitManager gitManager) {
        updateRepositoryEntry(gitManager
                , properties
                , projectIds);
    }

    @Override
    public void visit(SubGitManager gitManager) {
        updateRepositoryEntry(gitManager
                , properties
                , projectIds);
    }

    @Override
    public void visit(AggregatedGitManager gitManager) {
        // These nulls mutate the caller's properties object and also flow into the copy made for
        // the sub-repos.
        if (gitManager.getIntegrationType().isExternal()) {
            // settings that should keep their previous values for external repos
            properties.setRoot(null);
            properties.setRealRoot(null);
            properties.setAbsoluteRoot(null);
            properties.setOrigin(null);
            properties.setWebLinkType(null);
            properties.setFileAddedFormat(null);
            properties.setFileDeletedFormat(null);
            properties.setFileModifiedFormat(null);
            properties.setChangesetFormat(null);
            properties.setViewFormat(null);
            properties.setMergeRequestFormat(null);
            properties.setBranchLinkFormat(null);
        }

        // apply settings to parent repo
        updateRepositoryEntry(gitManager
                , properties
                , projectIds);

        // apply setting to all sub-repos
        final GProperties subRepositoryProperties = new GitProperties(false);
        // The copy is taken after the parent update, so sub-repos receive properties already
        // adjusted for the parent by leavePatOrPassword and leaveGithubAppProps. Children share
        // this copy, so adjustments made for one child carry to the next but never back to the
        // parent's properties.
        GProperties.Util.cloneProperties(properties, subRepositoryProperties);
        subRepositoryProperties.setDisabled(properties.isDisabled()); // use parent state
        final UpdateVisitor subVisitor = new UpdateVisitor(repositoryManager, eventService, auditManager, reindexQueueManager, subRepositoryProperties, projectIds);
        for (SingleGitManager singleGitManager : gitManager.getRepositories()) {
            singleGitManager.accept(subVisitor);
        }
    }

    /**
     * Returns first when it is non-null, otherwise second, and throws NullPointerException if both
     * are null; the caller then unboxes the result.
     */
    private static <T> T firstNonNull(@Nullable T first, @Nullable T second) {
        return first != null ? first : Preconditions.checkNotNull(second);
    }

    private void updateRepositoryEntry(GitManager gitManager,   GProperties properties, Collection<Long> projectIds) {
        final boolean isGitViewerEnabled = firstNonNull(properties.isGitViewerEnabled()
                , gitManager.isGitViewerEnabled());
        // An explicit isGlobal wins. Otherwise the repository stays global only if it already is
        // and no project ids were sent: stored global true with projectIds {5} gives false, with
        // null or empty gives true.
        final boolean isGlobal = properties.isGlobal() != null ? properties.isGlobal() :
                (projectIds == null || projectIds.isEmpty()) && gitManager.isGlobal();
        // An explicit global true discards any submitted ids and passes an empty set on instead;
        // the reassignment only affects this local parameter.
        projectIds = properties.isGlobal() != null && properties.isGlobal() ? Collections.<Long>emptySet(): projectIds;

        // Both helpers must run before gitManager.update because they fill or blank fields of
        // properties that are then handed to update.
        leavePatOrPassword(gitManager, properties);

        leaveGithubAppProps(gitManager, properties);

        repositoryManager.updateProjectMapping(gitManager.getId()
                , gitManager.getDisplayName()
                , isGitViewerEnabled
                , isGlobal
                , projectIds);

        // Computed before update runs, while gitManager still holds the old main branch and
        // revision-indexing values to compare against.
        boolean resetIndex = mayBeResetRepoIndex(gitManager, properties);
        boolean runReindex = resetIndex || (properties.getRevisionIndexing() != null && !Objects.equals(gitManager.isRevisionIndexing(), properties.getRevisionIndexing()));

        try {
            // check URL validity
            if (StringUtils.isNotEmpty(properties.getOrigin())) {
                URIType.parseUri(properties.getOrigin());
            }
        } catch (URISyntaxException use) {
            throw new InvalidOriginException(properties.getOrigin(), use);
        }

        // update repository
        gitManager.update(properties);
        if (properties.isDisableSslVerification() != null) {
            gitManager.setDisableSslVerification(properties.isDisableSslVerification());
        }

        if (properties.isTrustFolderStat() != null) {
            gitManager.setTrustFolderStat(properties.isTrustFolderStat());
        }

        eventService.fireEvent(Event.update(gitManager.getId(), true));

        // run reindex
        if (runReindex && !Boolean.TRUE.equals(gitManager.isDisabled())) {
            reindexQueueManager.putToQueueReindex(gitManager.getId()
                    , resetIndex ? 1 : 0
                    , ReindexSource.REPOSITORY_UPDATE
                    , 24);
        }
    }

    private void leavePatOrPassword(GitManager gitManager, GProperties properties) {
        // Runs only when a PAT was submitted; without a new PAT, username and password pass
        // through unchanged.
        if (!properties.getEncryptedPat().isEmpty()) {
            // a submitted PAT replaces the password; the shared "all" username is cleared
            // unless the integration type keeps it
            if (StringUtils.isNotEmpty(gitManager.getUsername()) && "all".equals(gitManager.getUsername())) {
                IntegrationType type = repositoryManager.getIntegrationType(gitManager);
                // don't clear the username for legacy GitLab Server, GitHub or Microsoft integrations
                if (!IntegrationType.GITLAB_SERVER_LEGACY.equals(type)
                        && !IntegrationType.isGitHub(type)
                        && !IntegrationType.isMicrosoft(type))
                    properties.setUsername("");
            }

            // A submitted password is replaced by EncryptedString.NULL, so only the PAT is passed
            // on to update.
            if (!properties.getEncryptedPassword().isEmpty())
                properties.setEncryptedPassword(EncryptedString.NULL);
        }
    }

    private void leaveGithubAppProps(GitManager gitManager, GProperties properties) {
        // Fills a missing installation id or suspended flag from the stored values so update
        // receives them instead of null. Repositories without a GitHub App integration are left
        // untouched.
        if (IntegrationType.isGitHubApp(gitManager.getIntegrationType())) {
            if (properties.getGithubAppInstallationId() == null)
                properties.setGithubAppInstallationId(gitManager.getGithubAppInstallationId());

            if (properties.getGithubAppSuspended() == null)
                properties.setGithubAppSuspended(gitManager.getGithubAppSuspended());
        }
    }

    private boolean mayBeResetRepoIndex(GitManager gitManager, GProperties properties) {
        // A null main branch means unchanged and never triggers a reset, while an empty one is
        // treated as "master": with a stored main branch of "develop", "" resolves to "master" and
        // returns true, and "develop" returns false.
        final String newMainBranch = StringUtils.isEmpty(properties.getMainBranch()) ? "master" : properties.getMainBranch();
        return properties.getMainBranch() != null && !gitManager.getNonEmptyMainBranch().equals(newMainBranch);
    }
}
