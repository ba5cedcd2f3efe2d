/* Stand-in for the host API (issue change history): only what the plug-in calls. */
package com.atlassian.jira.issue.changehistory;

import java.util.Collection;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;

public interface ChangeHistoryManager {
    Collection<ChangeItemBean> getChangeItemsForField(Issue issue, String field);
}
