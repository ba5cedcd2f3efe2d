/* Stand-in for the host API (descriptor of an issue tab panel): only what the plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Map;
import com.atlassian.jira.util.I18nHelper;

public interface IssueTabPanelModuleDescriptor {
    /** Renders the named view of the panel with the given parameters. */
    String getHtml(String viewName, Map<String, ?> params);

    I18nHelper getI18nBean();
}
