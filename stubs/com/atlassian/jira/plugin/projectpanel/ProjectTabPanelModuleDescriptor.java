/* Stand-in for the host API (descriptor of a project tab panel): only what the plug-in calls. */
package com.atlassian.jira.plugin.projectpanel;

import java.util.Map;
import com.atlassian.jira.util.I18nHelper;

public interface ProjectTabPanelModuleDescriptor {
    /** Renders the named view of the panel with the given parameters. */
    String getHtml(String viewName, Map<String, ?> params);

    I18nHelper getI18nBean();
}
