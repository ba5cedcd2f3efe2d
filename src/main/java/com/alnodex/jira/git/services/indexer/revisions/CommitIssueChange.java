package com.alnodex.jira.git.services.indexer.revisions;

import com.alnodex.jira.git.exceptions.operations.OperationException;
import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.rest.publicmodels.IssuesAssociationRequest;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonValue;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One change is one JSON object per log line. Unknown properties are ignored on read, and null
 * fields are left out on write.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CommitIssueChange {
    Date time;
    String  author;
    String  issueKey;
    int commitTime;     // Seconds since epoch, the time of a commit creation
    ChangeStr changeStr;  // commit id, Added => true, Deleted => false
    Integer repoId;

    // Written to a log as "a:<hash>" or "d:<hash>"
    @JsonSerialize
    public static class ChangeStr {
        String commitHash;
        Boolean isAdded;

        @JsonCreator
        public ChangeStr(String changeStr) {
            if(StringUtils.isEmpty(changeStr)) throw new MissingRequiredParameterException("сhangeStr");
            // The expected length is the sample's: a two-character "a:" or "d:" prefix plus a
            // 40-character hash, 42 in all.
            if(changeStr.length() != "d:0766371726e93248cb7eff41f4de269afafaf4f5".length()) throw new WrongParameterValueException("bbb.gp.codereview.commit-issue-change-str.error.wrong-format");

            char modificationFlag = changeStr.charAt(0);
            if('a' != modificationFlag && 'd' != modificationFlag) throw new WrongParameterValueException("bbb.gp.codereview.commit-issue-change-str.error.wrong-format");
            if(':' != changeStr.charAt(1)) throw new WrongParameterValueException("bbb.gp.codereview.commit-issue-change-str.error.wrong-format");

            commitHash = changeStr.substring(2);
            isAdded = 'a' == modificationFlag;
        }

        public ChangeStr(String commitHash, Boolean isAdded) {
            this.commitHash = commitHash;
            this.isAdded = isAdded;
        }

        @JsonValue
        public String getChangeStr() {
            // Anything but TRUE, including null, is written with the "d:" prefix.
            return (Boolean.TRUE.equals(isAdded) ? "a:" : "d:") + commitHash;
        }

         @Override
         public String toString() {
            return getChangeStr();
         }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ChangeStr changeStr = (ChangeStr) o;

            if (commitHash != null ? !commitHash.equals(changeStr.commitHash) : changeStr.commitHash != null)
                return false;
            return isAdded != null ? isAdded.equals(changeStr.isAdded) : changeStr.isAdded == null;

        }

        @Override
        public int hashCode() {
            int result = commitHash != null ? commitHash.hashCode() : 0;
            result = 31 * result + (isAdded != null ? isAdded.hashCode() : 0);
            return result;
        }
    }

    /**
     * Every change string shares one timestamp. Here the part after the prefix is the issue key,
     * and the commit hash comes from toCommitHash. Strings that pass validate but lack "a:" are
     * recorded as deletions.
     */
    public static List<CommitIssueChange> transform(IssuesAssociationRequest from, String toAuthor, String toCommitHash, int toCommitTime) {
        Date now = new Date();
        List<CommitIssueChange> res = new ArrayList<>();
        for (String changeStr : from.getChangeStrs()) {
            IssuesAssociationRequest.validate(changeStr);
            if (changeStr.startsWith("a:")) {
                res.add(new CommitIssueChange(now, toAuthor, changeStr.substring(2), toCommitHash, true, toCommitTime));
            } else {
                res.add(new CommitIssueChange(now, toAuthor, changeStr.substring(2), toCommitHash, false, toCommitTime));
            }
        }

        return res;
    }

    public CommitIssueChange() {}
    @VisibleForTesting
    public CommitIssueChange(Date time, String author, String issueKey, String changeStr, int commitTime) {
        this.time = time;
        this.author = author;
        this.issueKey = issueKey;
        this.changeStr = new ChangeStr(changeStr);
        this.commitTime = commitTime;
    }

    public CommitIssueChange(Date time, String author, String issueKey, String commitHash, boolean isAdded, int commitTime) {
        this.time = time;
        this.author = author;
        this.issueKey = issueKey;
        this.changeStr = new ChangeStr(commitHash, isAdded);
        this.commitTime = commitTime;
    }

    /**
     * A null isAdded marks a pair of changes that cancelled out in add, so such a change fails
     * here.
     */
    public boolean isValid() { return ((time != null) && (changeStr != null) && (changeStr.commitHash != null) && (changeStr.isAdded != null) && !StringUtils.isEmpty(author) && !StringUtils.isEmpty(issueKey)); }

    // Adds a change to this and returns the result. If the changes are opposite (added vs deleted), the result becomes invalid.
    public CommitIssueChange add(CommitIssueChange change2) {
        // Both the commit hash and the issue key must match. The exception names whichever
        // differs, checking the hash first.
        if (!this.changeStr.commitHash.equals(change2.changeStr.commitHash) || !this.issueKey.equals(change2.issueKey)) {
            if (!this.changeStr.commitHash.equals(change2.changeStr.commitHash)) {
                throw new OperationException(String.format("New change has wrong a commit hash. Expected %s but was %s", this.changeStr.commitHash, change2.changeStr.commitHash));
            } else {
                throw new OperationException(String.format("New change has wrong an issue key. Expected %s but was %s", this.issueKey, change2.issueKey));
            }
        }

        // After a cancelled pair, the next change sets the flag again. For example, a then d gives
        // null, and a, d, a gives true.
        if (this.changeStr.isAdded == null) {
            this.changeStr.isAdded = change2.changeStr.isAdded;
        } else if (this.changeStr.isAdded ^ change2.changeStr.isAdded) {
            this.changeStr.isAdded = null;  // if the changes are opposite, then it means that this issue has been added and eventually removed. That's an invalid change.
        }

        return this;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public ChangeStr getChangeStr() { return changeStr; }

    public void setChangeStr(ChangeStr changeStr) {
        this.changeStr = changeStr;
    }

    public String getCommitHash() {
        return changeStr == null ? null : changeStr.commitHash;
    }

    /**
     * Both setters below need changeStr to be set already.
     */
    public void setCommitHash(String commitHash) {
        this.changeStr.commitHash = commitHash;
    }

    public boolean isAdded() {
        return changeStr == null ? null : changeStr.isAdded;
    }

    public void setIsAdded(boolean addedOrDeleted) {
        this.changeStr.isAdded = addedOrDeleted;
    }

    public int getCommitTime() {
        return commitTime;
    }

    public void setCommitTime(int commitTime) {
        this.commitTime = commitTime;
    }

    public Integer getRepoId() {
        return repoId;
    }

    public void setRepoId(Integer repoId) {
        this.repoId = repoId;
    }

    // time is ignored
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommitIssueChange that = (CommitIssueChange) o;

        // repoId is not compared either, and hashCode uses the same four fields.
        if (commitTime != that.commitTime) return false;
        if (author != null ? !author.equals(that.author) : that.author != null) return false;
        if (issueKey != null ? !issueKey.equals(that.issueKey) : that.issueKey != null) return false;
        return changeStr != null ? changeStr.equals(that.changeStr) : that.changeStr == null;
    }

    @Override
    public int hashCode() {
        int result = author != null ? author.hashCode() : 0;
        result = 31 * result + (issueKey != null ? issueKey.hashCode() : 0);
        result = 31 * result + commitTime;
        result = 31 * result + (changeStr != null ? changeStr.hashCode() : 0);
        return result;
    }
}
