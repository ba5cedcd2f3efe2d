/* Stand-in for the host API (directory user): only what the plug-in calls. */
package com.atlassian.crowd.embedded.api;

/** A user of the user directory. */
public interface User {
    String getName();
}
