/* Stand-in for the host API (web resource URLs): only what the plug-in calls. */
package com.atlassian.plugin.webresource;

/** Makes the URLs of web resources. */
public interface WebResourceUrlProvider {
    /** @return the base URL of the application, without a trailing slash */
    String getBaseUrl();

    /** @return the URL of a file of a web resource module */
    String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode);
}
