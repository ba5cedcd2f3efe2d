/* Stand-in for the host API (audited change): only what the plug-in calls. */
package com.atlassian.audit.entity;

/** A value an audited action changed, before and after. */
public class ChangedValue {
    private final String key;
    private final String from;
    private final String to;

    public ChangedValue(String key, String from, String to) {
        this.key = key;
        this.from = from;
        this.to = to;
    }

    public String getKey() {
        return key;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
