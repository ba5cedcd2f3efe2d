/*
 * Jira web action base that adds a licence check to validation. It also exposes the plugin's key,
 * version and resource keys, taken from BuildProperties and the PluginAccessor.
 */
package com.alnodex.jira.git.action;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.jiraservices.licensing.LicensingUtils;
import com.alnodex.jira.git.services.BuildProperties;

public class LicenseAwareActionSupport  extends JiraWebActionSupport 
    {
    private final PluginLicenseManager licenseManager;
    private final PluginAccessor pluginAccessor;
    protected final BuildProperties buildProperties;
    
    public LicenseAwareActionSupport(PluginLicenseManager licenseManager, BuildProperties buildProperties, PluginAccessor pluginAccessor)
        {
        this.licenseManager = licenseManager;
        this.pluginAccessor = pluginAccessor;
        this.buildProperties = buildProperties;
        }
    
    /**
     * Superclass validation runs first. When the plugin is unlicensed, the licensing status is
     * used as an i18n key, and its text is added as an error message.
     */
    @Override
    protected void doValidation()
        {
        super.doValidation();
        if (!LicensingUtils.isLicensed(licenseManager))
            {
            String error = getText(LicensingUtils.getStatus(licenseManager));
            addErrorMessage(error);
            }
        }
    
    public String getPluginVersion() 
        {
        // Looks up the installed plugin by the key from BuildProperties and returns its declared
        // version.
        Plugin plugin = pluginAccessor.getPlugin (buildProperties.getPluginKey());
        return plugin.getPluginInformation ().getVersion ();
        }
    
    public String getPluginResourceKey (String key)
        {
        return buildProperties.getPluginResourceKey(key);
        }
    
    public String getPluginKey ()
        {
        return buildProperties.getPluginKey();
        }
    
    public boolean isLicensed() {
        return LicensingUtils.isLicensed(licenseManager);
        }
    }
