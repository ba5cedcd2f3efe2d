/*
 * Global settings page action; all behaviour, including doDefault's admin check, comes from
 * BaseGitActionSupport.
 */
package com.alnodex.jira.git.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

/**
 * Only GET requests are accepted for this action.
 */
@SupportedMethods({RequestMethod.GET})
public class GlobalSettingsAction extends BaseGitActionSupport
    {

    // Passes its dependencies to the base class unchanged.
    public GlobalSettingsAction(PluginLicenseManager licenseManager, GitPluginPermissionManager gitPluginPermissionManager, BuildProperties buildProperties
        						, PluginAccessor pluginAccessor)
        {
        super (licenseManager, gitPluginPermissionManager, buildProperties, pluginAccessor);
        }
    }
