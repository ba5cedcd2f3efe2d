/* Stand-in for the host API (application properties): only what the plug-in calls. */
package com.atlassian.sal.api;

/** Properties of the running application. */
public interface ApplicationProperties {
    /** @return the base URL of the application, without a trailing slash */
    String getBaseUrl();
}
