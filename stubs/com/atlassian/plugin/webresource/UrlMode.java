/* Stand-in for the host API (URL form): only what the plug-in calls. */
package com.atlassian.plugin.webresource;

/** Whether a URL is given with scheme and host. */
public enum UrlMode {
    ABSOLUTE
}
