/*
 * Automation trigger for pull request events. Jira automation asks it which event types it handles
 * and which projects an event touches, using the issue keys found in the pull request. It then
 * serializes the event as JSON holding the pull request and the repository id. When a rule runs,
 * execute reads that JSON back and stops the rule if the pull request is too old for the rule, the
 * repository id is missing, the configured modes do not match the event's mask, or the repository
 * is unknown. Otherwise it builds the "pullRequest" smart value and hands the validated issues to
 * bulk execution. The smart value provider later exposes that same input to the rule's components.
 */
package com.alnodex.jira.git.services.automation;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.services.automation.model.Branch;
import com.alnodex.jira.git.services.automation.model.PullRequest;
import com.alnodex.jira.git.services.automation.model.PullRequestConfig;
import com.alnodex.jira.git.services.automation.model.PullRequestIdentity;
import com.alnodex.jira.git.services.automation.model.Repository;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.utils.JiraUtilsImpl;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automation trigger that reacts to Pull Request events.
 */
public class PullRequestTrigger implements EventTriggerRuleComponent {
	private static final Logger log = LoggerFactory.getLogger(PullRequestTrigger.class);

    /**
     * Field key under which validateConfig reports that no pull request mode is enabled.
     */
    public static final String PR_MODE = "prMode";

	/**
	 * Only PullRequestEvent is handled; getProjectContext returns an empty set and serializeEvent
	 * returns null for any other event object.
	 */
	private static final Set<String> HANDLED_EVENTS = Sets.newHashSet(PullRequestEvent.class.getName());

	/**
	 * Shared key: calcSmartValues stores the enriched PullRequest under it, and the smart value
	 * provider reads it back from the component inputs.
	 */
	private static final String BBB_PULL_REQUEST_OBJECT = "pullRequest";

	private final IssueService issueService;
	private final ProjectManager projectManager;
	private final MultipleGitRepositoryManager multipleManager;
	private final JiraAuthenticationContext authenticationContext;
    private final ProjectMappingManager projectMappingManager;
    private final UrlManager urlManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final I18nHelper i18nHelper;

	@Inject
	public PullRequestTrigger(IssueService issueService, ProjectManager projectManager,
							  MultipleGitRepositoryManager multipleManager, JiraAuthenticationContext authenticationContext,
                              ProjectMappingManager projectMappingManager, UrlManager urlManager,
                              GlobalSettingsManager gsm, I18nHelper i18nHelper) {
		this.issueService = issueService;
		this.projectManager = projectManager;
		this.multipleManager = multipleManager;
		this.authenticationContext = authenticationContext;
		this.projectMappingManager = projectMappingManager;
        this.urlManager = urlManager;
        this.globalSettingsManager = gsm;
        this.i18nHelper = i18nHelper;
	}

    @Override
	public Set<String> getHandledEventTypes() {
		return HANDLED_EVENTS;
	}

	@Override
	public Set<String> getProjectContext(final Object event) {
		if (event instanceof PullRequestEvent) {
			PullRequestEvent theEvent = (PullRequestEvent) event;

            // The PullRequest is built here only to extract issue keys; project ids come from the
            // project prefix of each key, and unknown projects are dropped.
            PullRequest pr = new PullRequest(theEvent.getMergeRequest(), theEvent.getTriggerEventMask());
			Set<String> issueKeys = calcIssueKeys(pr);
			return TriggersHelper.collectProjectIds(issueKeys, projectManager);
		}

		return Collections.emptySet();
	}

	@Override
	public String serializeEvent(final Object event) {
		if (event instanceof PullRequestEvent) {
			PullRequestEvent theEvent = (PullRequestEvent) event;

			// The repository model carries only the repository id here.
			PullRequestIdentity pullRequestIdentity = new PullRequestIdentity(
					new Repository(theEvent.getRepositoryId(), null, null),
                    new PullRequest(theEvent.getMergeRequest(), theEvent.getTriggerEventMask()));

			// This JSON is what execute receives later through getSerializedEvent.
			return GsonHolder.toJson(pullRequestIdentity);
		} else {
			return null;
		}
	}

	@Override
	public Optional<SmartValueContextProvider> getSmartValueContextProvider() {
		// The provider runs with the inputs produced by doExecute, so it only finds a value when
		// the trigger continued with its additional inputs.
		return Optional.of((existingContext, componentInputs) -> {
            //TODO: stop rule instead of Exception here
            try {
                Map<String,Object> ret = new HashMap<>();

                PullRequest pullRequest = (PullRequest) componentInputs.getInputs().get(BBB_PULL_REQUEST_OBJECT);
                // Components whose inputs lack the trigger's pull request get an empty map, adding
                // no smart values.
                if (pullRequest == null) {
                    return ret;
                }
                // We shouldn't override pullRequest value if other component input returns the same name,
                // workaround to avoid it.

                if (!existingContext.containsKey(BBB_PULL_REQUEST_OBJECT)) {
                    ret.put(BBB_PULL_REQUEST_OBJECT, pullRequest);
                }

                return ret;
            } catch (RuntimeException e) {
                // Any runtime failure is logged and an empty map is returned, so a smart value
                // error does not propagate out of the provider.
                log.error("Error appeared during Pull Request Trigger smart values calculation", e);
                // We should ignore any exception here.
                return Collections.emptyMap();
            }
		});
	}

    @Override
    public ErrorCollection validateConfig(final RuleContext context,final ComponentConfigBean config) {
        ErrorCollection errors = new ErrorCollectionImpl();
        // The component config is stored as JSON and parsed into the same PullRequestConfig that
        // getConfig reads at execution time.
        PullRequestConfig triggerConfig = GsonHolder.fromJson(
                config.getValue().toString(), PullRequestConfig.class);

        boolean prModeCreatedEnabled = triggerConfig.isDetectCreationMode();
        boolean prModeMergedEnabled = triggerConfig.isDetectMergeMode();
        boolean prModeDeclineEnabled = triggerConfig.isDetectDeclineMode();

        // At least one of the creation, merge or decline modes must be enabled; a config with all
        // three off fails validation.
        if (!prModeCreatedEnabled && !prModeMergedEnabled && !prModeDeclineEnabled) {
            errors.addError(PR_MODE,
                    context.getI18n().getText("com.codebarrel.bbb.gp.configuration.automation.pull-request-trigger.config.error.empty"));
        }
        return errors;
    }

    @Override
	public ExecutionResult execute(final RuleContext ruleContext, final ComponentInputs componentInputs) {
		PullRequestIdentity pullRequestIdentity = GsonHolder.fromJson(componentInputs.getSerializedEvent(),
				PullRequestIdentity.class);

		// A null result from deserialization and a missing pull request are both treated as a
		// missing required parameter.
		PullRequest pullRequest = pullRequestIdentity != null ? pullRequestIdentity.getPullRequest() : null;
		if (pullRequest == null) {
			log.warn("Parameter pullRequest is required");

            ruleContext.getAuditLog().addError("com.codebarrel.git.error.missing.required.param", "pullRequest");
			return ExecutionResultBuilder.stopRule();
		}

        Date ruleCreationDate = ruleContext.getRuleConfigBean().getCreated();
        // Skips pull requests last updated at or before the rule's creation time minus the max
        // age. For example, with creation at 10,000,000 ms and a max age of 3,600 s, the threshold
        // is 6,400,000 ms, so an update at 6,400,000 ms or earlier stops the rule. The 1000L keeps
        // the multiplication in long arithmetic.
        if (ruleCreationDate.getTime() - globalSettingsManager.getAutomationMaxAgeCommitInSec() * 1000L >= pullRequest.getLastUpdateTime()) {
            log.debug("Pull Request with id={} (title = {}) is skipped because it's too old. The rule creation time is {}. Rule - {}",
                    pullRequest.getId(), pullRequest.getDescription(), ruleCreationDate.getTime(), ruleContext.getRuleConfigBean().getName());

            // The audit detail shows the limit in days, taken from getMaxAgeSmartCommitInDays
            // rather than from the seconds value used in the comparison.
            ruleContext.getAuditLog().addMessage("com.codebarrel.bbb.gp.configuration.automation.pr-trigger.error.old",
                    i18nHelper.getText("com.codebarrel.bbb.gp.configuration.automation.pr-trigger.error.old.detailed", globalSettingsManager.getMaxAgeSmartCommitInDays().toString()));
            return ExecutionResultBuilder.stopRule();
        }

		// serializeEvent writes a Repository holding only the id, so the id is the only repository
		// field relied on here.
		Integer repoId = pullRequestIdentity.getRepository() != null ? pullRequestIdentity.getRepository().getId() : null;
		if (repoId == null) {
			log.warn("Parameter repositoryId is required");

            ruleContext.getAuditLog().addError("com.codebarrel.git.error.missing.required.param", "repositoryId");
			return ExecutionResultBuilder.stopRule();
		}

		return doExecute(repoId, ruleContext, pullRequestIdentity);
	}

	private boolean isExpectedPullRequestMode(PullRequest pullRequest, PullRequestConfig triggerConfig) {
		// Bitwise match between the configured modes and the event's mask. For example, config
		// 0b011 and event 0b010 give 2, which matches; config 0b011 and event 0b100 give 0, which
		// does not.
		return (triggerConfig.getPrMode() & pullRequest.getTriggerEventMask().getPrMode()) != 0;
	}

    /**
     * Reads the component config afresh on every execution; being protected, a subclass can
     * replace how it is obtained.
     */
    protected PullRequestConfig getConfig(RuleContext ruleContext) {
        return GsonHolder.fromJson(ruleContext.getComponentConfigBean().getValue().toString(), PullRequestConfig.class);
    }

	@Nonnull
	private ExecutionResult doExecute(final Integer repoId, final RuleContext ruleContext,
									  final PullRequestIdentity pullRequestIdentity) {
		PullRequestConfig triggerConfig = getConfig(ruleContext);

		PullRequest pullRequest = pullRequestIdentity.getPullRequest();

		if (!isExpectedPullRequestMode(pullRequest, triggerConfig)) {
            log.debug("Expected Pull Request model is {} but actual mode is {}. Skip.", triggerConfig.getPrMode(), pullRequest.getState());
			return ExecutionResultBuilder.stopRule();
		}

		// Repository ids with no registered GitManager stop the rule with an audit error.
		GitManager gitManager = multipleManager.getGitManager(repoId);

		if (gitManager == null) {
            log.error(i18nHelper.getText("com.codebarrel.bbb.gp.configuration.automation.trigger.error.unknown-repository", repoId));

            ruleContext.getAuditLog().addError("com.codebarrel.bbb.gp.configuration.automation.trigger.error.unknown-repository", repoId.toString());
            return ExecutionResultBuilder.stopRule();
        }

        // calculate smart values first, and then validate the issues to react on them
        Map<String, Serializable> additionalInputs = calcSmartValues(pullRequestIdentity, gitManager, ruleContext);

        // A null set tells validateIssues to skip repository-to-project filtering; only non-global
        // repositories are limited to their mapped projects.
        Set<Long> mappedProjectIds =
                Boolean.TRUE.equals(gitManager.isGlobal())
                        ? null
                        : projectMappingManager.getMappingProjectsForRepository(gitManager.getId());

        Set<String> issueKeys = calcIssueKeys(pullRequestIdentity.getPullRequest());
        List<Issue> issues = TriggersHelper.validateIssues(issueKeys, ruleContext, authenticationContext, issueService, mappedProjectIds);

        String prId = pullRequestIdentity.getPullRequest().getId();

        // With no matching issues the rule is not stopped; it continues with the pullRequest input
        // but without issues.
        if (issues.isEmpty()) {
            log.debug(i18nHelper.getText("com.codebarrel.bbb.gp.configuration.automation.pr-trigger.debug.issues.none", prId));
            ruleContext.getAuditLog().addMessage("com.codebarrel.bbb.gp.configuration.automation.pr-trigger.debug.issues.none", prId);
            return ExecutionResultBuilder.continueRuleWithAdditionalInputs(additionalInputs);
        }

        // just for logging
        String issueKeysStr = "id=" + prId + " : [" +  StringUtils.join(issueKeys, ",") + "]";

        log.debug(i18nHelper.getText("com.codebarrel.bbb.gp.configuration.automation.pr-trigger.debug.issues", issueKeysStr));
        ruleContext.getAuditLog().addMessage("com.codebarrel.bbb.gp.configuration.automation.pr-trigger.debug.issues", issueKeysStr);

        // Each matched issue is linked to the audit entry by id and key.
        issues.stream().forEach(issue -> ruleContext.getAuditLog().addAssociatedItem(
                AuditItemAssociatedType.ISSUE, issue.getId().toString(), issue.getKey()));

        // Bulk execution runs the rest of the rule once over all matched issues, together with the
        // pullRequest input.
        return ExecutionResultBuilder.
                withInputs(additionalInputs).
                withIssues(issues).
                executeBulk();
	}

	@Nonnull
	private Set<String> calcIssueKeys(PullRequest pullRequest) {
		// Keys are extracted from the pull request's own data, with no repository lookup, which is
		// why getProjectContext can call this before any manager is resolved.
		return JiraUtilsImpl.getIssueKeysFromPR(pullRequest);
	}

	private Map<String, Serializable> calcSmartValues(PullRequestIdentity pullRequestIdentity,
														GitManager gitManager,
														RuleContext ruleContext) {
		PullRequest pullRequestWithGaps = pullRequestIdentity.getPullRequest();
		// With a null URL, makeRepository falls back to the link renderer's link for the main
		// branch.
		Repository repository = TriggersHelper.makeRepository(gitManager, null);

		// Only the destination branch carries the repository; the source branch is built with a
		// null repository.
		Branch destinationBranch = TriggersHelper.makeBranch(pullRequestWithGaps.getBaseBranch(), repository,
				urlManager, gitManager, ruleContext);
		Branch sourceBranch = TriggersHelper.makeBranch(pullRequestWithGaps.getCompareBranch(), null,
				urlManager, gitManager, ruleContext);
		// Replaces the deserialized pull request with one that includes both branches and a URL.
		PullRequest pullRequest = TriggersHelper.makePullRequest(pullRequestWithGaps, destinationBranch,
				sourceBranch, gitManager);


		Map<String, Serializable> res = new HashMap<>();
		res.put(BBB_PULL_REQUEST_OBJECT, pullRequest);

		return res;
	}
}
