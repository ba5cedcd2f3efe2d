/* Stand-in for the host API (directory group): only what the plug-in calls. */
package com.atlassian.crowd.embedded.api;

/** A group of the user directory. */
public interface Group {
    String getName();
}
