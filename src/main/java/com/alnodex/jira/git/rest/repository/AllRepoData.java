/*
 * Immutable JSON view of one repository for client listings. It holds identity and group, last
 * commit and author, the user's favourite and watch state, integration type, personal token state,
 * recent issues, branch and tag data, and two URL and enabled pairs. One Jackson creator
 * constructor takes every field, and two shorter constructors delegate to it, passing null for the
 * parts their callers do not supply. With NON_NULL inclusion, those null fields are left out of
 * the JSON. equals and hashCode use the same field set, which omits group and the four URL and
 * enabled fields.
 */
package com.alnodex.jira.git.rest.repository;

import com.alnodex.jira.git.rest.issuewebpanel.BranchInfoMini;
import com.alnodex.jira.git.rest.issuewebpanel.TagInfo;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.users.AuthorInfo;

import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AllRepoData {
	/**
	 * Immutable value for the latest commit, built by Jackson from the name, timeIso and timestamp
	 * properties, with equality over all three fields.
	 */
	@JsonAutoDetect
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public static class LastCommitInfo {
		private final String name;
		private final String timeIso;
		private final Integer timestamp;

		@JsonCreator
		public LastCommitInfo(
			@JsonProperty("name") String lastCommitName,
			@JsonProperty("timeIso") String lastCommitTimeIso,
			@JsonProperty("timestamp") Integer lastCommitTimestamp
		) {
			this.name = lastCommitName;
			this.timeIso = lastCommitTimeIso;
			this.timestamp = lastCommitTimestamp;
		}

		public String getName() {
			return name;
		}

		public String getTimeIso() {
			return timeIso;
		}

		public Integer getTimestamp() {
			return timestamp;
		}

		@Override
		public boolean equals(Object o) {
			// The getClass comparison means an instance never equals an instance of a subclass.
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			LastCommitInfo that = (LastCommitInfo) o;
			return Objects.equals(name, that.name) &&
				Objects.equals(timeIso, that.timeIso) &&
				Objects.equals(timestamp, that.timestamp);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, timeIso, timestamp);
		}
	}

	private final Integer id;
	private final String group;
	private final String displayName;
	private final LastCommitInfo lastCommit;
	private final AuthorInfo authorInfo;
	/**
	 * Boxed flags and counts may be null, and under NON_NULL they are then omitted from the output
	 * instead of being sent as false or 0.
	 */
	private final Boolean favourite;
	private final Boolean watched;
	private final Integer watchersCount;
	private final Integer trackedFolderId;
	private final IntegrationType integrationType;
	private final Boolean userPatSet;
	private final Collection<String> lastIssuesOrderData;

	private final String gkRepoUrl;
	/**
	 * Primitive booleans can never be null, so NON_NULL never drops them; they default to false
	 * when a delegating constructor is given false.
	 */
	private final boolean gkEnabled;
	private final String glRepoUrl;
	private final boolean glEnabled;

	@JsonIgnore
	private final Collection<String> lastIssues;
	private final String mainBranch;
	private final Collection<BranchInfoMini> branches;
	private final Collection<TagInfo> tags;

	/**
	 * The full constructor every other constructor ends in; the JsonProperty names must match the
	 * JSON keys, or the value arrives as null.
	 */
	@JsonCreator
	public AllRepoData(
		@JsonProperty("id") Integer id,
		@JsonProperty("group") String group,
		@JsonProperty("displayName") String displayName,
		@JsonProperty("lastCommit") LastCommitInfo lastCommitInfo,
		@JsonProperty("authorInfo") AuthorInfo authorInfo,
		@JsonProperty("favourite") Boolean favourite,
		@JsonProperty("watched") @Nullable Boolean watched,
		@JsonProperty("watchersCount") @Nullable Integer watchersCount,
		@JsonProperty("trackedFolderId") Integer trackedFolderId,
		@JsonProperty("integrationType") IntegrationType integrationType,
		@JsonProperty("userPatSet") Boolean userPatSet,
		@JsonProperty("lastIssues") Collection<String> lastIssues,
		@JsonProperty("lastIssuesOrderData") Collection<String> lastIssuesOrderData,
		@JsonProperty("mainBranch") String mainBranch,
		@JsonProperty("branches") Collection<BranchInfoMini> branches,
		@JsonProperty("tags") Collection<TagInfo> tags,
		@JsonProperty("gkRepoUrl") String gkRepoUrl,
		@JsonProperty("gkEnabled") boolean gkEnabled,
		@JsonProperty("glRepoUrl") String glRepoUrl,
		@JsonProperty("glEnabled") boolean glEnabled
	) {
		this.id = id;
		this.group = group;
		this.displayName = displayName;
		this.lastCommit = lastCommitInfo;
		this.authorInfo = authorInfo;
		this.favourite = favourite;
		this.watched = watched;
		this.watchersCount = watchersCount;
		this.trackedFolderId = trackedFolderId;
		this.integrationType = integrationType;
		this.userPatSet = userPatSet;
		this.lastIssues = lastIssues;
		this.lastIssuesOrderData = lastIssuesOrderData;
		this.mainBranch = mainBranch;
		this.branches = branches;
		this.tags = tags;
		this.gkRepoUrl = gkRepoUrl;
		this.gkEnabled = gkEnabled;
		this.glRepoUrl = glRepoUrl;
		this.glEnabled = glEnabled;
	}

	/**
	 * For callers without branch data: mainBranch, branches and tags are passed as null, so they
	 * vanish from the serialized output.
	 */
	public AllRepoData(
		Integer id,
		String group,
		String displayName,
		LastCommitInfo lastCommitInfo,
		AuthorInfo authorInfo,
		Boolean favourite,
		@Nullable Boolean watched,
		@Nullable Integer watchersCount,
		Integer trackedFolderId,
		IntegrationType integrationType,
		Boolean userPatSet,
		Collection<String> lastIssues,
		Collection<String> lastIssuesOrderData,
		String gkRepoUrl,
		boolean gkEnabled,
		String glRepoUrl,
		boolean glEnabled
	) {
		this(
			id,
			group,
			displayName,
			lastCommitInfo,
			authorInfo,
			favourite,
			watched,
			watchersCount,
			trackedFolderId,
			integrationType,
			userPatSet,
			lastIssues,
			lastIssuesOrderData,
			null,
			null,
			null,
			gkRepoUrl,
			gkEnabled,
			glRepoUrl,
			glEnabled
		);
	}

	/**
	 * Branch and tag oriented variant, whose parameter order differs, with integrationType fourth.
	 * It passes null for last commit, author, tracked folder id, personal token flag and both
	 * issue collections.
	 */
	public AllRepoData(
		Integer id,
		String group,
		String displayName,
		IntegrationType integrationType,
		Boolean favourite,
		Boolean watched,
		Integer watchersCount,
		String mainBranch,
		Collection<BranchInfoMini> branches,
		Collection<TagInfo> tags,
		String gkRepoUrl,
		boolean gkEnabled,
		String glRepoUrl,
		boolean glEnabled
	) {
		this(
			id,
			group,
			displayName,
			null,
			null,
			favourite,
			watched,
			watchersCount,
			null,
			integrationType,
			null,
			null,
			null,
			mainBranch,
			branches,
			tags,
			gkRepoUrl,
			gkEnabled,
			glRepoUrl,
			glEnabled
		);
	}

	public Integer getId() {
		return id;
	}

	public String getGroup() {
		return group;
	}

	public String getDisplayName() {
		return displayName;
	}

	public LastCommitInfo getLastCommit() {
		return lastCommit;
	}

	public AuthorInfo getAuthorInfo() {
		return authorInfo;
	}

	public Boolean getFavourite() {
		return favourite;
	}

	public Boolean getWatched() {
		return watched;
	}

	public Integer getWatchersCount() {
		return watchersCount;
	}

	public Integer getTrackedFolderId() {
		return trackedFolderId;
	}

	public IntegrationType getIntegrationType() {
		return integrationType;
	}

	public Boolean getUserPatSet() {
		return userPatSet;
	}

	public Collection<String> getLastIssuesOrderData() {
		return lastIssuesOrderData;
	}

	public String getGkRepoUrl() {
		return gkRepoUrl;
	}

	public boolean isGkEnabled() {
		return gkEnabled;
	}

	public String getGlRepoUrl() {
		return glRepoUrl;
	}

	public boolean isGlEnabled() {
		return glEnabled;
	}

	public Collection<String> getLastIssues() {
		return lastIssues;
	}

	public String getMainBranch() {
		return mainBranch;
	}

	public Collection<BranchInfoMini> getBranches() {
		return branches;
	}

	public Collection<TagInfo> getTags() {
		return tags;
	}

	/**
	 * Two instances that differ only in group, gkRepoUrl, gkEnabled, glRepoUrl or glEnabled
	 * compare equal, because those fields are not checked.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		AllRepoData that = (AllRepoData) o;
		return Objects.equals(id, that.id) &&
			Objects.equals(displayName, that.displayName) &&
			Objects.equals(lastCommit, that.lastCommit) &&
			Objects.equals(authorInfo, that.authorInfo) &&
			Objects.equals(favourite, that.favourite) &&
			Objects.equals(watched, that.watched) &&
			Objects.equals(watchersCount, that.watchersCount) &&
			Objects.equals(trackedFolderId, that.trackedFolderId) &&
			integrationType == that.integrationType &&
			Objects.equals(userPatSet, that.userPatSet) &&
			Objects.equals(lastIssuesOrderData, that.lastIssuesOrderData) &&
			Objects.equals(lastIssues, that.lastIssues) &&
			Objects.equals(mainBranch, that.mainBranch) &&
			Objects.equals(branches, that.branches) &&
			Objects.equals(tags, that.tags);
	}

	/**
	 * Hashes exactly the fields compared in equals, keeping the two consistent.
	 */
	@Override
	public int hashCode() {
		return Objects
			.hash(id, displayName, lastCommit, authorInfo, favourite, watched, watchersCount, trackedFolderId, integrationType, userPatSet,
				lastIssuesOrderData, lastIssues, mainBranch, branches, tags);
	}
}
