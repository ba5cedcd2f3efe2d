/* Stand-in for the host API (date formatter factory): only what the plug-in calls. */
package com.atlassian.jira.datetime;

public interface DateTimeFormatterFactory {
    DateTimeFormatter formatter();
}
