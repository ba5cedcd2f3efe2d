/*
 * Holds the repository, branch, tag and commit chosen by one repository-view request, checks them,
 * and supplies the page with repository data and JSON. validateParameters must run first. It
 * resolves the repository manager and either records a localised error or sets the redirect flag.
 * It also normalises the three selectors and resolves the commit to show. doExecute then either
 * hands control to a RedirectAware callback, or loads the branch and tag lists and records the
 * visit in the user's repository history. The remaining getters build JSON and link data from the
 * state these two calls leave, and RepoInfo is cached after it is first built.
 */
package com.alnodex.jira.git.services.gitviewer.compare;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitviewer.BrowseLocationData;
import com.alnodex.jira.git.services.gitviewer.GitKrakenintegrationData;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.gitviewer.management.RepoInfo;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.gitviewer.menu.UserRepoHistoryManager;
import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.users.AuthorInfo;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.utils.B3StringUtils;
import com.alnodex.jira.git.utils.BranchHelper;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.alnodex.jira.git.utils.json.ObjectMapperWithEscapes;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;
import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Repository action request data holder
 * </p>
 *
 */
public class RepoActionRequestHandler {

    private final GitKrakenUtils gitKrakenUtils;

    private final MultipleGitRepositoryManager multipleGitManager;

    /**
     * A null id means no repository was chosen, and validateParameters turns that into a redirect.
     */
    private Integer repoId;

    /**
     * The branch, tag and commit selectors. Once validateParameters gets past the repository
     * checks, none is null and at most one is non-blank. A branch wins over a tag or commit, and a
     * tag wins over a commit.
     */
    private String branchName;

    private String tagName;

    private String commitId;

    /**
     * A set, so the same message added twice is kept once. Each failed check in validateParameters
     * adds one message and stops validation.
     */
    private final Set<String> messagesHolder = new HashSet<String>();

    /**
     * Set when parameters are missing or conflicting and never cleared. doExecute then calls the
     * RedirectAware callback instead of loading data.
     */
    private boolean redirect = false;

    /**
     * Null until validateParameters resolves it. getRepoName, extractLastCommit and the link
     * builders dereference it.
     */
    private SingleGitManager singleGitManager;

    /**
     * Both lists stay null until calcBranchesAndTags runs from doExecute.
     */
    private Collection<BranchHelper.BranchPair> branches;

    private Collection<BranchHelper.BranchPair> tags;

    /**
     * Assigned only at the end of a validateParameters run in which every check passed.
     */
    private RevCommit specifiedCommit;

    /**
     * Built by the first getRepoInfo call. Later calls return this instance whatever arguments
     * they pass.
     */
    private RepoInfo repoInfo;

    private static final Logger log = LoggerFactory.getLogger(RepoActionRequestHandler.class.getName());


    /**
     * Stores the raw request values without checking them; all checks happen in
     * validateParameters.
     */
    public RepoActionRequestHandler(GitKrakenUtils gitKrakenUtils, MultipleGitRepositoryManager multipleGitManager,
                                    Integer repoId, String branchName, String tagName, String commitId) {
        this.gitKrakenUtils = gitKrakenUtils;
        this.multipleGitManager = multipleGitManager;
        this.repoId = repoId;
        this.branchName = branchName;
        this.tagName = tagName;
        this.commitId = commitId;
    }

    /**
     * Checks run in this order: repository exists, user may view it, repository is active,
     * selectors are normalised, chosen ref exists. The first failure adds one message and returns,
     * so specifiedCommit stays null. The manager is looked up through the argument, not through
     * the field passed to the constructor.
     */
    public void validateParameters(MultipleGitRepositoryManager multipleGitRepositoryManager,
                                   GitPluginPermissionManager permissionManager,
                                   GitRepositoryPermissionManager gitRepositoryPermissionManager,
                                   final I18nHelper i18n) {


        // Only the redirect flag is set here. singleGitManager stays null, so getters that use it
        // must not be called in this state.
        if (repoId == null) {
            requireRedirectAfterValidation();
            return;
        }

        try {
            singleGitManager = multipleGitRepositoryManager.getSingleGitManager(repoId);
            if (singleGitManager == null) {
                addErrorMessage(i18n.getText("git.error.invalid.repository.id.advice"));
                return;
            }
        } catch (GitManagersAreNotLoadedException ex) {
            addErrorMessage(i18n.getText("git.error.gitrepositories.are.not.loaded"));
            return;
        }
        ApplicationUser currentUser = permissionManager.getCurrentUser();
        // Boolean.TRUE.equals treats a null viewer setting as disabled. The viewer setting, the
        // per-repository permission and the read access by id all give the same access-denied
        // message.
        if (!Boolean.TRUE.equals(singleGitManager.isGitViewerEnabled())
                || !gitRepositoryPermissionManager.checkSingleRepositoryPermissionForAUser(singleGitManager, currentUser)
                || !permissionManager.hasReadAccessByRepository(repoId, currentUser)) {
            addErrorMessage(i18n.getText("git.error.access.denied.advice"));
            return;
        }

        // In the same way, a null disabled flag counts as not disabled.
        if (!singleGitManager.isActive() || Boolean.TRUE.equals(singleGitManager.isDisabled())) {
            addErrorMessage(i18n.getText("git.error.repository.is.not.active.advice"));
            return;
        }

        // Examples: all three blank gives the repository's main branch. Branch "dev" with tag "v1"
        // keeps "dev" and clears the tag. Tag "v1" with a commit and no branch keeps "v1". Every
        // rewrite also sets the redirect flag, so the page is reached again with the reduced
        // parameters.
        if (StringUtils.isBlank(branchName) && StringUtils.isBlank(tagName) && StringUtils.isBlank(commitId)) {
            requireRedirectAfterValidation();
            branchName = singleGitManager.getNonEmptyMainBranch();
            tagName = StringUtils.EMPTY;
            commitId = StringUtils.EMPTY;
        } else if (!StringUtils.isBlank(branchName) && (!StringUtils.isBlank(tagName) || !StringUtils.isBlank(commitId)) ) {
            requireRedirectAfterValidation();
            tagName = StringUtils.EMPTY;
            commitId = StringUtils.EMPTY;
        } else if (!StringUtils.isBlank(tagName) && !StringUtils.isBlank(commitId)) {
            requireRedirectAfterValidation();
            commitId = StringUtils.EMPTY;
        }

        // The rewrites above cover only the all-blank and conflicting cases. A lone selector can
        // still leave the others null, so they become empty strings here.
        if (branchName == null) {
            branchName = StringUtils.EMPTY;
        }
        if (tagName == null) {
            tagName = StringUtils.EMPTY;
        }
        if (commitId == null) {
            commitId = StringUtils.EMPTY;
        }

        // After normalisation, a non-blank commit means the branch and tag are blank, so only the
        // commit needs resolving.
        if (!StringUtils.isBlank(commitId)) {
            RevCommit revCommit = singleGitManager.getLogEntry(commitId);
            if (revCommit == null) {
                addErrorMessage(i18n.getText("git.error.revision.not.found", StringEscapeUtils.escapeHtml(commitId)));
                return;
            }
        } else {
            // At most one of the branch and tag is non-blank here. A missing log entry for it is
            // reported with the name HTML-escaped.
            if (!StringUtils.isBlank(branchName) && singleGitManager.getLogEntryByBranch(branchName) == null) {
                addErrorMessage(i18n.getText("git.error.branch.does.not.exist", StringEscapeUtils.escapeHtml(branchName)));
                return;
            }
            if (!StringUtils.isBlank(tagName) && singleGitManager.getLogEntryByTag(tagName) == null) {
                addErrorMessage(i18n.getText("git.error.tag.does.not.exist", StringEscapeUtils.escapeHtml(tagName)));
                return;
            }
        }


        // Resolves the surviving selector once more, in the same commit-then-tag-then-branch
        // order, to get the commit that RepoInfo is built from.
        specifiedCommit = extractLastCommit();
    }

    /**
     * Only the redirect flag is consulted. Without it, this loads the lists through the
     * overridable hook and adds repoId to the current user's repository history.
     */
    public void doExecute(GitPluginPermissionManager permissionManager, UserRepoHistoryManager userRepoHistoryManager,
                          RedirectAware redirectAware) throws IOException {
        if (redirect) {
            redirectAware.processRedirect();
            return;
        }
        calcBranchesAndTags();
        userRepoHistoryManager.addRepoToHistory(permissionManager.getCurrentUser(), repoId);
    }

    /**
     * Protected hook so subclasses can skip loading the two lists.
     */
    protected void calcBranchesAndTags() {
        branches = BranchHelper.listBranchPairs(singleGitManager);
        tags = BranchHelper.listTagPairs(singleGitManager);
    }

    public void setRepoId(Integer repoId) {
        this.repoId = repoId;
    }

    public Integer getRepoId() {
        return repoId;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }


    /**
     * Needs validateParameters to have set singleGitManager.
     */
    public String getRepoName() {
        return singleGitManager.getDisplayName();
    }

    /**
     * HtmlSafe stops Velocity from HTML-encoding the returned JSON. On any serialization error
     * this logs it and returns null.
     */
    @HtmlSafe
    public String getBrowseLocationDataJson(BrowseLocationData browseLocationData) {
        ObjectMapper objectMapper = new ObjectMapperWithEscapes();
        try {
            return objectMapper.writeValueAsString(browseLocationData);
        } catch (Exception e) {
            log.error("Can't serialize browseLocationData to Json. ", e);
        }
        return null;
    }

    /**
     * Same pattern as the browse-location JSON: escaping mapper, and null on failure.
     */
    @HtmlSafe
    public String getGitKrakenIntegrationDataJson(GitKrakenintegrationData gitKrakenintegrationData) {
        ObjectMapper objectMapper = new ObjectMapperWithEscapes();
        try {
            return objectMapper.writeValueAsString(gitKrakenintegrationData);
        } catch (Exception e) {
            log.error("Can't serialize gitKrakenintegrationData to Json. ", e);
        }
        return null;
    }

    /**
     * Adds a serializer that writes each RevCommit as only three fields: its hash, its commit time
     * as ISO text in the current user's format, and the linked short message. The other RepoInfo
     * fields use the default mapping. A failure is logged and null is returned.
     */
    @HtmlSafe
    public String getRepoInfoJson(final GitJiraUsersUtil gitJiraUsersUtil,
                                  FavouritesRepoManager favouritesRepoManager,
                                  GitPluginPermissionManager permissionManager,
                                  RepositoryWatchManager repositoryWatchManager,
                                  UserPatsManager userPatsManager) {
        ObjectMapper objectMapper = new ObjectMapperWithEscapes();
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        SimpleModule module = new SimpleModule(getClass().getName() + ".dataJsonModule", new Version(0, 0, 0, null));

        module.addSerializer(RevCommit.class, new JsonSerializer<RevCommit>() {
            @Override
            public void serialize(RevCommit value, JsonGenerator jgen, SerializerProvider serializerProvider)
                    throws IOException {
                jgen.writeStartObject();

                jgen.writeStringField("name", value.name());

                // getCommitTime is in epoch seconds. Multiplying by 1000L makes the product long,
                // so 1700000000 becomes 1700000000000 ms instead of overflowing int.
                jgen.writeStringField("commitTimeIso", gitJiraUsersUtil.formatToIsoForCurrentUser(
                        new Date(value.getCommitTime() * 1000L)));

                jgen.writeStringField("linkedHtmlMessage", getLinkedLogMessageHtml(value));

                jgen.writeEndObject();
            }
        });

        objectMapper.registerModule(module);

        try {
            // Goes through getRepoInfo, so a RepoInfo already cached is reused.
            return objectMapper.writeValueAsString(getRepoInfo(gitJiraUsersUtil, favouritesRepoManager, permissionManager, repositoryWatchManager, userPatsManager));
        } catch (Exception e) {
            log.error("Can't serialize filesListData to Json. ", e);
        }
        return null;
    }

    /**
     * Lazily combines the validated commit, its author, the current user's favourite, watch and
     * PAT flags, the watcher count, the tracked folder and the integration type. Once built, the
     * cached value is returned, and the arguments of later calls are ignored.
     */
    public RepoInfo getRepoInfo(GitJiraUsersUtil gitJiraUsersUtil,
                                FavouritesRepoManager favouritesRepoManager,
                                GitPluginPermissionManager permissionManager,
                                RepositoryWatchManager repositoryWatchManager,
                                UserPatsManager userPatsManager) {
       if (repoInfo==null) {
           ApplicationUser currentUser = permissionManager.getCurrentUser();
           AuthorInfo authorOfLastCommit = gitJiraUsersUtil.getAuthorDataByRevision(specifiedCommit);
           boolean isFavourite = favouritesRepoManager.isFavouriteRepo(singleGitManager.getId(), currentUser);
           boolean isWatched = repositoryWatchManager.isRepoWatchedByMe(repoId);
           boolean hasPat = userPatsManager.hasPat(singleGitManager.getId(), currentUser);
           int watcherCount = repositoryWatchManager.getWatcherCount(repoId);
           repoInfo = new RepoInfo(gitKrakenUtils, singleGitManager, specifiedCommit, authorOfLastCommit, isFavourite, isWatched, watcherCount, singleGitManager.getTrackedFolderId(), multipleGitManager.getIntegrationType(singleGitManager), hasPat);
       }
        return repoInfo;
    }

    /**
     * Null before doExecute has loaded the lists.
     */
    public Collection<BranchHelper.BranchPair> getBranches() {
        return branches;
    }

    public Collection<BranchHelper.BranchPair> getTags() {
        return tags;
    }


    /**
     * Serializes the loaded branch list; any failure is logged and null is returned.
     */
    @HtmlSafe
    public String getBranchesJson() {
        try {
            return new ObjectMapperWithEscapes().writeValueAsString(branches);
        } catch (Exception e) {
            log.error("Can't serialize branchesList to Json. ", e);
        }
        return null;
    }

    @HtmlSafe
    public String getTagsJson() {
        try {
            return new ObjectMapperWithEscapes().writeValueAsString(tags);
        } catch (Exception e) {
            log.error("Can't serialize tagsList to Json. ", e);
        }
        return null;
    }


    public RevCommit getSpecifiedCommit() {
        return specifiedCommit;
    }

    public SingleGitManager getSingleGitManager() {
        return singleGitManager;
    }

    /**
     * Resolves by precedence: commit id, then tag, then branch. For example, a blank commit and
     * tag "v1" give the tag's log entry. It returns null when the chosen ref has no entry.
     */
    @Nullable
    public RevCommit extractLastCommit() {
        return StringUtils.isNotBlank(commitId) ? singleGitManager.getLogEntry(commitId)
                : StringUtils.isNotBlank(tagName) ? singleGitManager.getLogEntryByTag(tagName)
                : singleGitManager.getLogEntryByBranch(branchName);
    }


    /**
     * Each null argument falls back to the handler's current value; empty strings are kept as
     * given. For example, (null, "feature", null, null, name) keeps the handler's repoId, tag and
     * commit but uses branch "feature". The Integer id is widened to Long.
     */
    public BrowseLocationData createBrowseParams(Long sRepoId, String sBranchName, String sTagName, String sCommitId, final String commitName) {
        sRepoId = sRepoId == null ? repoId : sRepoId;
        sBranchName = sBranchName == null ? branchName : sBranchName;
        sTagName = sTagName == null ? tagName : sTagName;
        sCommitId = sCommitId == null ? commitId : sCommitId;


        BrowseLocationData browseLocationData = new BrowseLocationData();
        browseLocationData.setRepoId(sRepoId);
        browseLocationData.setBranchName(sBranchName);
        browseLocationData.setTagName(sTagName);
        browseLocationData.setCommitId(sCommitId);
        browseLocationData.setCommitName(commitName);
        return browseLocationData;

    }

    /**
     * Two independent blocks. The first is gated by isGitKrakenEnabled and fills the gk fields via
     * GitKrakenUtils.GK. The second is gated by isGitLensEnabled and fills the gl fields via
     * GitKrakenUtils.GL. In each block the repository link is always set, while the branch, tag
     * and commit links are set only for non-blank arguments.
     */
    public GitKrakenintegrationData createGitKrakenIntegrationData(String sBranchName, String sTagName, final String commitName) {

        GitKrakenintegrationData integrationData = new GitKrakenintegrationData();

        if (gitKrakenUtils.isGitKrakenEnabled()) {
            integrationData.setGkEnabled(true);
            integrationData.setGkRepoUrl(GitKrakenUtils.GK.getRepositoryLink(singleGitManager));
            if (org.apache.commons.lang3.StringUtils.isNotBlank(sBranchName)) {
                integrationData.setGkBranchUrl(GitKrakenUtils.GK.getBranchLink(singleGitManager, sBranchName));
            }
            if (org.apache.commons.lang3.StringUtils.isNotBlank(sTagName)) {
                integrationData.setGkTagUrl(GitKrakenUtils.GK.getTagLink(singleGitManager, sTagName));
            }
            if (org.apache.commons.lang3.StringUtils.isNotBlank(commitName)) {
                integrationData.setGkCommitUrl(GitKrakenUtils.GK.getCommitLink(singleGitManager, commitName));
            }
        } else {
            integrationData.setGkEnabled(false);
        }

        if (gitKrakenUtils.isGitLensEnabled()) {
            integrationData.setGlEnabled(true);
            integrationData.setGlRepoUrl(GitKrakenUtils.GL.getRepositoryLink(singleGitManager));
            if (org.apache.commons.lang3.StringUtils.isNotBlank(sBranchName)) {
                integrationData.setGlBranchUrl(GitKrakenUtils.GL.getBranchLink(singleGitManager, sBranchName));
            }
            if (org.apache.commons.lang3.StringUtils.isNotBlank(sTagName)) {
                integrationData.setGlTagUrl(GitKrakenUtils.GL.getTagLink(singleGitManager, sTagName));
            }
            if (org.apache.commons.lang3.StringUtils.isNotBlank(commitName)) {
                integrationData.setGlCommitUrl(GitKrakenUtils.GL.getCommitLink(singleGitManager, commitName));
            }
        } else {
            integrationData.setGlEnabled(false);
        }

        return integrationData;

    }

    /**
     * Public, so callers can also force the redirect path. Nothing resets the flag.
     */
    public void requireRedirectAfterValidation() {
        redirect = true;
    }

    /**
     * Uses JGit's short message, the first line of the commit message, as input to the linked
     * HTML.
     */
    private String getLinkedLogMessageHtml(RevCommit revision) {
        String shortMessage = revision.getShortMessage();
        return B3StringUtils.linkBugKeysWithinLimitedLength(shortMessage);
    }

    @VisibleForTesting
    public void setSingleGitManager(SingleGitManager singleGitManager) {
        this.singleGitManager = singleGitManager;
    }

    public boolean isRedirect() {
        return redirect;
    }

    /**
     * Protected so subclasses can add their own validation messages to the same set.
     */
    protected void addErrorMessage(String anErrorMessage) {
        messagesHolder.add(anErrorMessage);
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getValidationErrors() {
        return messagesHolder;
    }


}
