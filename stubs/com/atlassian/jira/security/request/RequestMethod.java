/* Stand-in for the host API (HTTP methods of an action): only what the plug-in calls. */
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET,
    POST
}
