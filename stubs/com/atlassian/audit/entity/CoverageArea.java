/* Stand-in for the host API (audit coverage area): only what the plug-in calls. */
package com.atlassian.audit.entity;

/** The area of activity an audit event belongs to. */
public enum CoverageArea {
    END_USER_ACTIVITY
}
