/* Stand-in for the host API (standard activity stream filters): only what the plug-in calls. */
package com.atlassian.streams.spi;

/** The filters every provider gets, by the key they have in a request. */
public enum StandardStreamsFilterOption {
    ISSUE_KEY("issue-key"),
    USER("user");

    private final String key;

    StandardStreamsFilterOption(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
