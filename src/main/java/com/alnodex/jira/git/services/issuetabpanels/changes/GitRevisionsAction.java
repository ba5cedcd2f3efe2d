/*
 * A single tab entry that stands for the issue's commit list as a whole rather than for one
 * commit. It reuses the parent's getHtml but passes null for the commit, project and formatting
 * services. It overrides populateVelocityParams so the template receives only the issue key, the
 * sort order name, the request wrapper and the action. Its time is the given date or, when none is
 * given, the current moment.
 */
package com.alnodex.jira.git.services.issuetabpanels.changes;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alnodex.jira.git.rest.BaseResource;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.projecttabpanels.GitProjectViewContextProvider;
import com.alnodex.jira.git.utils.MockVelocityContextRequest;
import com.alnodex.jira.git.utils.UrlManager;

import java.util.Date;
import java.util.Map;

public class GitRevisionsAction extends GitRevisionAction {
    private final UrlManager urlManager;
    private final Object orderSort;
    private final String issueKey;
    private final Date date;

    public GitRevisionsAction(final IssueTabPanelModuleDescriptor descriptor,
                              final TemplateRenderer templateRenderer,
                              final UrlManager urlManager,
                              final Issue issue,
                              final boolean secureMode,
                              final BuildProperties buildProperties,
                              final BaseResource.Order orderSort,
                              final Date date) {
        // Parent getters that return the nulled arguments, such as getCommit, return null on this
        // class.
        super(descriptor, templateRenderer, null, null, null, urlManager, null, secureMode, null, buildProperties);
        this.urlManager = urlManager;
        this.issueKey = issue == null ? null : issue.getKey();
        // The enum is kept as its name, so the template compares against a plain string.
        this.orderSort = orderSort == null ? null : orderSort.name();
        this.date = date;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void populateVelocityParams(final Map params) {
        params.put("dateTimeStyle", new GitProjectViewContextProvider.MockDateTimeStyle());
        params.put("req", new MockVelocityContextRequest(urlManager.getJiraBaseUrl()));
        params.put("issueKey", issueKey);
        params.put("orderSort", orderSort);
        params.put("action", this);
    }

    @Override
    public Date getTimePerformed() {
        return date == null ? new Date() : date;
    }
}
