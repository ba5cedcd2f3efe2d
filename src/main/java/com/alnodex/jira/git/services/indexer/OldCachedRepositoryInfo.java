/*
 * Earlier JSON layout of the per-repository cache record, read with the same Jackson rules as
 * CachedRepositoryInfo: null fields are not written and unknown properties are ignored. Each
 * indexed branch maps straight to a commit hash string, and the layout has no merge-request
 * timestamp or first commit ref. CachedRepositoryInfo's migration constructors read every field
 * here through the getters and turn the record into the current layout.
 */
package com.alnodex.jira.git.services.indexer;

import com.google.common.base.Objects;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Holds info about which commits and branches have been cached for a specific repository.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class OldCachedRepositoryInfo {

    //repo id
    private int repoId;

    /**
     * Holds the cache state in the older form. Its FeatureList is the current layout's type, which
     * lets the migration carry the flags over unchanged.
     */
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class Info {

        //the newest commit in the repository that has been cached
        private Long lastIndexedDate; //timestamp

        //sha-1 hash
        private String lastIndexedRef;

        //the newest commit in the repository that has Jira issue keys in its message
        private Long lastCommitDate; //timestamp

        //the size of the IssueCommitChanges file
        private long lastSizeOfIssueCommitChangesFile;

        //maps branch refs to commit sha-1 hashes
        private ConcurrentHashMap<String, String> indexedBranches;

        //cache format version and feature flags
        private CachedRepositoryInfo.FeatureList featureList;

        public Info() {
            indexedBranches = new ConcurrentHashMap<>();
            // The FeatureList is left at its default version 0; the migration then sets it to 1.
            featureList = new CachedRepositoryInfo.FeatureList();
        }

        //<editor-fold desc="getters/setters">
        public Long getLastIndexedDate() {
            return lastIndexedDate;
        }

        public void setLastIndexedDate(Long lastIndexedDate) {
            this.lastIndexedDate = lastIndexedDate;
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

        public Map<String, String> getIndexedBranches() {
            // Returns the live map; the migration reads its entries from here.
            return indexedBranches;
        }

        public void setIndexedBranches(Map<String, String> indexedBranches) {
            // Copies into a new ConcurrentHashMap, so a null map or a null key or value throws
            // NullPointerException.
            this.indexedBranches = new ConcurrentHashMap<>(indexedBranches);
        }

        public long getLastSizeOfIssueCommitChangesFile() {
            return lastSizeOfIssueCommitChangesFile;
        }

        public void setLastSizeOfIssueCommitChangesFile(long lastSizeOfIssueCommitChangesFile) {
            this.lastSizeOfIssueCommitChangesFile = lastSizeOfIssueCommitChangesFile;
        }

        public CachedRepositoryInfo.FeatureList getFeatureList() {
            return featureList;
        }

        public void setFeatureList(CachedRepositoryInfo.FeatureList featureList) {
            this.featureList = featureList;
        }
        //</editor-fold>
    }

    /**
     * An instance made without Info gets an empty one with no branches.
     */
    private Info info = new Info();

    public OldCachedRepositoryInfo() {
    }

    public OldCachedRepositoryInfo(int repoId) {

        this.repoId = repoId;
    }

    public OldCachedRepositoryInfo(int repoId, Info info) {

        this(repoId);
        this.info = info;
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

        OldCachedRepositoryInfo that = (OldCachedRepositoryInfo) o;

        // Equality and hash use repoId alone, so records for the same repository compare equal
        // even if their Info differs.
        return Objects.equal(repoId, that.repoId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(repoId);
    }
}
