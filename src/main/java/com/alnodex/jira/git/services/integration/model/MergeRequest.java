package com.alnodex.jira.git.services.integration.model;

import com.amazonaws.services.codecommit.model.PullRequest;
import com.amazonaws.services.codecommit.model.PullRequestTarget;
import com.alnodex.jira.git.ao.model.MergeRequestEntity;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.integration.IntegrationType.MergeRequestGroupingKey;
import com.alnodex.jira.git.services.integration.MicrosoftClient;
import org.github.api.GithubClient;
import com.alnodex.jira.git.utils.B3StringUtils;
import com.google.common.annotations.VisibleForTesting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.SimpleTimeZone;

import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.gitlab.api.models.GitlabMergeRequest;

import static com.alnodex.jira.git.services.integration.IntegrationType.AWS;
import static com.alnodex.jira.git.services.integration.IntegrationType.GITHUB;
import static com.alnodex.jira.git.services.integration.IntegrationType.GITLAB;
import static com.alnodex.jira.git.services.integration.IntegrationType.TFS_SERVER;
import static java.lang.Boolean.TRUE;
import static java.lang.String.valueOf;
import static org.apache.commons.lang3.StringUtils.defaultString;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.upperCase;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class MergeRequest {

    /**
     * Open accepts "OPEN", "OPENED" and "ACTIVE", because hosts spell the same state differently;
     * merged and closed each accept two spellings.
     */
    private static final String STATE_OPENED_GH_AM = "OPEN";
    private static final String STATE_OPENED_GL = "OPENED";
    private static final String STATE_OPENED_MS = "ACTIVE";
    private static final String STATE_MERGED_GH_GL_AM = "MERGED";
    private static final String STATE_MERGED_MS = "COMPLETED";
    private static final String STATE_CLOSED_GH_GL_AM = "CLOSED";
    private static final String STATE_CLOSED_MS = "ABANDONED";

    private String id;
    private String title;
    private String description;
    private String baseBranch;
    private String compareBranch;
    private String state;
    private long creationTime;
    private long lastUpdateTime;
    private MergeRequestGroupingKey issueWebPanelGroupingKey;
    private Integer repoId;
    private String repoName;
    private String url;

    public MergeRequest() {
    }

    @VisibleForTesting
    public MergeRequest(MergeRequestEntity entity) {
        this.id = entity.getExternalId();
        this.title = entity.getTitle();
        this.description = entity.getDescription();
        this.baseBranch = entity.getBaseBranch();
        this.compareBranch = entity.getCompareBranch();
        this.state = entity.getMergeRequestState();
        this.creationTime = entity.getCreationTime();
        this.lastUpdateTime = entity.getLastUpdateTime();
        this.repoId = entity.getRepositoryId();
        this.url = entity.getUrl();
        // Enum valueOf requires the stored text to match a constant name exactly, or it throws
        // IllegalArgumentException, and a null throws NullPointerException. The other values are
        // copied without normalizing.
        this.issueWebPanelGroupingKey = MergeRequestGroupingKey.valueOf(entity.getIssueWebPanelGroupingKey());
    }

    /**
     * Null text becomes "", title and description are truncated, and state is truncated and then
     * upper-cased, so "open" is stored as "OPEN".
     */
    private MergeRequest(String id, String title, String description, String baseBranch, String compareBranch, String state, long creationTime, long lastUpdateTime, MergeRequestGroupingKey issueWebPanelGroupingKey, String url) {
        this.id = id;
        this.title = B3StringUtils.truncateForLucene(defaultString(title));
        this.description = B3StringUtils.truncateForLucene(defaultString(description));
        this.baseBranch = defaultString(baseBranch);
        this.compareBranch = defaultString(compareBranch);
        this.state = upperCase(B3StringUtils.truncateForDatabase(defaultString(state)));
        this.creationTime = creationTime;
        // An update time of zero or less falls back to the creation time. The Microsoft
        // constructor passes 0, so its lastUpdateTime always equals its creationTime.
        this.lastUpdateTime = lastUpdateTime > 0 ? lastUpdateTime : creationTime;
        this.issueWebPanelGroupingKey = issueWebPanelGroupingKey;
        this.url = defaultString(url);
    }

    public MergeRequest(GitlabMergeRequest gitlabMergeRequest) {
        // The target branch becomes baseBranch and the source branch becomes compareBranch; the id
        // is getIid turned into text.
        this(valueOf(gitlabMergeRequest.getIid()),
                gitlabMergeRequest.getTitle(),
                gitlabMergeRequest.getDescription(),
                gitlabMergeRequest.getTargetBranch(),
                gitlabMergeRequest.getSourceBranch(),
                gitlabMergeRequest.getState(),
                getSafeTimestamp(gitlabMergeRequest.getCreatedAt()),
                getSafeTimestamp(gitlabMergeRequest.getUpdatedAt()),
                GITLAB.transformToGroupingKey(),
                gitlabMergeRequest.getWebUrl());
    }

    public MergeRequest(GithubClient.GithubPullRequest githubPullRequest) {
        // A non-empty mergedAt overrides the reported state: state "closed" with a mergedAt value
        // becomes "MERGED", and state "open" with none becomes "OPEN".
        this(githubPullRequest.number,
                githubPullRequest.title,
                githubPullRequest.body,
                githubPullRequest.base,
                githubPullRequest.head,
                isEmpty(githubPullRequest.mergedAt) ? upperCase(githubPullRequest.state) : STATE_MERGED_GH_GL_AM,
                getSafeTimestamp(githubPullRequest.createdAt),
                getSafeTimestamp(githubPullRequest.updatedAt),
                GITHUB.transformToGroupingKey(),
                githubPullRequest.url);
    }

    /**
     * Both refs are stripped of refs/heads/, so neither may be null. The 0 update time and the
     * null url end up as creationTime and "". An unparsable creationDate gives 0.
     */
    public MergeRequest(MicrosoftClient.MicrosoftPullRequest microsoftPullRequest) {
        this(microsoftPullRequest.pullRequestId,
                microsoftPullRequest.title,
                microsoftPullRequest.description,
                fixBranchRef(microsoftPullRequest.targetRefName),
                fixBranchRef(microsoftPullRequest.sourceRefName),
                microsoftPullRequest.status,
                parseMSTime(microsoftPullRequest.creationDate),
                0,
                TFS_SERVER.transformToGroupingKey(),
                null);
    }

    /**
     * The request counts as merged whenever the target's merge metadata says so, whatever the
     * status; TRUE.equals lets a null isMerged fall through to the reported status.
     */
    public MergeRequest(PullRequest pullRequest, PullRequestTarget pullRequestTarget) {
        this(pullRequest.getPullRequestId(),
                pullRequest.getTitle(),
                pullRequest.getDescription(),
                fixBranchRef(pullRequestTarget.getDestinationReference()),
                fixBranchRef(pullRequestTarget.getSourceReference()),
                TRUE.equals(pullRequestTarget.getMergeMetadata().isMerged()) ? STATE_MERGED_GH_GL_AM : pullRequest.getPullRequestStatus(),
                getSafeTimestamp(pullRequest.getCreationDate()),
                getSafeTimestamp(pullRequest.getLastActivityDate()),
                AWS.transformToGroupingKey(),
                null);
    }

    /**
     * Branch names are used as given, with no refs/heads/ stripping and no merge-metadata check,
     * so the state is the reported status alone.
     */
    public MergeRequest(PullRequest pullRequest, String targetBranchName, String sourceBranchName) {
        this(pullRequest.getPullRequestId(),
                pullRequest.getTitle(),
                pullRequest.getDescription(),
                targetBranchName,
                sourceBranchName,
                pullRequest.getPullRequestStatus(),
                getSafeTimestamp(pullRequest.getCreationDate()),
                getSafeTimestamp(pullRequest.getLastActivityDate()),
                AWS.transformToGroupingKey(),
                null);
    }

    /**
     * Stores every argument unchanged, with no empty-string defaults, truncation, upper-casing or
     * update-time fallback.
     */
    public MergeRequest(String id, String title, String description, String baseBranch, String compareBranch, String state, long creationTime, long lastUpdateTime, MergeRequestGroupingKey issueWebPanelGroupingKey, int repoId, String url) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.baseBranch = baseBranch;
        this.compareBranch = compareBranch;
        this.state = state;
        this.creationTime = creationTime;
        this.lastUpdateTime = lastUpdateTime;
        this.issueWebPanelGroupingKey = issueWebPanelGroupingKey;
        this.url = url;
        this.repoId = repoId;
    }

    @XmlTransient
    public boolean isOpened() {
        // Case-insensitive, so a state of "Active" or "opened" counts as open.
        return hasAnyState(STATE_OPENED_GH_AM, STATE_OPENED_GL, STATE_OPENED_MS);
    }

    @XmlTransient
    public boolean isMerged() {
        return hasAnyState(STATE_MERGED_GH_GL_AM, STATE_MERGED_MS);
    }

    @XmlTransient
    public boolean isClosed() {
        return hasAnyState(STATE_CLOSED_GH_GL_AM, STATE_CLOSED_MS);
    }

    @XmlElement
    public Integer getRepoId() {
        return repoId;
    }

    public void setRepoId(Integer repoId) {
        this.repoId = repoId;
    }

    @XmlElement
    public String getRepoName() {
        return this.repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    @XmlElement
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlElement
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @XmlElement
    public String getBaseBranch() {
        return baseBranch;
    }

    @XmlElement
    public String getCompareBranch() {
        return compareBranch;
    }

    @XmlElement
    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @XmlElement
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @XmlElement
    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    @XmlElement
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    @XmlElement
    public MergeRequestGroupingKey getIssueWebPanelGroupingKey() {
        return issueWebPanelGroupingKey;
    }

    public void setIssueWebPanelGroupingKey(MergeRequestGroupingKey issueWebPanelGroupingKey) {
        this.issueWebPanelGroupingKey = issueWebPanelGroupingKey;
    }

    @XmlElement
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * A missing date becomes 0, which the private constructor treats as absent when it sets the
     * update time.
     */
    private static long getSafeTimestamp(@Nullable Date date) {
        return date == null ? 0 : date.getTime();
    }

    private static String fixBranchRef(String ref) {
        // Drops a leading refs/heads/: "refs/heads/main" gives "main", while "refs/tags/v1" is
        // returned unchanged. ref must not be null.
        return ref.startsWith("refs/heads/") ? ref.substring("refs/heads/".length()) : ref;
    }

    private static long parseMSTime(String utc) {
        // Reads seven fraction digits and a literal Z, in UTC. A new formatter on each call keeps
        // SimpleDateFormat, which is not thread-safe, out of shared state.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");
        sdf.setTimeZone(new SimpleTimeZone(0, "Z"));
        long millis = 0;
        try {
            // A null input gives 0, and a ParseException leaves millis at 0.
            millis = utc == null ? 0 : sdf.parse(utc).getTime();
        } catch (ParseException e) {

        }
        return millis;
    }

    public static String renderUrl(GitManager gitManager, String externalId, String url) {
        // Prefers the link renderer's HTML for this id; if that is null or empty, the plain url is
        // kept.
        String renderedUrl = gitManager.getLinkRenderer().getMergeRequestLinkHtml(externalId);
        return isNotEmpty(renderedUrl) ? renderedUrl : url;
    }

    /**
     * @return fixed mr
     */
    public MergeRequest fixMergeRequest(GitManager gitManager) {
        // renderUrl reads the current id and url before the url is replaced. repoName is
        // overwritten on every call, repoId only when unset, and this object is returned for
        // chaining.
        setUrl(renderUrl(gitManager, getId(), getUrl()));
        setRepoName(gitManager.getDisplayName());
        if (getRepoId() == null) {
            setRepoId(gitManager.getId());
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MergeRequest that = (MergeRequest) o;
        // creationTime is left out of both equals and hashCode, so requests that differ only in
        // creation time are equal. The enum key is compared by identity.
        return lastUpdateTime == that.lastUpdateTime &&
                Objects.equals(id, that.id) &&
                Objects.equals(title, that.title) &&
                Objects.equals(description, that.description) &&
                Objects.equals(baseBranch, that.baseBranch) &&
                Objects.equals(compareBranch, that.compareBranch) &&
                Objects.equals(state, that.state) &&
                issueWebPanelGroupingKey == that.issueWebPanelGroupingKey &&
                Objects.equals(repoId, that.repoId) &&
                Objects.equals(repoName, that.repoName) &&
                Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, description, baseBranch, compareBranch, state, lastUpdateTime, issueWebPanelGroupingKey, repoId, repoName, url);
    }

    private boolean hasAnyState(final String... stateTypes) {
        // A null state matches nothing, so isOpened, isMerged and isClosed all return false for
        // it.
        if (state == null) {
            return false;
        }

        // Upper-cases with the default locale before the comparison.
        final String normState = state.toUpperCase();
        for (final String stateType : stateTypes) {
            if (normState.equals(stateType)) {
                return true;
            }
        }
        return false;
    }
}
