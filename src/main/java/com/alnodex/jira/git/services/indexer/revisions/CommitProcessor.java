/*
 * Defines the hooks a commit processor offers during indexing: an init hook per git manager, a
 * hook per commit and branch, and a final hook per repository that may throw IOException.
 * CommitProperties carries three per-commit flags. It is Serializable, exposes its fields as XML
 * elements and provides smart-value getters.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.codebarrel.automation.api.thirdparty.smartvalues.SmartValueSafe;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;

import org.eclipse.jgit.revwalk.RevCommit;

public interface CommitProcessor {
    void initProcessor(SingleGitManager gitManager);

    void processLogEntry(RevCommit commit, String branch, SingleGitManager gitManager,
                         long indexUpdateTime, CommitProcessor.CommitProperties commitProperties,
                         String[] filteredIssueKeys, String[] projectIds);

    void runFinalTaskForRepository(SingleGitManager gitManager, GitPluginIndexManager gitPluginIndexManager,
            ReindexProgressMonitor progressMonitor, Locale locale) throws IOException;

    /**
     * All three flags default to false. The public no-argument constructor lets JAXB and similar
     * frameworks instantiate the class before setting fields.
     */
    class CommitProperties implements Serializable {
        private static final long serialVersionUID = 1323124354758679573L;

        @XmlElement
        public boolean issueCommit = false;

        /**
         * CommitIssueCollector returns early unless this is true, so it decides whether a commit
         * is collected at all.
         */
        @XmlElement
        public boolean newForRepoAndCommit = false;

        @XmlElement
        public boolean initialIndex = false;

        public CommitProperties() {
        }

        public CommitProperties(boolean issueCommit, boolean newForRepoAndCommit, boolean initialIndex) {
            this.issueCommit = issueCommit;
            this.newForRepoAndCommit = newForRepoAndCommit;
            this.initialIndex = initialIndex;
        }

        @SmartValueSafe
        public boolean isIssueCommit() {
            return issueCommit;
        }

        @SmartValueSafe
        public boolean isNewForRepoAndCommit() {
            return newForRepoAndCommit;
        }

        @SmartValueSafe
        public boolean isInitialIndex() {
            return initialIndex;
        }
    }
}
