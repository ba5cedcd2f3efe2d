/*
 * Finds tokens such as ABC-12 in free text, checks whole strings against the same pattern, and
 * splits off the part before the hyphen.
 */
package com.alnodex.common.util;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class JiraKeyFinder {

    /**
     * A letter, then 1 to 19 letters, digits or underscores, a hyphen and digits: AB-1 matches,
     * A-1 does not.
     */
    private final String REGEXP = "([A-Za-z][A-Za-z0-9_]{1,19}-\\d+)";

    private final Pattern pattern = Pattern.compile(REGEXP);
    private static final int MAX_MATCHES = 20;

    public void findJiraKeys(Collection<String> keys, String textToSearch) {
        Matcher matcher = pattern.matcher(textToSearch);
        // Collects at most 20 matches; any later keys in the text are ignored.
        for (int i = 0; matcher.find() && i < MAX_MATCHES; i++) {
            keys.add(matcher.group(1));
        }
    }

    public boolean isJiraIssueKey(String candidate) {
        // Anchored, so the whole candidate must be one key: "AB-1 x" is rejected.
        return candidate.matches("^" + REGEXP + "$");
    }

    public boolean containsJiraIssueKey(String issueKey, String textToSearch) {
        //Jira issue key is not case sensitive
        Set<String> keys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        findJiraKeys(keys, textToSearch);
        return keys.contains(issueKey);
    }

    public String getProjectKey(String issueKey) {
        // Returns the text before the first hyphen, for example ABC from ABC-12.
        return StringUtils.splitByWholeSeparator(issueKey, "-")[0];
    }
}
