/*
 * An issue-tab entry that renders nothing: its HTML is empty, its time is the moment it is asked
 * for, it is kept out of the All tab, and its Velocity context holds only the action itself.
 */
package com.alnodex.jira.git.services.issuetabpanels.changes;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;

import java.util.Date;
import java.util.Map;

public class DummyAction extends AbstractIssueAction {

    public DummyAction(IssueTabPanelModuleDescriptor descriptor) {
        super(descriptor);
    }

    @Override
    public String getHtml() {
        return "";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void populateVelocityParams(Map map) {
        map.put("action", this);
    }

    @Override
    public Date getTimePerformed() {
        return new Date();
    }

    @Override
    public boolean isDisplayActionAllTab() {
        return false;
    }
}
