package com.alnodex.jira.git.exceptions;

/**
 * Thrown when the installed version is older than v3.2 and cannot be upgraded to the latest version directly.
 */
public class PluginVersionOlderThan_3_2_Exception extends RuntimeException {
    @Override
    public String getMessage() {
        return "Git Integration for Jira app: Your version is too old to be upgraded to the latest version directly (the installed version is older than v3.2). Please update to v4.8.1 first, wait for \"INFO: plugin startup completed!\" in the logs and then upgrade to the latest available version.";
    }
}
