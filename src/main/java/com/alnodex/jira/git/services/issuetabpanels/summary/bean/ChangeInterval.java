/*
 * Tracks the earliest and latest commits of a set by commit time, fed one commit at a time.
 */
package com.alnodex.jira.git.services.issuetabpanels.summary.bean;

import org.eclipse.jgit.revwalk.RevCommit;

public class ChangeInterval {
    private RevCommit firstCommit;
    private RevCommit lastCommit;

    public RevCommit getFirstCommit() {
        return firstCommit;
    }

    public void setFirstCommit(RevCommit firstCommit) {
        this.firstCommit = firstCommit;
    }

    public RevCommit getLastCommit() {
        return lastCommit;
    }

    public void setLastCommit(RevCommit lastCommit) {
        this.lastCommit = lastCommit;
    }

    /**
     * JGit commit times are in seconds; strict comparisons keep the commit seen first on a tie.
     * Feeding times 200, 100, 300 leaves first at 100 and last at 300.
     */
    public void mayBeSetAsFirstOrLastCommit(RevCommit commit) {
        if (firstCommit == null || firstCommit.getCommitTime() > commit.getCommitTime()) {
            firstCommit = commit;
        }
        if (lastCommit == null || lastCommit.getCommitTime() < commit.getCommitTime()) {
            lastCommit = commit;
        }
    }
}
