/* Stand-in for the host API (project tab panel): only what the plug-in calls. */
package com.atlassian.jira.plugin.projectpanel;

import com.atlassian.jira.project.browse.BrowseContext;

public interface ProjectTabPanel {
    void init(ProjectTabPanelModuleDescriptor descriptor);

    String getHtml(BrowseContext context);

    boolean showPanel(BrowseContext context);
}
