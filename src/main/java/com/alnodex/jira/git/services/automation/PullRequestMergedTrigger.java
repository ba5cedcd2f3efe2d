/*
 * Automation trigger for merged pull requests, built on PullRequestTrigger, which receives every
 * injected service through the constructor. It declares only PullRequestMergedEvent as its handled
 * type, accepts any configuration, and always returns the merge-detecting config from getConfig,
 * whatever the rule context holds.
 */
package com.alnodex.jira.git.services.automation;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.services.automation.model.PullRequestConfig;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.utils.UrlManager;
import com.codebarrel.automation.api.config.ComponentConfigBean;
import com.codebarrel.automation.api.thirdparty.context.ErrorCollection;
import com.codebarrel.automation.api.thirdparty.context.ErrorCollectionImpl;
import com.codebarrel.automation.api.thirdparty.context.RuleContext;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.inject.Inject;

public class PullRequestMergedTrigger extends PullRequestTrigger {

    /**
     * The engine routes only events whose class name is in this set to the trigger, so created or
     * declined events never reach it.
     */
    @SuppressWarnings("unchecked")
    private static final Set<String> HANDLED_EVENTS = Sets.newHashSet(PullRequestMergedEvent.class.getName());

    @Inject
    public PullRequestMergedTrigger(IssueService issueService,
                                    ProjectManager projectManager,
                                    MultipleGitRepositoryManager multipleManager,
                                    JiraAuthenticationContext authenticationContext,
                                    ProjectMappingManager projectMappingManager,
                                    UrlManager urlManager,
                                    GlobalSettingsManager globalSettingsManager,
                                    I18nHelper i18nHelper) {

        super(issueService, projectManager, multipleManager, authenticationContext, projectMappingManager,
                urlManager, globalSettingsManager, i18nHelper);
    }

    @Override
    public Set<String> getHandledEventTypes() {
        return HANDLED_EVENTS;
    }

    @Override
    public ErrorCollection validateConfig(RuleContext context, ComponentConfigBean config) {
        return new ErrorCollectionImpl();
    }

    /**
     * The rule context is ignored, so every rule using this trigger reacts to a merge in the same
     * way.
     */
    @Override
    protected PullRequestConfig getConfig(RuleContext ruleContext) {
        return PullRequestConfig.makeConfigDetectingMerge();
    }
}
