/* Stand-in for the host API (audited object): only what the plug-in calls. */
package com.atlassian.audit.entity;

import java.util.Objects;

/** An object an audited action affected, by name and type. */
public class AuditResource {
    private final String name;
    private final String type;

    private AuditResource(String name, String type) {
        this.name = Objects.requireNonNull(name, "name");
        this.type = Objects.requireNonNull(type, "type");
    }

    public static Builder builder(String name, String type) {
        return new Builder(name, type);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /** Builds an AuditResource. */
    public static class Builder {
        private final String name;
        private final String type;

        private Builder(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public AuditResource build() {
            return new AuditResource(name, type);
        }
    }
}
