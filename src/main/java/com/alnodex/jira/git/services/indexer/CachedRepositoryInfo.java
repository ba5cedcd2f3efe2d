/*
 * Records, per repository id, how far caching has progressed, in a form Jackson maps to and from
 * JSON: null fields are left out when writing and unknown properties are skipped when reading.
 * Info holds the indexing timestamps and refs, the branch heads as BranchItem objects and a
 * FeatureList with the format version. Data in the older layout enters through the
 * OldCachedRepositoryInfo constructors, which copy branch heads with only their commit id and mark
 * version 1. A later updateInfo call fills in commit time and author from a SingleGitManager and
 * marks version 2. Two instances are equal when their repo ids are equal, whatever their Info.
 */
package com.alnodex.jira.git.services.indexer;

import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.google.common.base.Objects;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Holds info about which commits and branches have been cached for a specific repository.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CachedRepositoryInfo {

    //repo id
    private int repoId;

    /**
     * Head commit of one indexed branch: its id plus commit time and author details read from the
     * repository.
     */
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class BranchItem {

        private String commitId;

        private int commitTime;

        private String authorName;

        private String authorEMail;


        /**
         * Looks the commit up at once. BranchItem(String) leaves time and author unset until
         * updateBranchItem runs, and the no-argument form lets Jackson create an instance and fill
         * it through the setters.
         */
        public BranchItem(String commitId, SingleGitManager gitManager) {

            this.commitId = commitId;

            updateBranchItem(gitManager);
        }

        public BranchItem(String commitId) {

            this.commitId = commitId;
        }

        public BranchItem() {

            //empty
        }

        public void updateBranchItem(SingleGitManager gitManager) {

            // If the commit is not found, the fields keep their current values (0 and null for a
            // new item).
            RevCommit commit = gitManager.getLogEntry(commitId);

            if (commit != null) {
                // JGit gives commit time in seconds since the epoch, which fits in an int.
                commitTime = commit.getCommitTime();
                authorName = commit.getAuthorIdent().getName();
                authorEMail = commit.getAuthorIdent().getEmailAddress();
            }
        }

        public String getCommitId() {
            return commitId;
        }

        public void setCommitId(String commitId) {
            this.commitId = commitId;
        }

        public int getCommitTime() {
            return commitTime;
        }

        public void setCommitTime(int commitTime) {
            this.commitTime = commitTime;
        }

        public String getAuthorName() {
            return authorName;
        }

        public void setAuthorName(String authorName) {
            this.authorName = authorName;
        }

        public String getAuthorEMail() {
            return authorEMail;
        }

        public void setAuthorEMail(String authorEMail) {
            this.authorEMail = authorEMail;
        }
    }

    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class Info {

        /**
         * Version 1 marks data migrated from the older layout, whose branch items still lack
         * commit details; version 2 is the current layout, for which updateInfo does nothing.
         */
        private static final int OLD_CACHE_VERSION_1 = 1;
        private static final int LAST_CACHE_VERSION = 2;

        //the newest commit in the repository that has been cached
        private Long lastIndexedDate; //timestamp

        private long lastMRIndexedDate; //timestamp

        //sha-1 hash
        private String lastIndexedRef;
        //the newest commit in the repository that has Jira issue keys in its message
        private Long lastCommitDate; //timestamp

        //the size of the IssueCommitChanges file
        private long lastSizeOfIssueCommitChangesFile;

        //the commit that was the first one with Jira issue keys which has been cached
        private String firstCommitRef;

        //maps branch refs to their head commit items
        private ConcurrentHashMap<String, BranchItem> indexedBranches;

        //cache format version and feature flags
        private FeatureList featureList;

        /**
         * A new Info starts at the current version, so updateInfo leaves it alone. When Jackson
         * reads a JSON object that includes featureList, setFeatureList replaces this one and the
         * stored version decides instead.
         */
        public Info() {
            indexedBranches = new ConcurrentHashMap<>();
            featureList = new FeatureList();
            featureList.setVersion(LAST_CACHE_VERSION);
        }

        public Info(OldCachedRepositoryInfo.Info oldInfo) {

            lastIndexedDate = oldInfo.getLastIndexedDate();
            // The old layout has no merge-request timestamp or firstCommitRef, so these start at 0
            // and null.
            lastMRIndexedDate = 0L;
            lastIndexedRef = oldInfo.getLastIndexedRef();
            lastCommitDate = oldInfo.getLastCommitDate();
            lastSizeOfIssueCommitChangesFile = oldInfo.getLastSizeOfIssueCommitChangesFile();
            // The FeatureList object is taken over from the old info, not copied, so setting
            // version 1 also changes it there.
            featureList = oldInfo.getFeatureList();
            featureList.setVersion(OLD_CACHE_VERSION_1);
            indexedBranches = new ConcurrentHashMap<>(oldInfo.getIndexedBranches().size());

            // Each branch-to-hash entry becomes a BranchItem holding only the commit id; for
            // example a branch mapped to hash h yields an item with commit id h, commitTime 0 and
            // no author.
            for (Map.Entry<String, String> entry : oldInfo.getIndexedBranches().entrySet()){
                indexedBranches.put(entry.getKey(), new BranchItem(entry.getValue()));
            }
        }

        public void updateInfo(SingleGitManager gitManager) {

            // Any version other than 2 triggers the refresh, including 0, the FeatureList default.
            // Example: a migrated Info at version 1 with two branches makes two getLogEntry calls
            // and moves to version 2, so a second call returns here.
            if (featureList.getVersion() == LAST_CACHE_VERSION) {
                return; //up-to-date
            }

            for (BranchItem entry : indexedBranches.values()) {
                entry.updateBranchItem(gitManager);
            }

            featureList.setVersion(LAST_CACHE_VERSION);
        }

        //<editor-fold desc="getters/setters">
        public Long getLastIndexedDate() {
            return lastIndexedDate;
        }

        public void setLastIndexedDate(Long lastIndexedDate) {
            this.lastIndexedDate = lastIndexedDate;
        }

        public long getLastMRIndexedDate() {
            return lastMRIndexedDate;
        }

        public void setLastMRIndexedDate(long lastMRIndexedDate) {
            this.lastMRIndexedDate = lastMRIndexedDate;
        }

        public String getLastIndexedRef() {
            return lastIndexedRef;
        }

        public void setLastIndexedRef(String lastIndexedRef) {
            this.lastIndexedRef = lastIndexedRef;
        }

        public Long getLastCommitDate() {
            return lastCommitDate;
        }

        public void setLastCommitDate(Long lastCommitDate) {
            this.lastCommitDate = lastCommitDate;
        }

        public String getFirstCommitRef() {
            return firstCommitRef;
        }

        public void setFirstCommitRef(String firstCommitRef) {
            this.firstCommitRef = firstCommitRef;
        }

        /**
         * Returns the live map, so callers change this Info directly.
         */
        public Map<String, BranchItem> getIndexedBranches() {
            return indexedBranches;
        }

        public void setIndexedBranches(Map<String, BranchItem> indexedBranches) {
            // Copies into a new ConcurrentHashMap, which rejects a null map and null keys or
            // values with NullPointerException.
            this.indexedBranches = new ConcurrentHashMap<>(indexedBranches);
        }

        public long getLastSizeOfIssueCommitChangesFile() {
            return lastSizeOfIssueCommitChangesFile;
        }

        public void setLastSizeOfIssueCommitChangesFile(long lastSizeOfIssueCommitChangesFile) {
            this.lastSizeOfIssueCommitChangesFile = lastSizeOfIssueCommitChangesFile;
        }

        public FeatureList getFeatureList() {
            return featureList;
        }

        public void setFeatureList(FeatureList featureList) {
            this.featureList = featureList;
        }
        //</editor-fold>
    }

    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class FeatureList {

        /**
         * The JSON keys are the short names given here rather than the field names.
         */
        @JsonProperty("brInited")
        private boolean branchRegistrationInited = false;

        @JsonProperty("mrInited")
        private boolean mergeReqRegistrationInited = false;

        @JsonProperty("mergeReqInstalled")
        private boolean mergeReqInstalled = false;

        /**
         * Defaults to 0, which updateInfo treats as outdated; a FeatureList created by
         * OldCachedRepositoryInfo.Info, for example, starts at 0.
         */
        private int version = 0;

        //<editor-fold desc="getters/setters">
        public boolean isBranchRegistrationInited() {
            return branchRegistrationInited;
        }

        public void setBranchRegistrationInited(boolean branchRegistrationInited) {
            this.branchRegistrationInited = branchRegistrationInited;
        }

        public boolean isMergeReqRegistrationInited() {
            return mergeReqRegistrationInited;
        }

        public void setMergeReqRegistrationInited(boolean mergeReqRegistrationInited) {
            this.mergeReqRegistrationInited = mergeReqRegistrationInited;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }
        //</editor-fold>
    }

    /**
     * A default-constructed instance carries an empty Info at the current version.
     */
    private Info info = new Info();

    public CachedRepositoryInfo() {
    }

    public CachedRepositoryInfo(int repoId) {

        this.repoId = repoId;
    }

    public CachedRepositoryInfo(int repoId, Info info) {

        this(repoId);
        this.info = info;
    }

    public CachedRepositoryInfo(OldCachedRepositoryInfo oldInfo) {
        this(oldInfo.getRepoId(), new Info(oldInfo.getInfo()));
    }


    //<editor-fold desc="getters/setters">
    public int getRepoId() {
        return repoId;
    }

    public void setRepoId(int repoId) {
        this.repoId = repoId;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }
    //</editor-fold>

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        CachedRepositoryInfo that = (CachedRepositoryInfo) o;

        // Only repoId takes part, so a set or map keyed by these objects holds one entry per
        // repository.
        return Objects.equal(repoId, that.repoId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(repoId);
    }
}
