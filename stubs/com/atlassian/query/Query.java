/* Stand-in for the host API (parsed issue search query): only what the plug-in calls. */
package com.atlassian.query;

public interface Query {
}
