/* Stand-in for the host API (base of issue tab entries): only what the plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** An issue tab entry rendered through a view of its tab panel's descriptor. */
public abstract class AbstractIssueAction implements IssueAction {
    /** Name of the descriptor view getHtml renders. */
    protected static final String ACTION_VIEW = "action";

    protected final IssueTabPanelModuleDescriptor descriptor;

    public AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** Renders the "action" view with the parameters populateVelocityParams puts in. */
    @Override
    public String getHtml() {
        Map<String, Object> params = new HashMap<>();
        populateVelocityParams(params);
        return descriptor.getHtml(ACTION_VIEW, params);
    }

    @Override
    public boolean isDisplayActionAllTab() {
        return true;
    }

    @Override
    public abstract Date getTimePerformed();

    protected abstract void populateVelocityParams(Map params);
}
