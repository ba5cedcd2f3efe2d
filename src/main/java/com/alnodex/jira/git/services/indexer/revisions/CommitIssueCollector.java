/*
 * Collects revision records, grouped by issue key, for commits that are new to a repository, but
 * only when commit notification emails are enabled in global settings. The injected final task
 * then receives these records. processLogEntry runs for each commit and branch. It filters by that
 * flag, the repository init date and the untracked-commit store. It then files a RevisionInfo
 * under each issue key parsed from the message, or under a null key when none is found.
 * runFinalTaskForRepository passes this collector itself to the task, which reads the map through
 * getLogEntriesByIssueKeys. Nothing here clears the map, so one instance keeps adding to it.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.alnodex.jira.git.ao.dao.UntrackedCommitNotificationDao;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.utils.Clock;
import com.alnodex.jira.git.utils.JGitUtils;
import com.alnodex.jira.git.utils.JiraUtilsImpl;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommitIssueCollector implements CommitProcessor {

    private static final Logger log = LoggerFactory.getLogger(CommitIssueCollector.class);
    /**
     * SimpleDateFormat is not thread-safe; this instance belongs to one collector and is only used
     * to format debug output.
     */
    private final DateFormat LOG_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    private final FinalTaskForRepo finalTaskForRepo;
    private final UntrackedCommitNotificationDao untrackedCommitNotificationDao;
    private final Clock clock;


    /**
     * The null key holds commits whose message has no issue key. Each commit and branch pair adds
     * its own RevisionInfo, so one commit seen on two branches gives two entries with one branch
     * each.
     */
    private final Map<String, List<RevisionInfo>> logEntriesByIssueKeys = new HashMap<>();

    /**
     * Read once in the constructor; a later change of the setting does not affect an existing
     * collector.
     */
    private final boolean skipProcessing;

    public CommitIssueCollector(FinalTaskForRepo finalTaskForRepo,
                                UntrackedCommitNotificationDao untrackedCommitNotifDao,
                                GlobalSettingsManager globalSettingsManager,
                                Clock clock) {
        this.finalTaskForRepo = finalTaskForRepo;
        this.untrackedCommitNotificationDao = untrackedCommitNotifDao;
        skipProcessing = !globalSettingsManager.getSendCommitNotificationEmails();
        this.clock = clock;
    }

    @Override
    public void initProcessor(SingleGitManager gitManager) {

    }

    @Override
    public void processLogEntry(RevCommit commit, String branch,
                                SingleGitManager gitManager,
                                long indexUpdateTime,
                                CommitProcessor.CommitProperties commitProperties,
                                String[] filteredIssueKeys, String[] projectIds) {

        if (this.skipProcessing) return;
        // Commits not flagged as new for this repository and commit produce no entries at all.
        if (!commitProperties.newForRepoAndCommit) return;

        log.debug("Processing commit {}, branch {}, repo: {}",
                commit.getId().name(),
                branch,
                gitManager.getFullDisplayName());

        log.debug("Init Date: {}", gitManager.getInitDate() == null ? "null" : LOG_DATE_FORMATTER.format(gitManager.getInitDate()));

        // If the commit has older date than the initDate -> ignore it
        if (gitManager.getInitDate() != null) {
            // Commit time is in seconds and the init date in milliseconds, so the long multiply
            // puts both in milliseconds. Commits at or before the init date, and every commit when
            // the init date is null, are ignored.
            if (commit.getCommitTime() * 1000L > gitManager.getInitDate().getTime()) {

                // A commit already recorded in the untracked store is not collected a second time.
                if (untrackedCommitNotificationDao.isCommitTracked(commit.name(), commit.getCommitTime())) {
                    return;
                }

                Set<String> issueKeys = JiraUtilsImpl.getIssueKeys(JGitUtils.getLimitedMessage(commit));
                if (issueKeys.isEmpty()) {
                    // A single null key keeps a commit with no issue key in the output, and
                    // recording it prevents collecting it again.
                    issueKeys = new HashSet<>(Collections.singletonList(null));
                    untrackedCommitNotificationDao.trackCommit(commit.name(), commit.getCommitTime());
                } else {
                    // Commits with keys are recorded only when dated in the future. Example:
                    // commit time 2000 s is 2,000,000 ms, which is greater than a clock reading of
                    // 1,500,000 ms, so the commit is recorded.
                    if (clock.getCurrentMilliseconds() < commit.getCommitTime() * 1000L) {
                        untrackedCommitNotificationDao.trackCommit(commit.name(), commit.getCommitTime());
                    }
                }

                for (String issueKey : issueKeys) {
                    RevisionInfo revisionInfo = new RevisionInfo(gitManager.getId(), commit);
                    revisionInfo.addBranch(branch);
                    // computeIfAbsent creates the list on first use of a key, including the null
                    // key, which HashMap accepts.
                    logEntriesByIssueKeys.computeIfAbsent(issueKey, k -> new ArrayList<>()).add(revisionInfo);

                }
            }
        }
    }

    /**
     * Returns the live map itself, so later processLogEntry calls remain visible to the holder.
     */
    public Map<String,List<RevisionInfo>> getLogEntriesByIssueKeys() {
        return logEntriesByIssueKeys;
    }

    @Override
    public void runFinalTaskForRepository(SingleGitManager gitManager,
                                          GitPluginIndexManager gitPluginIndexManager,
                                          ReindexProgressMonitor progressMonitor, Locale locale) throws IOException {
        // The locale is not forwarded to the task.
        finalTaskForRepo.execute(this, gitManager, gitPluginIndexManager, progressMonitor);
    }

    public interface FinalTaskForRepo {
        void execute(CommitIssueCollector commitIssueCollector, SingleGitManager gitManager,
                            GitPluginIndexManager gitPluginIndexManager,
                            ReindexProgressMonitor progressMonitor) throws IOException;
    }
}
