/*
 * Holds a fixed snapshot of one repository for the Git management views, mostly passed in by the
 * caller and read back through getters. The constructor reads whether GitKraken and GitLens links
 * are enabled and builds each commit link once. The issue keys of the last commit are fetched
 * lazily from the revisions index on first request. Both issue getters then reuse those keys.
 */
package com.alnodex.jira.git.services.gitviewer.management;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.JiraKeyUtils;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionsIndexManager;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.users.AuthorInfo;
import com.alnodex.jira.git.utils.GitKrakenUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository information used in Jira Git views management.
 */
public class RepoInfo {

    private static final Logger log = LoggerFactory.getLogger(RepoInfo.class);

    private final SingleGitManager manager;

    private final RevCommit lastCommit;

    private final AuthorInfo authorInfo;

    private final boolean isFavourite;
    /**
     * These are boxed and may be null, so a caller can leave watch data unset.
     */
    private final Boolean isWatched;
    private final Integer watchersCount;

    private final Integer trackedFolderId;

    private final IntegrationType integrationType;

    private final Boolean isUserPatSet;

    private final Boolean gkEnabled;
    private final String gkCommitUrl;
    private final Boolean glEnabled;
    private final String glCommitUrl;

    /**
     * This is null until first use, then holds the issue keys of the last commit, or an empty set.
     */
    private Set<String> lastIssuesKeys;

    public RepoInfo(GitKrakenUtils gitKrakenUtils, SingleGitManager manager, RevCommit lastCommit, AuthorInfo authorInfo,
                    boolean isFavourite, @Nullable Boolean isWatched, @Nullable Integer watchersCount,
                    Integer trackedFolderId, IntegrationType integrationType, Boolean isUserPatSet) {
        this.manager = manager;
        this.lastCommit = lastCommit;
        this.authorInfo = authorInfo;
        this.isFavourite = isFavourite;
        this.isWatched = isWatched;
        this.watchersCount = watchersCount;
        this.trackedFolderId = trackedFolderId;
        this.integrationType = integrationType;
        this.isUserPatSet = isUserPatSet;

        this.gkEnabled = gitKrakenUtils.isGitKrakenEnabled();
        // A null flag counts as disabled. The link is built from the commit's id only when the
        // flag is TRUE and a last commit exists; otherwise it stays null.
        this.gkCommitUrl = Boolean.TRUE.equals(this.gkEnabled) && lastCommit != null
            ? GitKrakenUtils.GK.getCommitLink(manager, lastCommit.name())
            : null;

        this.glEnabled = gitKrakenUtils.isGitLensEnabled();
        this.glCommitUrl = Boolean.TRUE.equals(this.glEnabled) && lastCommit != null
            ? GitKrakenUtils.GL.getCommitLink(manager, lastCommit.name())
            : null;


        this.lastIssuesKeys = null;
    }

    public String getGroup() {
        return manager.getGroup();
    }

    public String getDisplayName() {
        return manager.getDisplayName();
    }

    public long getId() {
        return manager.getId();
    }

    public RevCommit getLastCommit() {
        return lastCommit;
    }

    public AuthorInfo getAuthorInfo() {
        return authorInfo;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public Boolean getUserPatSet() {
        return isUserPatSet;
    }

    public Integer getTrackedFolderId() {
        return trackedFolderId;
    }

    public IntegrationType getIntegrationType() {
        return integrationType;
    }

    /**
     * Keys load at most once per instance. An empty result after a failure is kept too, so later
     * calls do not retry.
     */
    private void initLastIssuesKeys() {
        if (lastIssuesKeys != null) return;

        // The index manager is looked up from the OSGi container at call time rather than passed
        // in.
        RevisionsIndexManager revisionsIndexManager = ComponentAccessor.getOSGiComponentInstanceOfType(RevisionsIndexManager.class);

        lastIssuesKeys = getLastIssuesKeys(lastCommit, manager, revisionsIndexManager);
    }

    /**
     * Static, so callers with their own index manager can use it without a RepoInfo. A missing
     * commit gives an empty set without querying the index. Any exception from the lookup is
     * logged and also gives an empty set.
     */
    public static Set<String> getLastIssuesKeys(RevCommit lastCommit, SingleGitManager manager,
        RevisionsIndexManager revisionsIndexManager) {
        if (lastCommit == null) {
            return Collections.emptySet();
        }

        try {
            return revisionsIndexManager
                .getRevisionIssuesByRepoAndRevision(manager.getId(), lastCommit.name())
                .getIssueKeys();
        } catch (Exception e) {
            log.error("Can't get related issues for the given commit.", e);
            return Collections.emptySet();
        }
    }

    /**
     * Returns the raw keys, unlike getLastIssues, which returns them as link markup.
     */
    @HtmlSafe
    public Collection<String> getLastIssuesOrderData() {
        initLastIssuesKeys();

        return lastIssuesKeys;
    }

    /**
     * Marked HtmlSafe so the template outputs the generated links unescaped.
     */
    @HtmlSafe
    public Collection<String> getLastIssues() {
        initLastIssuesKeys();

        if (lastIssuesKeys.isEmpty()) {
            return Collections.emptyList();
        }

        // Each key is turned into link markup by JiraKeyUtils.linkBugKeys, and the HashSet keeps
        // no order of the keys.
        Set<String> issuesUrls = new HashSet<>(lastIssuesKeys.size());
        for (String issueKey : lastIssuesKeys) {
            issuesUrls.add(JiraKeyUtils.linkBugKeys(issueKey));
        }

        return issuesUrls;
    }

    @Nullable
    public Boolean getWatched() {
        return isWatched;
    }

    @Nullable
    public Integer getWatchersCount() {
        return watchersCount;
    }


    public Boolean getGkEnabled() {
        return gkEnabled;
    }

    public String getGkCommitUrl() {
        return gkCommitUrl;
    }

    public Boolean getGlEnabled() {
        return glEnabled;
    }
    
    public String getGlCommitUrl() {
        return glCommitUrl;
    }
}
