/*
 * Builds the branch and tag lists shown in the UI as name/commit pairs, ordered newest commit
 * first. Tags are always resolved commit by commit through SingleGitManager, and so are branches
 * when revision indexing is off; both of these paths stop at MAX_BRANCHES_FOR_UI. When indexing is
 * on, branch data comes from the persisted cache with no cap. Every list is sorted with
 * BranchPair's natural order before it is returned.
 */
package com.alnodex.jira.git.utils;

import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.CachedRepositoryInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.eclipse.jgit.revwalk.RevCommit;

public class BranchHelper {
	/**
	 * Upper bound on pairs built from live Git lookups; entries whose commit cannot be resolved
	 * are skipped and do not count toward it.
	 */
	private static final int MAX_BRANCHES_FOR_UI = 5000;

	/**
	 * Name/commit pair that Jackson serializes to JSON; the no-arg constructor and setters let
	 * Jackson rebuild it, and unknown JSON properties are ignored.
	 */
	@JsonAutoDetect
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class BranchPair implements Comparable<BranchPair> {
		private String branch;
		private String commitId;
		/**
		 * Holds the commit time in seconds as JGit reports it and is used only by compareTo; a
		 * pair rebuilt from JSON keeps 0 here.
		 */
		@JsonIgnore // do not serialize commitTime
		private int commitTime;

		public BranchPair() {
		}

		public BranchPair(String branch, RevCommit commit) {
			this.branch = branch;
			this.commitId = commit.getId().getName();
			this.commitTime = commit.getCommitTime();
		}

		public BranchPair(String branch, CachedRepositoryInfo.BranchItem branchItem) {
			this.branch = branch;
			this.commitId = branchItem.getCommitId();
			this.commitTime = branchItem.getCommitTime();
		}

		public String getBranch() {
			return branch;
		}

		public void setBranch(String branch) {
			this.branch = branch;
		}

		public String getCommitId() {
			return commitId;
		}

		public void setCommitId(String commitId) {
			this.commitId = commitId;
		}

		/**
		 * Orders newest first: a pair with time 200 compared to one with 100 gives -(200-100) =
		 * -100, so it sorts ahead. Equality and hash use only branch and commitId, so commitTime
		 * affects order but not equality.
		 */
		@Override
		public int compareTo(@Nonnull BranchPair o) {
			return -(this.commitTime - o.commitTime);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			BranchPair that = (BranchPair) o;
			return Objects.equals(branch, that.branch) &&
					Objects.equals(commitId, that.commitId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(branch, commitId);
		}
	}

	public static Collection<BranchPair> listTagPairs(final SingleGitManager singleGitManager) {
		final long startTime = System.currentTimeMillis();
		final List<BranchPair> tagPairs = new ArrayList<BranchPair>();
		Map<String, String> sortedTags = singleGitManager.getPersistedTags();
		int i = 0;
		for (Map.Entry<String, String> tagEntry : sortedTags.entrySet()) {
			// Stops adding tags once 20 seconds have passed since the call began and returns
			// whatever was collected so far.
			if (System.currentTimeMillis() - startTime > 20000) {
				break;
			}
			final RevCommit commit = singleGitManager.getLogEntryByTag(tagEntry.getKey());
			if (commit == null) {
				continue;
			}
			tagPairs.add(new BranchPair(tagEntry.getKey(), commit));
			if (++i >= MAX_BRANCHES_FOR_UI) {
				break;
			}
		}
		Collections.sort(tagPairs);
		return tagPairs;
	}

	public static Collection<BranchPair> listBranchPairs(final SingleGitManager singleGitManager) {
		// Null and false both take the live Git path; only an explicit TRUE reads the persisted
		// branch cache.
		if (!Boolean.TRUE.equals(singleGitManager.isRevisionIndexing())) {
			return listBranchPairsFromGit(singleGitManager);
		}
		final Map<String, CachedRepositoryInfo.BranchItem> persistedBranches = singleGitManager.getPersistedBranchInfos();
		final List<BranchPair> branchPairs = new ArrayList<BranchPair>();
		for (Map.Entry<String, CachedRepositoryInfo.BranchItem> entry : persistedBranches.entrySet()) {
			branchPairs.add(new BranchPair(entry.getKey(), entry.getValue()));
		}
		Collections.sort(branchPairs);
		return branchPairs;
	}

	public static Collection<BranchPair> listBranchPairsFromGit(final SingleGitManager singleGitManager) {
		final List<BranchPair> branchPairs = new ArrayList<BranchPair>();
		// Entries are taken in the map's iteration order, so that order decides which branches
		// survive the cap before the list is re-sorted by commit time.
		Map<String, String> sortedBranches = singleGitManager.getBranches();
		int i = 0;
		for (Map.Entry<String, String> branchEntry : sortedBranches.entrySet()) {
			final RevCommit commit = singleGitManager.getLogEntryByBranch(branchEntry.getKey());
			if (commit == null) {
				continue;
			}
			branchPairs.add(new BranchPair(branchEntry.getKey(), commit));
			if (++i >= MAX_BRANCHES_FOR_UI) {
				break;
			}
		}
		Collections.sort(branchPairs);
		return branchPairs;
	}

	public static Collection<String> listBranches(final SingleGitManager singleGitManager) {
		if (!Boolean.TRUE.equals(singleGitManager.isRevisionIndexing())) {
			// Returns the key set of the branch map directly, without resolving any commits.
			return singleGitManager.getBranches().keySet();
		}
		return singleGitManager.getPersistedBranches();
	}
}
