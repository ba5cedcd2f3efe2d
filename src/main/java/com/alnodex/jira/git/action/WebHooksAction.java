/*
 * Web hooks page action whose behaviour is entirely inherited from BaseGitActionSupport, including
 * doDefault's admin-access check.
 */
package com.alnodex.jira.git.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

/**
 * Accepts both GET and POST, while GlobalSettingsAction accepts GET only.
 */
@SupportedMethods ({ RequestMethod.GET, RequestMethod.POST })
public class WebHooksAction extends BaseGitActionSupport
    {
    // Dependencies go to the base class unchanged.
    public WebHooksAction (PluginLicenseManager licenseManager, GitPluginPermissionManager gitPluginPermissionManager, BuildProperties buildProperties
                          ,PluginAccessor pluginAccessor)
        {
        super (licenseManager, gitPluginPermissionManager, buildProperties, pluginAccessor);
        }
    }
