/*
 * Registers commits for smart-commit processing while a repository is indexed, later runs their
 * commands against Jira issues, and emails the commit's address when commands fail. initProcessor
 * must run first for a repository. It syncs the stored enable timestamp and reads the age limit,
 * and both processLogEntry and runFinalTaskForRepository depend on those two fields.
 * processLogEntry marks each eligible commit as either pending or ignored.
 * runFinalTaskForRepository loads pending registrations, rebuilds each commit's message and notes
 * from the index document, parses and runs the commands, and records the outcome. notifyAboutError
 * builds a template context and sends the failure email.
 */
package com.alnodex.jira.git.services.smartcommits;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.ThreadLocalSearcherCache;
import com.atlassian.jira.plugins.dvcs.smartcommits.CommitMessageParser;
import com.atlassian.jira.plugins.dvcs.smartcommits.SmartcommitsService;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommandsResults;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommitCommands;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.alnodex.jira.git.ao.dao.RepositoryParamsDao;
import com.alnodex.jira.git.ao.dao.SmartCommitsDao;
import com.alnodex.jira.git.ao.model.SCRegistration;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.CommitProcessor;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.ReindexProgressMonitor;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.utils.I18nManager;
import com.alnodex.jira.git.utils.JiraEmailUtils;
import com.alnodex.jira.git.utils.UrlManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.eclipse.jgit.revwalk.RevCommit;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartCommitsProcessor implements CommitProcessor {

    /**
     * Format arguments, in order: the user, the email address, the repository id and the commit
     * hash, as supplied by notifyAboutError's send-failure handler.
     */
    private static final String ERROR_LOG_MESSAGE_TEMPLATE = "Unable to send email about smartcommits failure to user '%s' with email %s for repo #%s (commit: %s)";

    private static final String EMAIL_TITLE_TEMPLATE = "templates/plugins/git/email/git-smartcommits-failure-title.vm";
    private static final String EMAIL_BODY_TEMPLATE = "templates/plugins/git/email/git-smartcommits-failure.vm";

    /**
     * Placeholder values for the example text in the failure email, used when the first issue
     * cannot be loaded or has no reporter.
     */
    private static final String DEFAULT_USER_EMAIL_IN_ERROR_EMAIL = "someone@example.com";
    private static final String DEFAULT_USERNAME_IN_ERROR_EMAIL = "someuser";

    /**
     * Repository parameter key holding the enable moment in milliseconds; the value "0" marks
     * smart commits as disabled.
     */
    public static final String SMART_COMMIT_ENABLE_TIME = "SMART_COMMIT_ENABLE_TIME";

    private static final Logger log = LoggerFactory.getLogger(SmartCommitsProcessor.class);

    private final SmartcommitsService smartcommitsService;
    private final CommitMessageParser commitMessageParser;

    private final SmartCommitsDao smartCommitsDao;

    private final IssueService issueService;

    private final JiraEmailUtils jiraEmailUtils;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final UrlManager urlManager;
    private final DateTimeFormatter dateTimeFormatterFactory;
    private final ProjectMappingManager projectMappingManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final UserPreferencesManager userPreferencesManager;
    private final RepositoryParamsDao repositoryParamsDao;
    private final I18nManager i18nManager;

    /**
     * Enable moment for the repository last passed to initProcessor, where 0 means disabled; the
     * other methods rely on initProcessor having run for the same repository first.
     */
    private long lastEnabledTime = 0;
    /**
     * Age limit in days, read in initProcessor and compared against the init date, the enable
     * moment and the current time.
     */
    private int maxAgeSmartCommitInDays = 0;

    public SmartCommitsProcessor(SmartcommitsService smartcommitsService, CommitMessageParser commitMessageParser,
                                 SmartCommitsDao smartCommitsDao,
                                 JiraEmailUtils jiraEmailUtils, GitJiraUsersUtil gitJiraUsersUtil, UrlManager urlManager,
                                 DateTimeFormatter dateTimeFormatterFactory,
                                 IssueService issueService,
                                 ProjectMappingManager projectMappingManager, GlobalSettingsManager globalSettingsManager,
                                 UserPreferencesManager userPreferencesManager,
                                 RepositoryParamsDao repositoryParamsDao, I18nManager i18nManager) {
        this.smartcommitsService = smartcommitsService;
        this.commitMessageParser = commitMessageParser;
        this.smartCommitsDao = smartCommitsDao;

        this.jiraEmailUtils = jiraEmailUtils;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.urlManager = urlManager;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;

        this.issueService = issueService;
        this.projectMappingManager = projectMappingManager;
        this.globalSettingsManager = globalSettingsManager;
        this.userPreferencesManager = userPreferencesManager;
        this.repositoryParamsDao = repositoryParamsDao;
        this.i18nManager = i18nManager;
    }

    @Override
    public void initProcessor(SingleGitManager singleGitManager) {
        int repoId = singleGitManager.getId();

        // Load the per-repo enable timestamp from the DB
        lastEnabledTime = repositoryParamsDao.getLongValueWithDefault(repoId,
                SMART_COMMIT_ENABLE_TIME, 0L);

        // Sync the stored timestamp with the current smart commits state
        if (Boolean.TRUE.equals(singleGitManager.isSmartCommitsEnabled())) {
            // A first enable, or a re-enable after a reset to 0, stamps the current time and
            // persists it, so later runs keep measuring commit age from that original moment.
            if (lastEnabledTime <= 0L) {
                lastEnabledTime = System.currentTimeMillis();
                repositoryParamsDao.setValue(repoId,
                        SMART_COMMIT_ENABLE_TIME, Long.toString(lastEnabledTime));
            }
        } else {
            // Disabling clears the stored moment, so enabling again later starts a new age window
            // instead of reusing the old one.
            if (lastEnabledTime > 0L) {
                lastEnabledTime = 0L;
                repositoryParamsDao.setValue(repoId,
                        SMART_COMMIT_ENABLE_TIME, "0");
            }
        }

        // Read on every init, so a changed global setting applies from the next indexing run.
        maxAgeSmartCommitInDays = globalSettingsManager.getMaxAgeSmartCommitInDays();
    }

    @Override
    public void processLogEntry(RevCommit logEntry, String branchName,
                                SingleGitManager singleGitManager,
                                long currentTime,
                                CommitProcessor.CommitProperties properties,
                                String[] issueKeys, String[] projectIds) {
        // Only commits flagged as issue commits can carry smart-commit commands.
        if (!properties.issueCommit) {
            return;
        }

        String revision = logEntry.getId().name();
        int commitTime = logEntry.getCommitTime();  // seconds since epoch
        Integer repoId = singleGitManager.getId();
        // The multiplier is the long literal 1000L, so the int seconds value is widened before
        // multiplying and cannot overflow int.
        DateTime commitDateTime = new DateTime(commitTime * 1000L);  // convert to ms
        if (singleGitManager.getInitDate() != null) {
            // Example: with a limit of 30, a commit made 40 days before the init date gives 40 and
            // is skipped, while commits after the init date give 0 or less and pass.
            int daysBeforeInit = Days.daysBetween(commitDateTime, new DateTime(singleGitManager.getInitDate().getTime())).getDays();
            if (daysBeforeInit >= maxAgeSmartCommitInDays) {
                // ignore smart commit older maxAgeSmartCommitInDays days before init date
                return;
            }
        }
        // When smart commits are disabled, nothing is written, so the commit is neither registered
        // nor ignored.
        if (lastEnabledTime > 0) {
            int daysBeforeEnable = Days.daysBetween(commitDateTime, new DateTime(lastEnabledTime)).getDays();
            if (daysBeforeEnable >= maxAgeSmartCommitInDays) {
                //ignore smart commit older maxAgeSmartCommitInDays days before enable
                return;
            }

            // A commit is registered only outside the initial index and while younger than the
            // limit relative to now. With a limit of 30, a 5-day-old commit seen in an incremental
            // run is registered. The same commit seen during the initial index is ignored, so
            // indexing existing history runs no old commands.
            if (!properties.initialIndex && (Days.daysBetween(commitDateTime, DateTime.now()).getDays() < maxAgeSmartCommitInDays)) {
                // recent commit found outside the initial index: process it later
                smartCommitsDao.registerCommit(revision, commitTime, repoId);

            } else {
                // initial index or too old commit: smart commits are ignored
                smartCommitsDao.ignoreCommit(revision, commitTime, repoId);
            }

        } else {
            // Smart commits disabled — do nothing
            return;
        }
    }

    /**
     * Runs once after a repository's commits are walked, executing the pending registrations; does
     * nothing while lastEnabledTime is 0.
     */
    @Override
    public void runFinalTaskForRepository(SingleGitManager singleGitManager, GitPluginIndexManager indexManager,
                                          ReindexProgressMonitor monitor, Locale locale) {
        // Smart commits disabled — skip processing
        if (lastEnabledTime <= 0L) {
            return;
        }

        log.debug("starting smart commit processing");
        // Global repositories pass null instead of a project set to doCommands; other repositories
        // pass the projects mapped to this repository.
        final Set<Long> mappedProjectIds = Boolean.TRUE.equals(singleGitManager.isGlobal()) ? null : projectMappingManager.getMappingProjectsForRepository(singleGitManager.getId());

        // The list is not filtered by repository here. Each entry is looked up in this
        // repository's index, and an entry without documents only advances the progress count.
        List<SCRegistration> commits = smartCommitsDao.getUnprocessedCommits();
        int processedCommits = 0;
        monitor.beginTask(i18nManager.getText(locale, "git.repository.smartcommits.processing"), commits.size());
        // Opened before the loop and closed in the finally block, so the searcher context is
        // released even if processing throws.
        ThreadLocalSearcherCache.startSearcherContext();
        try {
            for (SCRegistration commit : commits) {
                String revision = commit.getRevision();
                Integer revisionTime = commit.getRevisionTime();
                List<Document> documents = null;
                try {
                    documents = indexManager.getByRepoAndRevision(singleGitManager.getId(), revision);
                } catch (IOException ie) {
                    log.warn("Commit not found. Revision: {}", revision, ie);
                    // An index read failure unregisters the commit, so it is not picked up again;
                    // documents stays null and the commit is skipped.
                    smartCommitsDao.unregisterCommit(revision, revisionTime);
                }
                if (documents != null && !documents.isEmpty()) {
                    Document document = documents.get(0);
                    /* Collecting commands from commit message and notes */
                    String commitComment = document.get("message");
                    String[] notes = document.getValues("note");
                    StringBuilder builder = new StringBuilder(commitComment);
                    for (String indexed : notes) {
                        // the note text is the third line-separated part of the indexed value
                        String[] note = indexed.split("\n", 3);
                        // Notes are joined to the message with single spaces, so commands written
                        // in notes are parsed together with those in the message.
                        builder.append(" ").append(note[2]);
                    }
                    /* Finish collecting. The commit's message with notes will be in the builder */
                    final CommitCommands commands = commitMessageParser.parseCommitComment(builder.toString());
                    // Stays null when the stored date cannot be parsed; the commands still run
                    // without a date.
                    Date commitDate = null;
                    try {
                        commitDate = DateTools.stringToDate(document.get("date"));
                    } catch (ParseException ex) {
                        log.error("can't parse date: {}", document.get("date"), ex);
                    }
                    commands.setRevision(revision);
                    commands.setCommitComment(commitComment);
                    commands.setCommitDate(commitDate);
                    commands.setAuthorEmail(document.get("email"));
                    commands.setAuthorName(document.get("author"));

                    log.debug("running commands for commit {}", revision);
                    try {
                        // Reloads the registration and rechecks its processed flag, so a commit
                        // handled since the list was loaded is not run a second time.
                        SCRegistration existent = commit.getEntityManager().get(SCRegistration.class, commit.getID());
                        if (null != existent && !existent.isProcessed()) {
                            CommandsResults results = smartcommitsService.doCommands(commands, mappedProjectIds);
                            if (results.hasErrors()) {
                                log.warn("Error while process smart commit for {}. Errors:\n{}", revision, Joiner.on("\n").join(results.getAllErrors()));
                            }
                            // Notification
                            notifyAboutError(results, document, commitDate);
                            log.debug("registering commit");
                            // Stores whether any command was found, whether any failed, and the
                            // error texts.
                            smartCommitsDao.markCommitProcessed(existent, results.hasCommands(), results.hasErrors(), results.getAllErrors().toArray(new String[0]));
                            log.debug("registered commit");
                        }
                    } catch (Exception ex) {
                        // A failure in one commit is logged and the loop continues. If the failure
                        // happens before markCommitProcessed, the registration stays unprocessed.
                        log.error("smart commit handler throws exception", ex);
                    }

                    log.debug("completed commands");
                }
                //update progress
                processedCommits += 1;
                // Percentage of entries handled so far, e.g. 3 of 8 gives round(37.5) = 38; the
                // loop only runs when the list is non-empty, so the divisor is never zero.
                int pcnt = Math.round(processedCommits * 100f / commits.size());
                monitor.update(pcnt);
            }
        } finally {
            ThreadLocalSearcherCache.stopAndCloseSearcherContext();
        }
        monitor.endTask();
        log.debug("finished smart commit processing");
    }

    /**
     * Extended revision data encapsulates some source data, like date, into a set of formatted values.
     */
    public static class ExtendedRevisionData {
        private final String commitPerformedDateText;
        private final String commitPerformedDateTextDt;
        private final String commitPerformedDateTextTitle;

        /**
         * Formats the date once with the given formatter; text and title use the same COMPLETE
         * style, and the Dt value uses ISO 8601 date-time.
         */
        public ExtendedRevisionData(Date date, DateTimeFormatter formatter) {
            commitPerformedDateText = formatter.withStyle(DateTimeStyle.COMPLETE).format(date);
            commitPerformedDateTextDt = formatter.withStyle(DateTimeStyle.ISO_8601_DATE_TIME).format(date);
            commitPerformedDateTextTitle = formatter.withStyle(DateTimeStyle.COMPLETE).format(date);
        }

        public String getCommitPerformedDateText() {
            return commitPerformedDateText;
        }

        public String getCommitPerformedDateTextDt() {
            return commitPerformedDateTextDt;
        }

        public String getCommitPerformedDateTextTitle() {
            return commitPerformedDateTextTitle;
        }
    }

    /**
     * Returns a formatter for the recipient's own date and time preferences.
     */
    private DateTimeFormatter getFormatter(ApplicationUser user) {
        return this.dateTimeFormatterFactory.forUser(user);
    }

    @VisibleForTesting
    public MutableIssue getIssueByKey(ApplicationUser user, String issueKey) {
        // Returns null when the lookup returns nothing or reports errors, so callers must handle
        // null.
        IssueService.IssueResult res = issueService.getIssue(user, issueKey);
        if ((res != null) && (!res.getErrorCollection().hasAnyErrors())) {
            return res.getIssue();
        } else {
            return null;
        }
    }

    public void notifyAboutError(final CommandsResults results, final Document revision, final Date commitDate) {
        // Returns without sending unless the results hold at least one command and at least one
        // error.
        if ((!results.hasCommands()) || (!results.hasErrors())) {
            return;
        }
            try {
                final Map<String, Object> context = new HashMap<String, Object>();
                String email = revision.get("email");
                // Null when no Jira user matches the address; the locale is then null and the mail
                // is sent to the raw address.
                ApplicationUser user = gitJiraUsersUtil.getUserByEmail(email);

                List<String> issues = Arrays.asList(revision.getValues("key"));
                // With no key values, next() throws NoSuchElementException, which the outer catch
                // logs, and no email is sent.
                final String anyFirstIssueKey = issues.iterator().next();
                final MutableIssue anyFirstIssue = getIssueByKey(user, anyFirstIssueKey);

                ApplicationUser reporter = null;
                if (anyFirstIssue != null) {
                    reporter = anyFirstIssue.getReporter();
                }
                // A real reporter's address and name make the example text concrete; otherwise the
                // placeholders are used.
                final String anyUserEmail = reporter == null ? DEFAULT_USER_EMAIL_IN_ERROR_EMAIL : reporter.getEmailAddress();
                final String anyUsername = reporter == null ? DEFAULT_USERNAME_IN_ERROR_EMAIL : reporter.getName();

                final Locale locale = user != null ? i18nManager.getUserLocale(userPreferencesManager.getExtendedPreferences(user)) : null;
                String defaultExamples = i18nManager.getText(locale, "git.repository.smartcommits.failure-email.examples", anyFirstIssueKey, "#start-progress", anyUserEmail, anyUsername);

                String repoId = revision.get("repository");
                String commitHash = revision.get("revision");
                final String contextPath = urlManager.getJiraBaseUrlNotFromUserContext();
                // Links to the commit page by putting the commit hash and repository id in the
                // query string after the base URL.
                final String commitUrl = String.format("%s/secure/GIJCommit.jspa?commitId=%s&repoId=%s", contextPath, commitHash, repoId);
                // Advice from the smart-commit results takes priority over the default example
                // text.
                String examples = results.getFirstAdvice();
                if (examples == null) {
                    // Smartcommits doesn't provide a help message, then use our instead
                    examples = defaultExamples;
                }
                context.put("header", i18nManager.getText(locale, "git.repository.smartcommits.failure-email.header", commitUrl, commitHash));
                context.put("contextPath", contextPath);

                context.put("message", revision.get("message"));
                context.put("issues", issues);
                context.put("errors", Joiner.on("\n\n").join(results.getAllErrors()));
                context.put("examples", examples);
                // Dates are formatted with the recipient's formatter, so the email shows them in
                // that user's style.
                context.put("commitDate", new ExtendedRevisionData(commitDate, getFormatter(user)));

                try {
                    // A known user gets the mail addressed to the account; otherwise it goes to
                    // the address from the commit. The same address is passed as the last argument
                    // in both cases.
                    if (user != null) {
                        jiraEmailUtils.sendMail(user, EMAIL_TITLE_TEMPLATE, EMAIL_BODY_TEMPLATE, context, email);
                    } else {
                        jiraEmailUtils.sendMail(email, EMAIL_TITLE_TEMPLATE, EMAIL_BODY_TEMPLATE, context, email);
                    }
                } catch (MessagingException | IOException e) {
                    log.error(String.format(ERROR_LOG_MESSAGE_TEMPLATE, user, email, revision.get("repository"), commitHash), e);
                }
            } catch (Throwable e) {
                log.error("Error in notifyAboutError", e);
            }
            return;
    }

}
