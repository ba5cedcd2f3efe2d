/* Stand-in for the host API (issue key recognition): only what the plug-in calls. */
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

/**
 * Finds issue keys in text: an upper-case project key of at least two letters, digits or
 * underscores starting with a letter, a hyphen and the issue number, not glued to a preceding
 * letter, digit or underscore nor followed by one.
 */
public final class JiraKeyUtils {
    private static final Pattern KEY_PATTERN = Pattern.compile("(?<![A-Za-z0-9_])([A-Z][A-Z0-9_]+-[0-9]+)(?![A-Za-z0-9_])");

    private JiraKeyUtils() {
    }

    /** The keys in the text, in order of appearance. */
    public static List<String> getIssueKeysFromString(String text) {
        List<String> keys = new ArrayList<>();
        if (text != null) {
            Matcher matcher = KEY_PATTERN.matcher(text);
            while (matcher.find()) {
                keys.add(matcher.group(1));
            }
        }
        return keys;
    }

    public static boolean isKeyInString(String text) {
        return text != null && KEY_PATTERN.matcher(text).find();
    }

    /**
     * Replaces the keys of existing issues in the text by links to the issue pages, with the
     * summary as title; other keys stay as they are.
     */
    public static String linkBugKeys(String text) {
        if (text == null) {
            return null;
        }
        IssueManager issueManager = ComponentAccessor.getComponent(IssueManager.class);
        ApplicationProperties properties = ComponentAccessor.getApplicationProperties();
        String baseUrl = properties == null ? null : properties.getString(APKeys.JIRA_BASEURL);
        baseUrl = baseUrl == null ? "" : baseUrl;
        Matcher matcher = KEY_PATTERN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            Issue issue = issueManager == null ? null : issueManager.getIssueObject(key);
            String replacement = key;
            if (issue != null) {
                replacement = "<a href=\"" + baseUrl + "/browse/" + issue.getKey() + "\" title=\""
                        + escape(issue.getSummary()) + "\">" + key + "</a>";
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
