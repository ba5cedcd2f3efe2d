/* Stand-in for the host API (factory of menu links): only what the plug-in calls. */
package com.atlassian.jira.plugin.webfragment;

import java.util.List;
import java.util.Map;
import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.user.ApplicationUser;

public interface SimpleLinkFactory {
    void init(SimpleLinkFactoryModuleDescriptor descriptor);

    List<SimpleLink> getLinks(ApplicationUser user, Map<String, Object> params);
}
