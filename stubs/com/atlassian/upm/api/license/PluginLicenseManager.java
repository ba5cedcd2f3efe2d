/* Stand-in for the host API (plug-in licence lookup): only what the plug-in calls. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** Gives the licence of the calling plug-in. */
public interface PluginLicenseManager {
    /** @return the licence, or none when the plug-in has no licence */
    Option<PluginLicense> getLicense();
}
