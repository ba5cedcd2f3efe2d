/* Stand-in for the host API (factory of stored property sets): only what the plug-in calls. */
package com.atlassian.jira.propertyset;

import com.opensymphony.module.propertyset.PropertySet;

public interface JiraPropertySetFactory {
    PropertySet buildCachingDefaultPropertySet(String entityName);

    PropertySet buildCachingPropertySet(String entityName, Long entityId);
}
