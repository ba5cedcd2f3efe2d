/* Stand-in for the host API (file path helpers): only what the plug-in calls. */
package com.atlassian.jira.util;

import java.nio.file.Paths;

public final class PathUtils {
    private PathUtils() {
    }

    /** Joins the parts with the file separator. */
    public static String joinPaths(String first, String... more) {
        return Paths.get(first, more).toString();
    }
}
