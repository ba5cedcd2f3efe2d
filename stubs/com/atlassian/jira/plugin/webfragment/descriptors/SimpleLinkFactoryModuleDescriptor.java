/* Stand-in for the host API (descriptor of a link factory): only what the plug-in calls. */
package com.atlassian.jira.plugin.webfragment.descriptors;

public interface SimpleLinkFactoryModuleDescriptor {
}
