/* Stand-in for the host API (issue key): only what the plug-in calls. */
package com.atlassian.jira.issue;

/** An issue key such as "ABC-12": project key, a hyphen and the issue number. */
public final class IssueKey {
    private final String projectKey;
    private final long issueNumber;

    private IssueKey(String projectKey, long issueNumber) {
        this.projectKey = projectKey;
        this.issueNumber = issueNumber;
    }

    /** Splits the key at its last hyphen; throws IllegalArgumentException for anything else. */
    public static IssueKey from(String key) {
        int dash = key == null ? -1 : key.lastIndexOf('-');
        if (dash <= 0 || dash == key.length() - 1) {
            throw new IllegalArgumentException("Invalid issue key: " + key);
        }
        try {
            return new IssueKey(key.substring(0, dash), Long.parseLong(key.substring(dash + 1)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid issue key: " + key, e);
        }
    }

    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String toString() {
        return projectKey + "-" + issueNumber;
    }
}
