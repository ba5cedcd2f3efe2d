/* Stand-in for the host API (one entry shown in an issue tab): only what the plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;

public interface IssueAction {
    String getHtml();

    Date getTimePerformed();

    boolean isDisplayActionAllTab();
}
