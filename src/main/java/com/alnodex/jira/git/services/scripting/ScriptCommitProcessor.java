/*
 * Builds commit processors that, during indexing, run the commit script and commit automation for
 * each newly indexed commit. make returns an inner processor that uses this object's triggers
 * hive, registration DAO and settings, plus an optional automation hive. initProcessor reads the
 * age limits from global settings and must run before processLogEntry. processLogEntry drops
 * initial indexing, commits not after the repository's init date and commits that are too old,
 * then hands each remaining commit to the triggers inside objectRegistrationDao.doUpdate. Trigger
 * failures are logged and swallowed, so indexing carries on.
 */
package com.alnodex.jira.git.services.scripting;

import com.alnodex.jira.git.ao.dao.ObjectRegistrationDao;
import com.alnodex.jira.git.services.automation.AutomationTriggersHive;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.CommitProcessor;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.ReindexProgressMonitor;
import com.alnodex.jira.git.utils.JGitUtils;

import java.util.Locale;

import javax.annotation.Nullable;

import org.eclipse.jgit.revwalk.RevCommit;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptCommitProcessor {
    private static final Logger log = LoggerFactory.getLogger(ScriptCommitProcessor.class);

    private final ScriptTriggersHive scriptTriggersHive;
    private final ObjectRegistrationDao objectRegistrationDao;
    private final GlobalSettingsManager globalSettingsManager;

    public ScriptCommitProcessor(ScriptTriggersHive scriptTriggersHive, ObjectRegistrationDao objectRegistrationDao, GlobalSettingsManager globalSettingsManager) {
        this.scriptTriggersHive = scriptTriggersHive;
        this.objectRegistrationDao = objectRegistrationDao;
        this.globalSettingsManager = globalSettingsManager;
    }

    /**
     * Each call yields a separate processor with its own age limits; passing null turns off the
     * automation branch while the commit script still runs.
     */
    public CommitProcessor make(@Nullable AutomationTriggersHive automationTriggersHive) {
        return new ScriptCommitProcessorPrototype(automationTriggersHive);
    }

    public class ScriptCommitProcessorPrototype implements CommitProcessor {

        private final AutomationTriggersHive automationTriggersHive;
        /**
         * This seconds limit is measured against the script's own timestamp, not the current time.
         * It is boxed, so it stays null until initProcessor sets it, and the comparison in
         * processLogEntry needs it set.
         */
        private Long maxAgeSmartCommitInSec;
        private double maxAgeSmartCommitInDays;

        ScriptCommitProcessorPrototype(AutomationTriggersHive automationTriggersHive) {
            this.automationTriggersHive = automationTriggersHive;
        }

        @Override
        public void initProcessor(SingleGitManager singleGitManager) {
            // The day limit is cut to a whole number through intValue before it is stored.
            maxAgeSmartCommitInDays = globalSettingsManager.getAutomationMaxAgeCommitInDays().intValue();
            maxAgeSmartCommitInSec = globalSettingsManager.getAutomationMaxAgeCommitInSec();
        }

        @Override
        public void processLogEntry(RevCommit logEntry,
                                    String branchName,
                                    SingleGitManager singleGitManager,
                                    long currentTime,
                                    CommitProperties properties,
                                    String[] issueKeys,
                                    String[] projectIds) {

            // A missing init date admits every commit; otherwise the commit time must be strictly
            // later than the converted init date, so a commit made exactly at that time is
            // skipped.
            boolean afterInitDate = singleGitManager.getInitDate() == null ||
                            JGitUtils.dateToUnixtime(singleGitManager.getInitDate()) < logEntry.getCommitTime();

            if (!properties.initialIndex && afterInitDate) {
                // Commit time is in seconds, hence the factor 1000 for the millisecond DateTime.
                // daysBetween counts whole days, so with a limit of 2 a commit 47 hours old counts
                // as 1 day and passes, while one 48 hours old counts as 2 and does not.
                if (Days.daysBetween(new DateTime(logEntry.getCommitTime() * 1000L), DateTime.now()).getDays() < maxAgeSmartCommitInDays) {

                    final String commitId = logEntry.getId().getName();

                    /**
                     * The following properties of {@link CommitProperties commitProperties} will be considered:
                     *  an initial indexing will not process a commit;
                     *  a commit made automationMaxAgeInSec or more before the script timestamp won't be processed;
                     */
                    if (scriptTriggersHive.getLogEntryScriptTimestamp() / 1000L - logEntry.getCommitTime() < maxAgeSmartCommitInSec) {
                        // The script timestamp is divided by 1000 to match the commit's seconds: a
                        // script at 1,000,000,000,000 ms becomes 1,000,000,000 s, and a commit at
                        // 999,990,000 s gives 10,000, which runs only if the limit exceeds that.
                        // Commits newer than the script give a negative difference and always
                        // pass.
                        objectRegistrationDao.doUpdate(singleGitManager.getId(), commitId, commitId, currentTime, updateState -> {
                            // The exception is caught inside the callback, so a failing script
                            // neither aborts doUpdate nor stops the automation call below.
                            try {
                                scriptTriggersHive.processLogEntry(logEntry, branchName, singleGitManager, properties);
                            } catch (Exception e) {
                                log.error("Error executing commit script", e);
                            }
                        });
                    }
                    // Automation depends only on the day check, not on the script-timestamp check
                    // above, and it also receives the issue keys and project ids.
                    if (automationTriggersHive != null) {
                        objectRegistrationDao.doUpdate(singleGitManager.getId(), commitId, commitId, currentTime, updateState -> {
                            try {
                                automationTriggersHive.processLogEntry(logEntry, branchName, singleGitManager, properties, issueKeys, projectIds);
                            } catch (Exception e) {
                                log.error("Error executing commit automation", e);
                            }
                        });
                    }
                }
            }
        }

        /**
         * No per-repository finishing work is done; all triggers run per commit.
         */
        @Override
        public void runFinalTaskForRepository(SingleGitManager singleGitManager, GitPluginIndexManager gitPluginIndexManager, ReindexProgressMonitor reindexProgressMonitor, Locale locale) { }
    }

}
