/* Stand-in for the host API (issue link types): only what the plug-in calls. */
package com.atlassian.jira.issue.link;

import java.util.Collection;

public interface IssueLinkTypeManager {
    Collection<IssueLinkType> getIssueLinkTypesByName(String name);

    void createIssueLinkType(String name, String outward, String inward, String style);
}
