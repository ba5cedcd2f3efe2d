/*
 * Static helpers that collect every key an issue has carried. Keys come from the IssueManager and
 * from the "Key" field of the issue's change history. The tab panels use them so that a moved or
 * renamed issue still matches its older keys.
 */
package com.alnodex.jira.git.services.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class IssueManagerWrapper {
    public static final String ISSUE_KEY_FIELD = "Key";

    private IssueManagerWrapper() {
        throw new IllegalStateException("Utility class");
    }

    public static Set<String> getAllIssueKeys(IssueManager issueManager, final Issue issue) {
        try {
            // If the issue manager lookup throws a NullPointerException, only the issue's current
            // key is returned.
            return issueManager.getAllIssueKeys(issue.getId());
        } catch (NullPointerException e) {
            return Collections.singleton(issue.getKey());
        }
    }

    /**
     * Collects the issue's current key, the keys known to JIRA and
     * all previous keys recorded in the issue's change history.
     * @return key history for this issue
     */
    public static Collection<String> getAllIssueKeysWithHistory(IssueManager issueManager,
            ChangeHistoryManager historyManager, Issue issue) {

        // Each change item of the "Key" field records a key the issue had before a change, and
        // that old key is its from-string.
        Collection<ChangeItemBean> history = historyManager.getChangeItemsForField(issue, ISSUE_KEY_FIELD);
        // A set is used so that a key reported by both the history and the issue manager appears
        // once.
        Set<String> issueKeys = new HashSet<>();
        for (ChangeItemBean itemBean : history) {
            issueKeys.add(itemBean.getFromString());
        }

        Set<String> jiraIssueKeys = getAllIssueKeys(issueManager, issue);
        // The current key is added explicitly, so the result is never empty even when there is no
        // history.
        issueKeys.add(issue.getKey());
        issueKeys.addAll(jiraIssueKeys);

        return issueKeys;
    }
}
