/* Stand-in for the host API (audit event type): only what the plug-in calls. */
package com.atlassian.audit.entity;

import java.util.Objects;

/** What kind of event was audited: area, category, action and level. */
public class AuditType {
    private final CoverageArea area;
    private final String category;
    private final String action;
    private final CoverageLevel level;

    public AuditType(CoverageArea area, String category, String action, CoverageLevel level) {
        this.area = Objects.requireNonNull(area, "area");
        this.category = Objects.requireNonNull(category, "category");
        this.action = Objects.requireNonNull(action, "action");
        this.level = Objects.requireNonNull(level, "level");
    }

    public CoverageArea getArea() {
        return area;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public CoverageLevel getLevel() {
        return level;
    }
}
