/* Stand-in for the host API (date format styles): only what the plug-in calls. */
package com.atlassian.jira.datetime;

public enum DateTimeStyle {
    COMPLETE,
    DATE,
    DATE_PICKER,
    DATE_TIME_PICKER,
    ISO_8601_DATE,
    ISO_8601_DATE_TIME,
    RELATIVE,
    RELATIVE_ALWAYS_WITH_TIME,
    RELATIVE_WITHOUT_TIME,
    RELATIVE_WITH_TIME_ONLY,
    RSS_RFC822_DATE_TIME,
    TIME
}
