/* Stand-in for the host API (issue search results): only what the plug-in calls. */
package com.atlassian.jira.issue.search;

import java.util.List;

public interface SearchResults<T> {
    List<T> getResults();
}
