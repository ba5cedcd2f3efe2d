/*
 * Automation rule trigger that fires when a branch is created in a connected Git repository,
 * running the rule against the issues whose keys appear in the branch name. A published
 * BranchCreatedEvent is mapped to project ids for rule scoping, then serialized to JSON carrying
 * only the repository id and branch name. execute reads that JSON back, resolves the repository,
 * builds branch and repository details, and stores them under a private input key. The smart value
 * provider reads that same key to expose the branch as a smart value. A missing or unknown
 * repository stops the rule with an audit-log error.
 */
package com.alnodex.jira.git.services.automation;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.services.automation.model.Branch;
import com.alnodex.jira.git.services.automation.model.BranchCreatedIdentity;
import com.alnodex.jira.git.services.automation.model.Repository;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BranchCreatedTrigger implements EventTriggerRuleComponent {

    protected static final Logger log = LoggerFactory.getLogger(BranchCreatedTrigger.class);


    /**
     * Only BranchCreatedEvent is accepted, matched by fully qualified class name.
     */
    private static final Set<String> HANDLED_EVENTS = Sets.newHashSet(
            BranchCreatedEvent.class.getName()
    );

    /**
     * Input key shared between calcSmartValues, which writes it, and the smart value provider,
     * which reads it.
     */
    private static final String BBB_EVENT = "bbb-branch-created-event";
    /**
     * Smart value name the branch is exposed under in rules.
     */
    private static final String BBB_SMART_VALUE_BRANCH_CREATED = "branch";


    private final IssueService issueService;
    private final ProjectManager projectManager;
    private final JiraAuthenticationContext authenticationContext;
    private final MultipleGitRepositoryManager multipleManager;
    private final UrlManager urlManager;
    private final ProjectMappingManager projectMappingManager;
    private final I18nHelper i18nHelper;


    /**
     * Collaborators come by injection; i18nHelper is used only for log messages, while the audit
     * log receives raw message keys.
     */
    @Inject
    public BranchCreatedTrigger(IssueService issueService,
                                ProjectManager projectManager,
                                JiraAuthenticationContext authenticationContext,
                                MultipleGitRepositoryManager multipleManager,
                                UrlManager urlManager,
                                ProjectMappingManager projectMappingManager,
                                I18nHelper i18nHelper) {
        this.issueService = issueService;
        this.projectManager = projectManager;
        this.authenticationContext = authenticationContext;
        this.multipleManager = multipleManager;
        this.urlManager = urlManager;
        this.projectMappingManager = projectMappingManager;
        this.i18nHelper = i18nHelper;
    }


    @Override
    public Set<String> getHandledEventTypes() {
        return HANDLED_EVENTS;
    }


    @Override
    public Set<String> getProjectContext(Object event) {
        if (event instanceof BranchCreatedEvent) {
            final BranchCreatedEvent theEvent = (BranchCreatedEvent) event;

            // Projects come from issue keys embedded in the branch name, not from the repository's
            // project mapping; any other event type yields no projects.
            final Set<String> issueKeysFromBranchName = calcIssues(theEvent.getBranchName());
            return TriggersHelper.collectProjectIds(issueKeysFromBranchName, projectManager);
        }

        return Collections.emptySet();
    }


    @Override
    public String serializeEvent(Object event) {
        if (event instanceof BranchCreatedEvent) {
            final BranchCreatedEvent branchEvent = (BranchCreatedEvent) event;

            final BranchCreatedIdentity branchCreatedIdentity = new BranchCreatedIdentity(
                    branchEvent.getRepositoryId(), branchEvent.getBranchName()
            );

            // Only the repository id and branch name are stored, so execute must rebuild
            // everything else from them.
            return GsonHolder.toJson(branchCreatedIdentity);

        } else {
            return null;
        }
    }


    @Override
    public Optional<SmartValueContextProvider> getSmartValueContextProvider() {
        return Optional.of(
                (existingContext, componentInputs) -> {

                    try {
                        final Map<String, Object> ret = new HashMap<>();

                        final BranchCreatedIdentity event =
                                (BranchCreatedIdentity) componentInputs.getInputs().get(BBB_EVENT);
                        // Without stored branch details there are no smart values, and a fresh
                        // empty map is returned.
                        if (event == null) return ret;

                        // A branch value already present in the context is kept rather than
                        // overwritten.
                        if (event.getBranchCreated() != null && !existingContext.containsKey(BBB_SMART_VALUE_BRANCH_CREATED)) {
                            ret.put(BBB_SMART_VALUE_BRANCH_CREATED, event.getBranchCreated());
                        }

                        return ret;

                    } catch (RuntimeException e) {
                        log.error("Error appeared during Branch Created Trigger smart values calculation", e);
                        return Collections.emptyMap();
                    }
                }
        );
    }


    @Override
    public ErrorCollection validateConfig(RuleContext context, ComponentConfigBean config) {
        // No configuration is checked; every rule config is accepted.
        return new ErrorCollectionImpl();
    }


    @Override
    public ExecutionResult execute(RuleContext ruleContext, ComponentInputs componentInputs) {

        // The serialized event holds only a repository id and branch name, so both are read back
        // below with null-safe access.
        final BranchCreatedIdentity branchCreatedIdentity =
                GsonHolder.fromJson(componentInputs.getSerializedEvent(), BranchCreatedIdentity.class);

        final Integer repoId = branchCreatedIdentity.getRepository() != null
                ? branchCreatedIdentity.getRepository().getId()
                : null;

        // The repository id is checked before the branch name; each missing value stops the rule
        // and records the parameter name in the audit log.
        if (repoId == null) {
            log.warn("Parameter repositoryId is required");

            ruleContext.getAuditLog().addError(
                    "com.codebarrel.bbb.gp.configuration.automation.trigger.error.param-is-required", "repositoryId"
            );

            return ExecutionResultBuilder.stopRule();
        }

        final String branchName = branchCreatedIdentity.getBranchCreated() != null
                ? branchCreatedIdentity.getBranchCreated().getName()
                : null;

        if (branchName == null) {
            log.warn("Parameter branchName is required");

            ruleContext.getAuditLog().addError(
                    "com.codebarrel.bbb.gp.configuration.automation.trigger.error.param-is-required", "branchName"
            );

            return ExecutionResultBuilder.stopRule();
        }

        final GitManager gitManager = multipleManager.getGitManager(repoId);
        // An id without a matching manager stops the rule; the log gets translated text, while the
        // audit log gets the message key with the id as a string.
        if (gitManager == null) {
            log.error(i18nHelper.getText(
                    "com.codebarrel.bbb.gp.configuration.automation.trigger.error.unknown-repository", repoId
            ));
            ruleContext.getAuditLog().addError(
                    "com.codebarrel.bbb.gp.configuration.automation.trigger.error.unknown-repository", repoId.toString()
            );

            return ExecutionResultBuilder.stopRule();
        }

        // Built before the issue check, so the no-issue path below still passes branch and
        // repository details on.
        Map<String, Serializable> additionalInputs = calcSmartValues(gitManager, branchName, ruleContext);

        // Global repositories pass null, while non-global ones pass the projects mapped to this
        // repository; the helper uses this set when validating issues.
        final Set<Long> mappedProjectIds = Boolean.TRUE.equals(gitManager.isGlobal())
                ? null
                : this.projectMappingManager.getMappingProjectsForRepository(gitManager.getId());

        final Set<String> issueKeysFromBranchName = calcIssues(branchName);
        final List<Issue> issuesFromBranchName = TriggersHelper.validateIssues(issueKeysFromBranchName,
                ruleContext, this.authenticationContext, this.issueService, mappedProjectIds);

        // Finding no usable issue does not stop the rule: it continues with the branch inputs and
        // only notes the branch in the audit log.
        if (issuesFromBranchName.isEmpty()) {
            log.debug(i18nHelper.getText(
                    "com.codebarrel.bbb.gp.configuration.automation.branch-trigger.debug.issues.none", branchName
            ));
            ruleContext.getAuditLog().addMessage(
                    "com.codebarrel.bbb.gp.configuration.automation.branch-trigger.debug.issues.none", branchName
            );

            return ExecutionResultBuilder.continueRuleWithAdditionalInputs(additionalInputs);
        }

        // For branch name b with keys K1 and K2 this reads b : [K1,K2]; the key order follows the
        // set's iteration order.
        final String issueKeysStr = branchName + " : [" + StringUtils.join(issueKeysFromBranchName, ",") + "]";
        log.debug(i18nHelper.getText(
                "com.codebarrel.bbb.gp.configuration.automation.branch-trigger.debug.issues", branchName
        ));
        ruleContext.getAuditLog().addMessage(
                "com.codebarrel.bbb.gp.configuration.automation.branch-trigger.debug.issues", issueKeysStr
        );
        // Each validated issue is linked in the audit log by its numeric id and key.
        issuesFromBranchName.stream()
                .forEach(
                        issue -> {
                            ruleContext.getAuditLog().addAssociatedItem(
                                    AuditItemAssociatedType.ISSUE, issue.getId().toString(), issue.getKey()
                            );
                        });

        // The rule then runs over all validated issues at once, with the branch inputs attached.
        return ExecutionResultBuilder.withInputs(additionalInputs)
                .withIssues(issuesFromBranchName)
                .executeBulk();
    }


    // ------------------------------------------------------------------------------------------------
    // Inner methods

    private Set<String> calcIssues(String branchName) {
        // getProjectContext uses the same key extraction, so scoping and execution see the same
        // keys.
        return JiraUtilsImpl.getIssueKeys(branchName);
    }

    private Map<String, Serializable> calcSmartValues(GitManager gitManager,
                                                      String branchName,
                                                      RuleContext ruleContext) {

        final Map<String, Serializable> additionalInputs = new HashMap<>();

        // The branch link HTML from the repository's link renderer is handed to makeRepository.
        final String branchExternalUrl = gitManager.getLinkRenderer().getBranchLinkHtml(branchName);

        final Repository repository = TriggersHelper.makeRepository(gitManager, branchExternalUrl);
        final Branch branch = TriggersHelper.makeBranch(branchName, repository, urlManager, gitManager, ruleContext);
        // Wrapped as a BranchCreatedIdentity under the shared key, the same type serializeEvent
        // produces, so the smart value provider can cast it back.
        additionalInputs.put(
                BBB_EVENT,
                new BranchCreatedIdentity(branch)
        );

        return additionalInputs;
    }

}
