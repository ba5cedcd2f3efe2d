/*
 * Connects commit-created events to the automation rule engine. The engine asks for the handled
 * event class names and the projects an event touches, and serializeEvent packs the commit,
 * repository id, branch, properties and issue keys into JSON. execute reads that JSON back and
 * stops the rule when the commit is missing, falls outside the age window or has no repository id.
 * It then resolves the repository's GitManager, fills in the commit links and hands the matching
 * issues to the rule in bulk. The smart value provider reads back the identity that
 * calcSmartValues stores under the "event" input.
 */
package com.alnodex.jira.git.services.automation;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.services.automation.model.Commit;
import com.alnodex.jira.git.services.automation.model.CommitCreatedIdentity;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.utils.UrlManager;
import com.alnodex.jira.git.utils.json.GsonHolder;
import com.codebarrel.automation.api.config.ComponentConfigBean;
import com.codebarrel.automation.api.thirdparty.EventTriggerRuleComponent;
import com.codebarrel.automation.api.thirdparty.audit.AuditItemAssociatedType;
import com.codebarrel.automation.api.thirdparty.context.ComponentInputs;
import com.codebarrel.automation.api.thirdparty.context.ErrorCollection;
import com.codebarrel.automation.api.thirdparty.context.ErrorCollectionImpl;
import com.codebarrel.automation.api.thirdparty.context.RuleContext;
import com.codebarrel.automation.api.thirdparty.context.result.ExecutionResult;
import com.codebarrel.automation.api.thirdparty.context.result.ExecutionResultBuilder;
import com.codebarrel.automation.api.thirdparty.smartvalues.SmartValueContextProvider;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommitCreatedTrigger implements EventTriggerRuleComponent {

    private static final Logger log = LoggerFactory.getLogger(CommitCreatedTrigger.class);

    /**
     * Holds only the CommitCreatedEvent class name; the engine routes events to this trigger by
     * that name.
     */
    @SuppressWarnings("unchecked")
    private static final Set<String> HANDLED_EVENTS = Sets.newHashSet(CommitCreatedEvent.class.getName());

    /**
     * Input key shared by calcSmartValues, which writes the identity, and the smart value
     * provider, which reads it; both must use the same string.
     */
    private static final String BBB_EVENT = "event";
    /**
     * Smart value name for the commit; an entry of the same name already in the context is kept
     * and not replaced.
     */
    private static final String BBB_COMMIT_OBJECT = "commit";
    /**
     * Smart value name for the commit properties, with the same rule that existing context entries
     * win.
     */
    private static final String BBB_PROPS_OBJECT = "properties";

    private final IssueService issueService;
    private final MultipleGitRepositoryManager multipleManager;
    private final JiraAuthenticationContext authenticationContext;

    private final UrlManager urlManager;
    private final ProjectMappingManager projectMappingManager;
    private final GlobalSettingsManager globalSettingsManager;

    private final I18nHelper i18nHelper;

    @Inject
    public CommitCreatedTrigger(IssueService issueService,
                                MultipleGitRepositoryManager multipleManager,
                                JiraAuthenticationContext authenticationContext,
                                UrlManager urlManager,
                                ProjectMappingManager projectMappingManager,
                                GlobalSettingsManager globalSettingsManager,
                                I18nHelper i18nHelper) {
        this.issueService = issueService;
        this.multipleManager = multipleManager;
        this.authenticationContext = authenticationContext;
        this.urlManager = urlManager;
        this.projectMappingManager = projectMappingManager;
        this.globalSettingsManager = globalSettingsManager;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public Set<String> getHandledEventTypes() {
        return HANDLED_EVENTS;
    }

    /**
     * Duplicate ids collapse in the set, so ["10","10","11"] gives {"10","11"}; a null id array or
     * an event of another type gives an empty set.
     */
    @Override
    public Set<String> getProjectContext(Object event) {
        if (event instanceof CommitCreatedEvent) {
            String[] projectIds = ((CommitCreatedEvent) event).getProjectIds();
            return projectIds != null
                    ? Sets.newHashSet(projectIds)
                    : Collections.<String>emptySet();
        }

        return Collections.emptySet();
    }

    /**
     * The JSON built here is the only event data execute receives, so any field execute needs must
     * be carried by CommitCreatedIdentity. Events of other types give null.
     */
    @Override
    public String serializeEvent(Object event) {
        if (event instanceof CommitCreatedEvent) {
            CommitCreatedEvent theEvent = (CommitCreatedEvent) event;

            CommitCreatedIdentity commitCreatedIdentity =
                    new CommitCreatedIdentity(
                            theEvent.getCommit(),
                            theEvent.getRepositoryId(),
                            theEvent.getBranchName(),
                            theEvent.getCommitProperties(),
                            theEvent.getIssueKeys());

            return GsonHolder.toJson(commitCreatedIdentity);
        }

        return null;
    }

    @Override
    public Optional<SmartValueContextProvider> getSmartValueContextProvider() {
        return Optional.of((existingContext, componentInputs) -> {
            try {
                Map<String, Object> ret = new HashMap<>();
                // The value under this key must be a CommitCreatedIdentity, as calcSmartValues
                // stores it; any other type throws ClassCastException, which the catch below
                // handles.
                CommitCreatedIdentity event = (CommitCreatedIdentity) componentInputs.getInputs().get(BBB_EVENT);
                // With no event input there is nothing to add, so the returned map is empty.
                if (event == null) {
                    return ret;
                }

                if (event.getCommit() != null &&
                        !existingContext.containsKey(BBB_COMMIT_OBJECT)) {
                    ret.put(BBB_COMMIT_OBJECT, event.getCommit());
                }

                if (event.getCommitProperties() != null &&
                        !existingContext.containsKey(BBB_PROPS_OBJECT)) {
                    ret.put(BBB_PROPS_OBJECT, event.getCommitProperties());
                }

                return ret;
            } catch (RuntimeException e) {
                log.error("Error appeared during Commit Created Trigger smart values calculation", e);
                return Collections.emptyMap();
            }
        });
    }

    /**
     * Accepts any configuration by returning an empty error collection.
     */
    @Override
    public ErrorCollection validateConfig(RuleContext context, ComponentConfigBean config) {
        return new ErrorCollectionImpl();
    }

    @Override
    public ExecutionResult execute(RuleContext ruleContext, ComponentInputs componentInputs) {
        CommitCreatedIdentity commitCreatedIdentity = GsonHolder.fromJson(componentInputs.getSerializedEvent(),
                CommitCreatedIdentity.class);

        // If deserialization yields no identity, the commit counts as missing and the guard below
        // stops the rule.
        Commit commit = commitCreatedIdentity != null
                ? commitCreatedIdentity.getCommit()
                : null;

        if (commit == null) {
            log.warn("Parameter commit is required");

            ruleContext.getAuditLog().addError("com.codebarrel.git.error.missing.required.param", "commit");

            return ExecutionResultBuilder.stopRule();
        }

        // skip commits older than the rule creation time minus the configured max commit age
        Date ruleCreationDate = ruleContext.getRuleConfigBean().getCreated();
        // Rule creation time is converted from milliseconds to seconds before the configured
        // maximum age is subtracted, so commit.getTime() is compared in seconds. Example: rule
        // created at 1,000,000 s with a 3600 s age gives a cutoff of 996,400; a commit at 996,400
        // is skipped because of >=, and one at 996,401 passes.
        if (ruleCreationDate.getTime() / 1000L
                - globalSettingsManager.getAutomationMaxAgeCommitInSec()
                >= commit.getTime()) {

            log.debug("Commit {} (time = {}) is skipped because it's too old. The rule creation time is {}. Rule - {}",
                    commit.getHash(), commit.getTime(), ruleCreationDate.getTime(),
                    ruleContext.getRuleConfigBean().getName());

            return ExecutionResultBuilder.stopRule();
        }

        // The id comes from the commit's own repository, and a null repository is handled like a
        // missing id; calcSmartValues depends on this check having passed.
        Integer repoId = commit.getRepository() != null ? commit.getRepository().getId() : null;
        if (repoId == null) {
            log.warn("Parameter repositoryId is required");

            ruleContext.getAuditLog().addError("com.codebarrel.git.error.missing.required.param", "repositoryId");

            return ExecutionResultBuilder.stopRule();
        }

        return doExecute(repoId, commit.getHash(), ruleContext, commitCreatedIdentity);
    }

    @Nonnull
    private ExecutionResult doExecute(Integer repoId, String commitRev,
                                      RuleContext ruleContext, CommitCreatedIdentity commitCreatedIdentity) {
        // The repository id resolves to a GitManager; a null result means the repository is
        // unknown and the rule stops with an audit error.
        final GitManager gitManager = multipleManager.getGitManager(repoId);

        if (gitManager == null) {
            log.error(i18nHelper.getText("com.codebarrel.bbb.gp.configuration.automation." +
                    "trigger.error.unknown-repository", repoId));

            ruleContext.getAuditLog().addError(
                    "com.codebarrel.bbb.gp.configuration.automation.trigger.error.unknown-repository",
                    repoId.toString());

            return ExecutionResultBuilder.stopRule();
        }

        // Runs before the issue lookup and rewrites the commit held by the identity, so the
        // "event" input carries the links and the repository data from the GitManager.
        Map<String, Serializable> additionalInputs = calcSmartValues(commitCreatedIdentity, gitManager);

        // Boolean.TRUE.equals treats a null isGlobal as not global; a null project set is passed
        // on to mean no project restriction.
        Set<Long> mappedProjectIds = Boolean.TRUE.equals(gitManager.isGlobal())
                ? null // check all projects if global repo was set
                : projectMappingManager.getMappingProjectsForRepository(gitManager.getId());

        String[] issueKeys = commitCreatedIdentity.getIssueKeys();

        // Null issue keys become an empty set, and duplicate keys collapse in the HashSet before
        // validation.
        List<Issue> issues = TriggersHelper.validateIssues(
                issueKeys == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(issueKeys)),
                ruleContext, authenticationContext, issueService,
                mappedProjectIds);

        // With no valid issues the rule still continues, carrying the smart value inputs, and the
        // audit log records the commit hash.
        if (issues.isEmpty()) {
            log.debug(i18nHelper.getText("com.codebarrel.bbb.gp.configuration.automation.commit-trigger.debug.issues.none",
                    commitRev));

            ruleContext.getAuditLog().addMessage(
                    "com.codebarrel.bbb.gp.configuration.automation.commit-trigger.debug.issues.none",
                    commitRev);

            return ExecutionResultBuilder.continueRuleWithAdditionalInputs(additionalInputs);
        }

        // Gives text such as "abc123 : [PRJ-1,PRJ-2]". It is built from the raw keys carried by
        // the event, not from the validated issues.
        String issueKeysStr = commitRev + " : [" + StringUtils.join(issueKeys, ",") + "]";

        log.debug(i18nHelper.getText("com.codebarrel.bbb.gp.configuration.automation.commit-trigger.debug.issues",
                issueKeysStr));

        ruleContext.getAuditLog().addMessage(
                "com.codebarrel.bbb.gp.configuration.automation.commit-trigger.debug.issues",
                issueKeysStr);

        // Each validated issue is recorded in the audit log as an associated item by id and key.
        issues.stream()
                .forEach(issue -> ruleContext.getAuditLog()
                        .addAssociatedItem(AuditItemAssociatedType.ISSUE,
                                issue.getId().toString(),
                                issue.getKey()));

        // executeBulk runs the rule over all validated issues with the same smart value inputs.
        return ExecutionResultBuilder.withInputs(additionalInputs)
                .withIssues(issues)
                .executeBulk();
    }

    /**
     * Precondition: the commit and its repository are non-null, which execute checks before
     * calling doExecute. Example: repoId 5 and hash "abc" give the viewer commit link followed by
     * "?repoId=5&commitId=abc".
     */
    private Map<String, Serializable> calcSmartValues(CommitCreatedIdentity commitCreatedIdentity,
                                                      GitManager gitManager) {
        Commit commit = commitCreatedIdentity.getCommit();
        String commitId = commit.getHash();
        Integer repoId = commit.getRepository().getId();
        String commitInternalUrl = urlManager.getGitViewerCommitLink() +
                "?repoId=" + repoId + "&commitId=" + commitId;
        String commitExternalUrl = gitManager.getLinkRenderer()
                .getRevisionLink(commitId, commitCreatedIdentity.getBranchName());

        commit.setUrl(commitExternalUrl);
        commit.setInternalUrl(commitInternalUrl);
        // The repository is replaced only after its id has been read above; swapping that order
        // would build the internal link from the new repository object.
        commit.setRepository(TriggersHelper.makeRepository(gitManager, null));

        Map<String, Serializable> res = new HashMap<>();
        res.put(BBB_EVENT, commitCreatedIdentity);

        return res;
    }
}
