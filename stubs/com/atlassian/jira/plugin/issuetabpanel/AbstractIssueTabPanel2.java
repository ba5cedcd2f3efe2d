/* Stand-in for the host API (base of issue tab panels): only what the plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

/** An issue tab panel; the host calls init with the panel's descriptor before using it. */
public abstract class AbstractIssueTabPanel2 {
    private IssueTabPanelModuleDescriptor descriptor;

    public AbstractIssueTabPanel2() {
    }

    public void init(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    protected IssueTabPanelModuleDescriptor descriptor() {
        return descriptor;
    }

    public abstract ShowPanelReply showPanel(ShowPanelRequest request);

    public abstract GetActionsReply getActions(GetActionsRequest request);
}
