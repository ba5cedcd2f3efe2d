/* Stand-in for the host API (base of project tab panels): only what the plug-in calls. */
package com.atlassian.jira.plugin.projectpanel.impl;

import com.atlassian.jira.plugin.projectpanel.ProjectTabPanel;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;

public abstract class AbstractProjectTabPanel implements ProjectTabPanel {
    protected final JiraAuthenticationContext authenticationContext;
    protected ProjectTabPanelModuleDescriptor descriptor;

    public AbstractProjectTabPanel(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    @Override
    public void init(ProjectTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }
}
