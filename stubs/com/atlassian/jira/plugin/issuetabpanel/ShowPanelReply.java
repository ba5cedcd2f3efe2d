/* Stand-in for the host API (whether an issue tab is shown): only what the plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

public final class ShowPanelReply {
    private final boolean show;

    private ShowPanelReply(boolean show) {
        this.show = show;
    }

    public static ShowPanelReply create(boolean show) {
        return new ShowPanelReply(show);
    }

    public boolean isShow() {
        return show;
    }
}
