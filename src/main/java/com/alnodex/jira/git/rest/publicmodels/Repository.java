/*
 * Maps a GitManager onto the public repository model in two depths. The short-form transformer
 * copies the id, name, group, main branch and a few display flags. The full transformer starts
 * from that short form and adds connection, indexing, email, tag filter, ref spec, GitHub app and
 * web link settings, plus the project mapping ids. Jackson binds only fields and ignores getters,
 * so private fields without getters still appear in the output, and NON_NULL drops every field
 * left null.
 */
package com.alnodex.jira.git.rest.publicmodels;

import com.alnodex.jira.git.rest.RepoStatus;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.props.GitProperties;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A repository as the REST API and the scripting API show it, and as they take it to create or
 * update one. JSON is bound to the fields; unset (null) fields are left out, and on update mean
 * "leave as is". Secrets are never part of it.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Repository extends GitProperties implements GProperties {

    /**
     * In the full form this is an empty set for a global repository; the short form never sets it,
     * so it stays null and is left out of the JSON.
     */
    private Set<Long> projectMappingIds;
    /**
     * Read on creation only: true adds an initial commit to the new repository.
     */
    private Boolean createInitialCommit;
    /**
     * This field has a setter but no getter, and it still reaches the JSON because fields are
     * auto-detected.
     */
    private Date lastIndexedDate;
    /**
     * Neither transformer sets this field, so it stays null, and absent from the JSON, unless a
     * caller uses setRepoStatus.
     */
    private RepoStatus repoStatus;
    /**
     * True when no tags filter is set.
     */
    private Boolean showAllTags;

    public Repository() {
        // Both constructors, and JSON binding through the no-argument one, build the parent with
        // false.
        super(false);
    }

    /**
     * Used by the short-form transformer; every field other than the id and display name stays
     * null until it is set.
     */
    public Repository(Integer id, String displayName) {
        this();
        setId(id);
        setDisplayName(displayName);
    }

    /**
     * The full form of a repository, with its project mapping (empty for a global repository).
     */
    public static Function<GitManager, Repository> toRepositoryTransformer(MultipleGitRepositoryManager repositoryManager) {
        // Building on the short form keeps the fields the two forms share filled the same way; the
        // lines below only add fields.
        return gitManager -> {
            Repository repository = toShortFormRepositoryTransformer(repositoryManager).apply(gitManager);
            repository.setOrigin(gitManager.getOrigin());
            repository.setRoot(gitManager.getAbsoluteRoot());
            repository.setRealRoot(gitManager.getRealRoot());
            repository.setAbsoluteRoot(gitManager.isAbsoluteRoot());
            repository.setRepositoryKey(gitManager.getRepositoryKey());
            repository.setEnableFetches(gitManager.getEnableFetches());
            repository.setSendCommitEmails(gitManager.getSendCommitEmails());
            repository.setMaxMinsToCommitEmail(gitManager.getMaxMinsToCommitEmail());
            repository.setRevisionIndexing(gitManager.isRevisionIndexing());
            repository.setUsername(gitManager.getUsername());
            repository.setSshKeyId(gitManager.getSshKeyId());
            repository.setHosted(gitManager.isHosted());
            repository.setSmartCommitsEnabled(gitManager.isSmartCommitsEnabled());
            repository.setGlobal(gitManager.isGlobal());
            repository.setInitDate(gitManager.getInitDate());
            repository.setCommitsValidationRequired(gitManager.isCommitsValidationRequired());
            repository.setTagsFilter(gitManager.getTagsFilter());
            // The value is derived, not read: a null or "" filter gives true, and any non-empty
            // filter, even one made only of spaces, gives false, because isEmpty does not trim.
            repository.setShowAllTags(StringUtils.isEmpty(gitManager.getTagsFilter()));
            repository.setPrHideFilter(gitManager.getPrHideFilter());
            repository.setRequireUserPat(gitManager.isRequireUserPat());
            repository.setFolderDepth(gitManager.getFolderDepth());
            repository.setDisableSslVerification(gitManager.isDisableSslVerification());
            repository.setApiPath(gitManager.getApiPath());
            repository.setApiFilter(gitManager.getApiFilter());
            repository.setTfsCollection(gitManager.getTfsCollection());
            repository.setAwsRegion(gitManager.getAwsRegion());
            repository.setRefSpecHeads(gitManager.isRefSpecHeads());
            repository.setRefSpecTags(gitManager.isRefSpecTags());
            repository.setRefSpecNotes(gitManager.isRefSpecNotes());
            repository.setRefSpecChanges(gitManager.isRefSpecChanges());
            repository.setRefSpecCustom(gitManager.getRefSpecCustom());
            repository.setTrustFolderStat(gitManager.isTrustFolderStat());
            repository.setState(gitManager.getState());
            repository.setGithubAppId(gitManager.getGithubAppId());
            repository.setGithubAppName(gitManager.getGithubAppName());
            repository.setGithubAppSlug(gitManager.getGithubAppSlug());
            repository.setGithubAppOrg(gitManager.getGithubAppOrg());
            repository.setGithubAppHtmlUrl(gitManager.getGithubAppHtmlUrl());
            repository.setGithubAppClientId(gitManager.getGithubAppClientId());
            repository.setGithubAppInstallationId(gitManager.getGithubAppInstallationId());
            repository.setGithubAppSuspended(gitManager.getGithubAppSuspended());
            GProperties.Util.setWebLinking(repository, gitManager.getWebLink());
            repository.setLastIndexedDate(gitManager.getLastIndexedDate());
            // Boolean.TRUE.equals treats a null isGlobal as not global, so the mappings are still
            // looked up; a global repository gets an immutable empty set without any lookup.
            repository.setProjectMappingIds(Boolean.TRUE.equals(gitManager.isGlobal())
                    ? Collections.emptySet()
                    : repositoryManager.getMappingProjectsForRepository(gitManager.getId()));
            return repository;
        };
    }

    /**
     * The short form of a repository: what a list of repositories to choose from needs.
     */
    public static Function<GitManager, Repository> toShortFormRepositoryTransformer(MultipleGitRepositoryManager repositoryManager) {
        // Each call makes a new Repository, and the function keeps no state between calls.
        return gitManager -> {
            Repository repository = new Repository(gitManager.getId(), gitManager.getDisplayName());
            repository.setGroupName(gitManager.getGroup());
            repository.setMainBranch(gitManager.getMainBranch());
            repository.setDisabled(gitManager.isDisabled());
            repository.setGitViewerEnabled(gitManager.isGitViewerEnabled());
            repository.setSourcesDiffViewEnabled(gitManager.isSourcesDiffViewEnabled());
            repository.setIntegrationType(gitManager.getIntegrationType());
            repository.setTrackedFolderId(gitManager.getTrackedFolderId());
            return repository;
        };
    }

    /**
     * Returns the stored set itself; in the full form of a global repository that set is
     * immutable, so adding to it throws.
     */
    public Set<Long> getProjectMappingIds() {
        return projectMappingIds;
    }

    public void setProjectMappingIds(Set<Long> projectMappingIds) {
        this.projectMappingIds = projectMappingIds;
    }

    /**
     * There is no setter; JSON fills this field directly because fields are auto-detected.
     */
    public Boolean getCreateInitialCommit() {
        return createInitialCommit;
    }

    public void setLastIndexedDate(Date lastIndexedDate) {
        this.lastIndexedDate = lastIndexedDate;
    }

    public void setRepoStatus(RepoStatus repoStatus) {
        this.repoStatus = repoStatus;
    }

    /**
     * The full transformer sets this from the tags filter; nothing here keeps the two in step if
     * the filter is changed afterwards.
     */
    public void setShowAllTags(Boolean showAllTags) {
        this.showAllTags = showAllTags;
    }
}
