/* Stand-in for the host API (audit coverage level): only what the plug-in calls. */
package com.atlassian.audit.entity;

/** The level of detail at which an audit event is recorded. */
public enum CoverageLevel {
    BASE,
    FULL
}
