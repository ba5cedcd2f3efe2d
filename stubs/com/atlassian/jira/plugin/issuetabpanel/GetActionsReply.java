/* Stand-in for the host API (entries of an issue tab): only what the plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.ArrayList;
import java.util.List;

public final class GetActionsReply {
    private final List<IssueAction> actions;

    private GetActionsReply(List<IssueAction> actions) {
        this.actions = actions;
    }

    public static GetActionsReply create(List<? extends IssueAction> actions) {
        return new GetActionsReply(new ArrayList<>(actions));
    }

    public List<IssueAction> actions() {
        return actions;
    }
}
