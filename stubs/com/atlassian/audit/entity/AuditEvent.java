/* Stand-in for the host API (audit event): only what the plug-in calls. */
package com.atlassian.audit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** One audited action: its type, changed values, extra attributes and affected objects. */
public class AuditEvent {
    private final AuditType type;
    private final List<ChangedValue> changedValues;
    private final List<AuditAttribute> extraAttributes;
    private final List<AuditResource> affectedObjects;

    private AuditEvent(Builder builder) {
        this.type = builder.type;
        this.changedValues = Collections.unmodifiableList(new ArrayList<>(builder.changedValues));
        this.extraAttributes = Collections.unmodifiableList(new ArrayList<>(builder.extraAttributes));
        this.affectedObjects = Collections.unmodifiableList(new ArrayList<>(builder.affectedObjects));
    }

    public static Builder builder(AuditType type) {
        return new Builder(type);
    }

    public AuditType getType() {
        return type;
    }

    public List<ChangedValue> getChangedValues() {
        return changedValues;
    }

    public Collection<AuditAttribute> getExtraAttributes() {
        return extraAttributes;
    }

    public List<AuditResource> getAffectedObjects() {
        return affectedObjects;
    }

    /** Builds an AuditEvent; each call adds one item and returns this builder. */
    public static class Builder {
        private final AuditType type;
        private final List<ChangedValue> changedValues = new ArrayList<>();
        private final List<AuditAttribute> extraAttributes = new ArrayList<>();
        private final List<AuditResource> affectedObjects = new ArrayList<>();

        private Builder(AuditType type) {
            this.type = Objects.requireNonNull(type, "type");
        }

        public Builder changedValue(ChangedValue changedValue) {
            changedValues.add(Objects.requireNonNull(changedValue, "changedValue"));
            return this;
        }

        public Builder extraAttribute(AuditAttribute attribute) {
            extraAttributes.add(Objects.requireNonNull(attribute, "attribute"));
            return this;
        }

        public Builder affectedObject(AuditResource resource) {
            affectedObjects.add(Objects.requireNonNull(resource, "resource"));
            return this;
        }

        public AuditEvent build() {
            return new AuditEvent(this);
        }
    }
}
