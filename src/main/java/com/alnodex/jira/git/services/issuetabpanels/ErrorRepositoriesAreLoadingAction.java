/*
 * An ErrorMsgAction that renders its messages with the "spinner-view" template instead of the
 * error view.
 */
package com.alnodex.jira.git.services.issuetabpanels;

import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;

import java.util.List;

@SuppressWarnings("unused")
public class ErrorRepositoriesAreLoadingAction extends ErrorMsgAction {

    public ErrorRepositoriesAreLoadingAction(IssueTabPanelModuleDescriptor descriptor, List<String> msgs) {
        super(descriptor, msgs);
    }

    @Override
    protected String getView() {
        return "spinner-view";
    }
}
