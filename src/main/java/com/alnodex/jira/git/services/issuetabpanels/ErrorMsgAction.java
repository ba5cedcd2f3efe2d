/*
 * An issue tab panel action that shows a list of messages. It renders the view named by getView,
 * with the list passed as "msgs", so subclasses can change only the template.
 */
package com.alnodex.jira.git.services.issuetabpanels;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorMsgAction extends AbstractIssueAction {

    private List<String> msgs;

    public ErrorMsgAction(IssueTabPanelModuleDescriptor descriptor, List<String> msgs) {
        super(descriptor);
        this.msgs = msgs;
    }

    @Override
    public String getHtml() {
        Map<String, Object> params = new HashMap<>();
        populateVelocityParams(params);
        return descriptor.getHtml(getView(), params);
    }

    public Date getTimePerformed() {
        // Returns a new Date on every call, so the action is timestamped when it is asked.
        return new Date();
    }

    public boolean isDisplayActionAllTab() {
        return false;
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected void populateVelocityParams(Map params) {
        params.put("msgs", msgs);
    }

    protected String getView() {
        return "error-msg-view";
    }
}
