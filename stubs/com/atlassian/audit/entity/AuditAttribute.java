/* Stand-in for the host API (audit event attribute): only what the plug-in calls. */
package com.atlassian.audit.entity;

/** A named value recorded with an audit event. */
public class AuditAttribute {
    private final String name;
    private final String value;

    public AuditAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
